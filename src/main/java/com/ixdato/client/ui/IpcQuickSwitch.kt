/*
 * Runs one background action chosen by the service state. When connected, it re-runs auto
 * selection with the current profile and reloads only if a different non-zero proxy won. When
 * stopped, it starts the service only after an OK outcome with a proxy selected. request uses an
 * atomic flag so only one action runs at a time, and calls that arrive meanwhile are dropped, not
 * queued.
 */
package com.ixdato.client.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object IpcQuickSwitch {

    private const val TAG = "IPC_QUICKSWITCH"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later requests can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = AtomicBoolean(false)

    private suspend fun connectFromStopped() {
        val outcome = AutoSelect.prepare()
        if (outcome != AutoSelect.Outcome.OK || DataStore.selectedProxy == 0L) {
            Logs.w("$TAG keep stopped: outcome=$outcome")
            return
        }
        SagerNet.startService()
        Logs.d("$TAG start: selected=${DataStore.selectedProxy}")
    }

    suspend fun execute(state: BaseService.State) {
        when (state) {
            BaseService.State.Connected -> switchNode()
            BaseService.State.Stopped -> connectFromStopped()
            else -> Logs.d("$TAG ignored: state=$state")
        }
    }

    private suspend fun switchNode() {
        val current = DataStore.currentProfile
        val outcome = AutoSelect.prepare(current)
        val winner = DataStore.selectedProxy
        // A winner equal to current would restart the same connection for nothing, so it is
        // treated like a failed selection.
        if (outcome != AutoSelect.Outcome.OK || winner == 0L || winner == current) {
            Logs.w("$TAG keep current: outcome=$outcome winner=$winner current=$current")
            return
        }
        SagerNet.reloadService()
        Logs.d("$TAG reload: $current -> $winner")
    }

    fun request(state: BaseService.State) {
        if (!inFlight.compareAndSet(false, true)) {
            Logs.d("$TAG ignored: in flight")
            return
        }
        scope.launch {
            try {
                execute(state)
            } catch (e: Exception) {
                Logs.w("$TAG failed, keep current", e)
            } finally {
                // Reset in finally so an exception cannot leave the flag set, which would make
                // every later request be ignored.
                inFlight.set(false)
            }
        }
    }

}
