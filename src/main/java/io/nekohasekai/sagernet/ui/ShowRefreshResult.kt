package io.nekohasekai.sagernet.ui

import com.ixdato.client.ui.util.IpcTip

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar

import kotlin.jvm.internal.Ref

private suspend fun ConfigurationFragment.showRefreshResult(
    failed: Ref.BooleanRef,
    updated: Ref.BooleanRef,
) {
    if (view == null) return
    toolbar.menu.findItem(R.id.action_refresh)?.isEnabled = true
    // Failure outranks success; with neither flag set, no message is shown.
    when {
        failed.element -> snackbar(getString(R.string.ipc_refresh_failed)).show()
        updated.element -> IpcTip.INSTANCE.show(activity, R.string.ipc_refresh_success)
    }
}
