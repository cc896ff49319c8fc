package com.ixdato.client.panel

import android.os.SystemClock
import android.util.Base64
import io.nekohasekai.sagernet.ktx.Logs
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Automatic panel-origin recovery. Two best-effort behaviors, both run
 * off the caller's thread on a shared background scope:
 *  - list refresh: fetch a signed panel list from each bootstrap URL in
 *    turn and store the first one that verifies and is accepted;
 *  - transport-recovery probe: probe every candidate origin in parallel
 *    and persist the first one that answers.
 *
 * Probe and fetch failures are only logged.
 */
object IpcBootstrap {

    private const val TAG = "IPC_BOOTSTRAP"

    /** Cap on a recovery probe sweep: the probes are concurrent, so this
     *  is one timeout's worth, and the winner returns as soon as it lands. */
    const val PROBE_WAIT_MS = 10_000L

    /** Minimum gap between two recovery sweeps, so bursts of transport
     *  failures coalesce into a single sweep. */
    const val RECOVERY_DEBOUNCE_MS = 60_000L

    /** Background refresh is considered only when the stored list is
     *  older than this. */
    const val LIST_STALE_MS = 24 * 60 * 60 * 1000L

    /** Minimum gap between remote-list fetch attempts: the stale test
     *  keeps passing until a fetch succeeds, so without this gate a
     *  persistently failing fetch would re-run on every trigger. */
    const val REFRESH_MIN_INTERVAL_MS = 60 * 60 * 1000L

    /** Timestamp of the last remote-list fetch attempt (SystemClock). */
    @Volatile
    private var lastRefreshAttemptAt = 0L

    /** CAS guards: one list refresh / one probe sweep at a time, in the
     *  whole process. */
    private val refreshing = AtomicBoolean(false)
    private val recovering = AtomicBoolean(false)

    /** SystemClock timestamp of the last recovery trigger (real uptime,
     *  unaffected by wall-clock changes). */
    @Volatile
    private var lastRecoveryAt = 0L

    /**
     * With a SupervisorJob, one failed child does not cancel the scope or the other probes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Pinned P-256 public keys, decoded once per process. */
    private val pubKeys: List<ByteArray> by lazy {
        listOf(IpcBrand.PANEL_PUBKEY_ACTIVE_B64, IpcBrand.PANEL_PUBKEY_RESERVE_B64).mapNotNull {
            // A key that fails to decode is dropped, so the list can be shorter than two entries.
            try {
                Base64.decode(it, Base64.NO_WRAP)
            } catch (_: Exception) {
                null
            }
        }
    }

    /** Whether the body, after leading whitespace, starts like a JSON
     *  object or array. */
    private fun looksLikeJson(body: String): Boolean {
        val trimmed = body.trimStart()
        return trimmed.startsWith("{") || trimmed.startsWith("[")
    }

    /** Is [origin] an Xboard panel? Its guest config URL must answer with
     *  any HTTP status and a JSON-looking body; transport errors fail. */
    private fun probe(origin: String): Boolean =
        try {
            val ht = XboardApi.httpGetText(XboardApi.guestConfigUrl(origin))
            // Any HTTP status counts, including 404 or 500, as long as the body starts like JSON.
            ht.status in 100..599 && looksLikeJson(ht.body)
        } catch (_: Exception) {
            false
        }

    /**
     * Probes every candidate origin in parallel and persists the first
     * reachable one. If no candidate answers within PROBE_WAIT_MS, the
     * current origin is kept.
     */
    private suspend fun probeAndSwitch() {
        val candidates = IpcPanelResolver.candidates()
        if (candidates.isEmpty()) return
        val winner = CompletableDeferred<String?>()
        // Each probe runs on its own coroutine. CompletableDeferred completes only once, so the
        // first reachable origin wins and later complete calls are ignored.
        val jobs = candidates.map { origin -> scope.launch { if (probe(origin)) winner.complete(origin) } }
        // When every probe has failed, this resolves the deferred with null, so the caller returns
        // at once instead of waiting out PROBE_WAIT_MS.
        scope.launch {
            jobs.joinAll() // no-op if a probe already won
            winner.complete(null)
        }
        // Null means either that no probe answered in time or that every probe failed. Both cases
        // keep the current origin.
        val chosen = withTimeoutOrNull(PROBE_WAIT_MS) { winner.await() }
        if (chosen == null) {
            Logs.w("$TAG recovery: no reachable candidate (${candidates.size} probed, cap ${PROBE_WAIT_MS}ms), keep current")
            return
        }
        IpcPanelResolver.persistOrigin(chosen)
        Logs.d("$TAG recovery: origin confirmed at candidate index ${candidates.indexOf(chosen)}")
    }

