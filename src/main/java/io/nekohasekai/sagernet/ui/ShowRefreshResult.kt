/*
 * Re-enables the refresh menu action and reports the outcome: a snackbar on failure, a tip on
 * update.
 */
package io.nekohasekai.sagernet.ui

import com.ixdato.client.ui.util.IpcTip

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar

private suspend fun ConfigurationFragment.showRefreshResult(
    failed: Boolean,
    updated: Boolean,
) {
    if (view == null) return
    toolbar.menu.findItem(R.id.action_refresh)?.isEnabled = true
    // failed is checked first, so it wins when both flags are true; with both false nothing is
    // shown.
    when {
        failed -> snackbar(getString(R.string.ipc_refresh_failed)).show()
        updated -> IpcTip.INSTANCE.show(activity, R.string.ipc_refresh_success)
    }
}
