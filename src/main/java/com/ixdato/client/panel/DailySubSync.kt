package com.ixdato.client.panel

import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Auto-refresh the subscription at most once per local calendar day, and stop
 * trying for the rest of the process after a failure.
 *
 * Per-day is stored in [IpcStore.lastSubSyncDay]; the "failed this process"
 * flag guards against rapid retry loops when network is flaky.
 * [inFlight] keeps concurrent runs from overlapping.
 */
object DailySubSync {
    private const val TAG = "IPC_AUTOSUB"

    private val inFlight = AtomicBoolean(false)

    @Volatile
    private var failedThisProcess: Boolean = false

    fun resetProcessFlag() { failedThisProcess = false }

    /**
     * Built per call because SimpleDateFormat is not thread-safe.
     */
    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    fun onMyPageVisible() {
        if (!IpcStore.INSTANCE.loggedIn) { Logs.d("$TAG skip: not logged in"); return }
        if (failedThisProcess) { Logs.d("$TAG skip: failed earlier in this process"); return }
        if (inFlight.get()) { Logs.d("$TAG skip: in flight"); return }

        // Captured before launching, so the mark uses the visit's day even if midnight passes
        // during the update.
        val day = today()
        if (IpcStore.INSTANCE.lastSubSyncDay == day) {
            Logs.d("$TAG skip: already synced today ($day)")
            return
        }
        // The get() above is only a cheap early exit; this compare-and-set is what claims the run,
        // so two callers that both passed the checks cannot both launch.
        if (!inFlight.compareAndSet(false, true)) { Logs.d("$TAG skip: in flight (cas)"); return }

        runOnDefaultDispatcher {
            try {
                val groupId = IpcSubscription.currentGroupId()
                // Neither marks the day nor sets the failure flag, so a later visit tries again.
                if (groupId != null && GroupUpdater.updating.contains(groupId.toLong())) {
                    Logs.d("$TAG skip: group update in flight")
                    return@runOnDefaultDispatcher
                }
                val sub = XboardApi.getSubscribe()
                if (!IpcSubscription.hasActivePlan(sub)) {
                    // No active plan -> mark day so we do not recheck every visit
                    IpcStore.INSTANCE.lastSubSyncDay = day
                    Logs.d("$TAG skip: no active plan (marked $day)")
                    return@runOnDefaultDispatcher
                }
                val url = sub.optString("subscribe_url")
                if (url.isBlank()) {
                    failedThisProcess = true
                    Logs.w("$TAG failed: subscribe_url empty")
                    return@runOnDefaultDispatcher
                }
                val ok = IpcSubscription.ensureGroupAwait(url)
                if (ok) {
                    IpcStore.INSTANCE.lastSubSyncDay = day
                    Logs.d("$TAG success: synced and marked $day")
                } else {
                    failedThisProcess = true
                    Logs.w("$TAG failed: update returned false")
                }
            } catch (e: Exception) {
                failedThisProcess = true
                Logs.w("$TAG failed: ${e.message}", e)
            } finally {
                // Runs on every exit, including the early returns and exceptions; without it every
                // later visit would skip as in flight.
                inFlight.set(false)
            }
        }
    }
}