    /**
     * Fetches the configured bootstrap URLs in order and stops at the
     * first list that verifies and is stored. Transport failures, bad
     * status, parse failures and rejected lists move to the next URL.
     */
    private fun refreshList() {
        for (url in IpcBrand.INSTANCE.getBOOTSTRAP_URLS()) {
            val ht = try {
                XboardApi.httpGetText(url)
            } catch (e: Exception) {
                Logs.w("$TAG list fetch failed: ${e.message}")
                continue
            }
            // Only exactly 200 is accepted, so any other status, including other 2xx codes, moves
            // to the next URL.
            if (ht.status != 200) {
                Logs.w("$TAG list fetch http=${ht.status}")
                continue
            }
            val wrapper = IpcSignedList.parse(ht.body)
            if (wrapper == null) {
                Logs.w("$TAG list parse failed")
                continue
            }
            val stored = IpcPanelResolver.listVersion()
            val now = System.currentTimeMillis()
            // The signature check takes seconds while acceptList below takes milliseconds, e.g.
            // 5_000 ms becomes 5 s here.
            if (!IpcSignedList.accept(wrapper, pubKeys, now / 1000L, stored)) {
                Logs.w("$TAG list rejected v=${wrapper.v} stored=${stored ?: 0} not_after=${wrapper.notAfter}")
                continue
            }
            // If storing fails, the loop moves on to the next URL, even though this list already
            // verified.
            val ok = IpcPanelResolver.acceptList(wrapper.v, wrapper.panels, now)
            Logs.d("$TAG list ${if (ok) "accepted" else "store failed"} v=${wrapper.v} panels=${wrapper.panels.size}")
            if (ok) return // one good URL is enough
        }
    }

    /**
     * Background refresh entry. Runs only when the stored list is stale,
     * and gated by REFRESH_MIN_INTERVAL_MS since the last attempt.
     * CAS'd so bursts don't stack.
     */
    fun maybeScheduleRefresh(listUpdatedAt: Long) {
        // listUpdatedAt is wall-clock time, so staleness uses currentTimeMillis. An age of exactly
        // LIST_STALE_MS still counts as fresh.
        if (System.currentTimeMillis() - listUpdatedAt <= LIST_STALE_MS) return
        val now = SystemClock.elapsedRealtime()
        val last = lastRefreshAttemptAt
        // Zero means no attempt yet, so the first stale trigger passes even when uptime is under
        // an hour.
        if (last != 0L && now - last < REFRESH_MIN_INTERVAL_MS) return
        if (!refreshing.compareAndSet(false, true)) return
        // The attempt is stamped only after winning the CAS, so callers that lose the race do not
        // push the gate forward.
        lastRefreshAttemptAt = now
        scope.launch {
            try {
                refreshList()
            } finally {
                refreshing.set(false)
            }
        }
    }

    /**
     * Debounced recovery trigger for transport failures. Refreshes the
     * list unless a refresh is already running, then runs the probe
     * sweep, all off-thread and CAS-deduped.
     */
    fun onTransportFailure() {
        val now = SystemClock.elapsedRealtime()
        val last = lastRecoveryAt
        if (last != 0L && now - last < RECOVERY_DEBOUNCE_MS) return
        if (!recovering.compareAndSet(false, true)) return
        lastRecoveryAt = now
        scope.launch {
            try {
                // This uses the same CAS as maybeScheduleRefresh, so it never overlaps a
                // background refresh. If a refresh is already running, this step is skipped and
                // the probe goes ahead.
                if (refreshing.compareAndSet(false, true)) {
                    // Stamping here stops maybeScheduleRefresh from fetching again within
                    // REFRESH_MIN_INTERVAL_MS.
                    lastRefreshAttemptAt = SystemClock.elapsedRealtime()
                    try {
                        refreshList()
                    } finally {
                        refreshing.set(false)
                    }
                }
                // This runs after the refresh, so any list stored above is in place before
                // candidates() is read.
                probeAndSwitch()
            } finally {
                recovering.set(false)
            }
        }
    }
}
