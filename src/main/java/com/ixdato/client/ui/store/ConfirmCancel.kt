/*
 * Cancels one order on the IO dispatcher, then reports the outcome on the fragment if it is still
 * attached.
 */
package com.ixdato.client.ui.store

import com.bestssr.client.R
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.util.IpcTip

import io.nekohasekai.sagernet.ktx.Logs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmCancel(fragment: PurchaseFragment, tn: String) {
    try {
        withContext(Dispatchers.IO) { XboardApi.orderCancel(tn) }
        // The fragment may have been detached while the request ran, and calls such as
        // requireContext would then throw.
        if (!fragment.isAdded) return
        IpcTip.INSTANCE.show(fragment.activity, R.string.ipc_order_cancelled)
        fragment.backToConfirm()
    } catch (e: XboardApi.ApiException) {
        if (!fragment.isAdded) return
        // An invalid session goes to the expiry flow instead of an error message.
        if (e.authInvalid) {
            fragment.onSessionExpired()
        } else {
            fragment.snackbar(e.displayText(fragment.requireContext()))
        }
    } catch (e: Exception) {
        // Any other failure is logged and shown as a generic network error.
        Logs.w(e)
        if (fragment.isAdded) {
            fragment.snackbar(fragment.getString(R.string.ipc_network_error))
        }
    }
}
