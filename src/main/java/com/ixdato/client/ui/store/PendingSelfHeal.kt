package com.ixdato.client.ui.store

import android.content.DialogInterface
import com.bestssr.client.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ixdato.client.panel.XboardApi
import io.nekohasekai.sagernet.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up the user's orders after a blocked purchase. Pending orders are shown to the
 * user, and they are only cancelled if the user explicitly taps "Cancel & retry".
 * Processing orders only offer the orders view. Otherwise the original error is shown.
 */
internal suspend fun pendingSelfHeal(fragment: PurchaseFragment, e: XboardApi.ApiException) {
    // A failed fetch yields null, which skips both dialogs and falls through to the original
    // error.
    val orders = try {
        withContext(Dispatchers.IO) { loadAllOrders() }
    } catch (ignored: Throwable) {
        null
    }
    // requireContext below throws once the fragment is detached, so this check must stay between
    // the fetch and any dialog.
    if (!fragment.isAdded) return  // screen left during the fetch

    val pendingTradeNos = mutableListOf<String>()
    var hasProcessing = false
    orders?.let { arr ->
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing status reads as -1 and, like any value besides 0 or 1, leaves the order
            // unused.
            when (o.optInt("status", -1)) {
                // optString returns an empty string for a missing trade_no, so such orders add no
                // cancel target.
                0 -> o.optString("trade_no").takeIf { it.isNotBlank() }?.let { pendingTradeNos.add(it) }
                1 -> hasProcessing = true
            }
        }
    }

    // Pending takes precedence: when both pending and processing orders exist, only the
    // cancel-and-retry dialog appears.
    if (pendingTradeNos.isNotEmpty()) {
        // A pending target is actionable: show it and let the user decide. No
        // cancel runs until they tap the explicit positive action below.
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(R.string.ipc_pending_block_title)
            .setMessage(R.string.ipc_pending_block_msg)
            .setPositiveButton(R.string.ipc_cancel_and_retry) { _, _ ->
                fragment.cancelPendingAndRetry(pendingTradeNos)
            }
            .setNeutralButton(R.string.ipc_view_orders, PurchaseFragmentDialogClickListener(fragment, 1))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        return
    }

    if (hasProcessing) {
        // A payment is being processed: never cancel it; only offer the orders view.
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(R.string.ipc_pending_block_title)
            .setMessage(R.string.ipc_processing_block_msg)
            .setPositiveButton(R.string.ipc_view_orders, PurchaseFragmentDialogClickListener(fragment, 0))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        return
    }
    // No pending/processing order to act on: surface the original error.
    fragment.snackbar(e.displayText(fragment.requireContext()))
}

/** The buttons of [pendingSelfHeal]'s dialogs that open the orders page. */
internal object PendingSelfHeal {
    fun confirm(fragment: PurchaseFragment, dialog: DialogInterface?, which: Int) {
        (fragment.activity as? MainActivity)
            ?.displayFragment(OrdersFragment())
    }

    fun cancel(fragment: PurchaseFragment, dialog: DialogInterface?, which: Int) = confirm(fragment, dialog, which)
}
