/*
 * Turns a recharge order's JSON fields into what its row shows: the bonus to display, whether a
 * pending order's promotion has lapsed, the status label and the status color. displayBonusFen
 * relies on promoExpired, which asks IpcCapabilities for the current config and a bonus preview
 * for the order's amount.
 */
package com.ixdato.client.ui.wallet

import com.bestssr.client.R
import com.ixdato.client.panel.IpcCapabilities
import io.nekohasekai.sagernet.ktx.app
import org.json.JSONObject

/** Row helpers for recharge orders. Status: 0 pending, 1 credited, 2 cancelled, 3 closed. */
object RechargeUi {

    /** The bonus to show for [order] in fen; none once its promotion has ended before payment. */
    fun displayBonusFen(order: JSONObject): Long =
        if (promoExpired(order)) 0 else order.optLong("bonus_amount", 0L).coerceAtLeast(0)

    /** A pending order created with a bonus whose promotion no longer grants one for its amount. */
    fun promoExpired(order: JSONObject): Boolean {
        // Only a pending order (status 0) created with a positive bonus can have a lapsed
        // promotion; a missing status reads as -1, so such an order never qualifies.
        if (order.optInt("status", -1) != 0 || order.optLong("bonus_amount", 0L) <= 0) return false
        val config = IpcCapabilities.current()
        // With a degraded config the bonus is kept rather than hidden; otherwise a 10000 fen order
        // whose preview now comes back as 0 counts as expired, and displayBonusFen shows 0 for it.
        return !config.degraded && IpcCapabilities.previewBonusFen(order.optLong("amount", 0L), config) <= 0
    }

    fun statusText(status: Int): CharSequence = app.getString(
        when (status) {
            0 -> R.string.ipc_recharge_status_pending
            1 -> R.string.ipc_recharge_status_credited
            2 -> R.string.ipc_recharge_status_cancelled
            3 -> R.string.ipc_recharge_status_closed
            else -> R.string.ipc_order_status_unknown
        },
    )

    /**
     * Returns a color resource id, not a resolved color; cancelled, closed and unknown statuses
     * all get the same gray.
     */
    fun statusColor(status: Int): Int = when (status) {
        0 -> R.color.ipc_primary
        1 -> R.color.ipc_success
        else -> R.color.ipc_state_gray
    }
}
