package com.ixdato.client.ui

import com.ixdato.client.panel.IpcSubscription
import io.nekohasekai.sagernet.bg.proto.TestInstance
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Picks a node from the [GROUP_NAME] group by latency-testing the candidates
 * concurrently with [TestInstance], and makes the fastest one the selected proxy.
 *
 * - Per-node timeout [NODE_TIMEOUT_MS].
 * - Total budget [TOTAL_BUDGET_MS], with an early stop once a node succeeds.
 * - Concurrency capped by [MAX_CONCURRENCY].
 */
object AutoSelect {

    /** Name of the group whose nodes are auto-selected. */
    const val GROUP_NAME = IpcSubscription.GROUP_NAME

    /**
     * SupervisorJob keeps one failed test from cancelling the scope for later tests.
     */
    private val testScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Timeout for testing a single node. */
    private const val NODE_TIMEOUT_MS = 2500L

    /** Wall-clock budget for testing the whole pool. */
    private const val TOTAL_BUDGET_MS = 5000L

    /** Maximum number of nodes tested at the same time. */
    private const val MAX_CONCURRENCY = 12

    /**
     * After the first success lands, give the remaining workers a short grace window
     * before cancelling them, so faster nodes still get a chance to report. */
    private const val EARLY_STOP_GRACE_MS = 800L

    /**
     * Words marking subscription info entries rather than real servers; a node whose
     * name contains any of them is never auto-selected. */
    private val EXCLUDE_WORDS = listOf("官网", "发布页", "公告", "到期", "剩余", "流量")

    enum class Outcome {
        /** A node was selected. */
        OK,
        /** The group is missing or has no usable nodes. */
        NO_NODES,
        /** No node passed the test, or the selection failed. */
        ALL_FAILED,
    }

    /** Last node picked by [select], waiting to be confirmed in [onConnected]. 0 = none. */
    @Volatile
    private var pendingBestId: Long = 0L
    @Volatile
    private var pendingBestName: String = ""

    /**
     * Selects the best node of the [GROUP_NAME] group.
     *
     * @param excludeId when non-zero, drop this node id from the candidate pool.
     *
     * On [Outcome.OK] `DataStore.selectedProxy` has been set to the chosen node.
     * On [Outcome.ALL_FAILED] with [excludeId] == 0, if the current selection is not in
     * the group, `DataStore.selectedProxy` is switched to the group node with the lowest
     * `userOrder`. If the selection changes while testing, it is left untouched.
     */
    suspend fun prepare(excludeId: Long = 0): Outcome {
        return withContext(Dispatchers.IO) {
            try {
                val group = SagerDatabase.groupDao.allGroups()
                    .find { it.name == GROUP_NAME }
                    ?: return@withContext Outcome.NO_NODES

                val groupId = group.id
                val allProxies = SagerDatabase.proxyDao.getByGroup(groupId)
                val proxies = if (excludeId != 0L) {
                    allProxies.filter { it.id != excludeId }
                } else {
                    allProxies
                }
                // Excluding the only node ends here with no fallback switch.
                if (proxies.isEmpty()) return@withContext Outcome.NO_NODES

                // Fast path: reuse the last confirmed winner if it still passes a
                // single test, skipping the full scan.
                val before = DataStore.selectedProxy
                // The probe can take up to NODE_TIMEOUT_MS before the full scan starts. In the
                // worst case, testing alone takes about 2500 + 5000 ms.
                val cached = validateCachedBest(proxies)
                if (cached != null) {
                    // Guard: user may have switched node during our await
                    if (DataStore.selectedProxy != before) return@withContext Outcome.OK
                    select(cached)
                    Logs.d("auto-select: cached best reused id=${cached.id}")
                    return@withContext Outcome.OK
                }

                // Never empty here, because candidates returns the input when filtering removes
                // everything.
                val pool = candidates(proxies)

                val best = testBest(pool)

                // Guard: user may have manually switched node during our await
                if (DataStore.selectedProxy != before) return@withContext Outcome.OK

                if (best != null) {
                    select(best)
                    Outcome.OK
                } else {
                    // No winner: keep the current selection if it is in the pool,
                    // otherwise fall back to the node with the lowest userOrder.
                    val fb = proxies.find { it.id == before } ?: proxies.minByOrNull { it.userOrder }
                    // Only switch when no node is being excluded and the fallback
                    // differs from the current selection.
                    if (excludeId == 0L && fb != null && fb.id != before) {
                        DataStore.selectedProxy = fb.id
                    }
                    Outcome.ALL_FAILED
                }
            } catch (e: Exception) {
                Logs.w("auto-select failed, keep current selectedProxy", e)
                Outcome.ALL_FAILED
            }
        }
    }

    /**
     * Drops nodes whose name contains an excluded word. If that leaves nothing,
     * the unfiltered pool is returned.
     */
    fun candidates(proxies: List<ProxyEntity>): List<ProxyEntity> {
        val filtered = proxies.filter { !isExcluded(it.displayName()) }
        if (filtered.isEmpty()) {
            Logs.w("auto-select: all ${proxies.size} nodes hit exclude words, fallback to unfiltered pool")
            return proxies
        }
        return filtered
    }

    /**
     * Tests every node in [candidates] with a concurrency cap and returns the one with
     * the lowest latency among those that succeeded within [TOTAL_BUDGET_MS], or null
     * if none succeeded.
     */
    suspend fun testBest(candidates: List<ProxyEntity>): ProxyEntity? {
        // Workers are children of coroutineScope, so cancelling the caller cancels them too.
        // Once a node succeeds, the rest are cancelled after EARLY_STOP_GRACE_MS.
        val testUrl = DataStore.connectionTestURL
        // Workers on Dispatchers.IO add to this list concurrently.
        val hits = Collections.synchronizedList(mutableListOf<Pair<ProxyEntity, Int>>())
        // Wall-clock cap on the whole fan-out; coroutineScope keeps the workers
        // from outliving the timeout.
        withTimeoutOrNull(TOTAL_BUDGET_MS) {
            coroutineScope {
                // Every candidate is launched at once, but at most MAX_CONCURRENCY run a test.
                // Workers still waiting for a permit are cancelled by the early stop like the
                // rest.
                val semaphore = Semaphore(MAX_CONCURRENCY)
                val firstHit = CompletableDeferred<Unit>()
                val jobs = candidates.map { cand ->
                    launch {
                        semaphore.withPermit {
                            val ms = try {
                                // The test runs in testScope, not as a child of this worker. A
                                // failure inside doTest therefore reaches the worker only through
                                // await and never cancels sibling workers. Cancelling the worker
                                // ends the wait, not the test coroutine.
                                testScope.async { TestInstance(cand, testUrl, NODE_TIMEOUT_MS.toInt()).doTest() }.await()
                            } catch (e: CancellationException) { throw e
                            } catch (_: Exception) { null }
                            if (ms != null) {
                                hits.add(cand to ms)
                                // Completing twice is a no-op, so only the first success starts
                                // the grace timer.
                                firstHit.complete(Unit)
                            }
                        }
                    }
                }
                val stopper = launch {
                    firstHit.await()
                    // For example, a first hit at 1200 ms stops the remaining workers at about
                    // 2000 ms, well inside the 5000 ms budget.
                    delay(EARLY_STOP_GRACE_MS)
                    jobs.forEach { it.cancel() }
                }
                jobs.joinAll()
                // If no node succeeds, stopper would wait on firstHit forever and keep
                // coroutineScope open until the total budget ran out. Cancelling it lets the scope
                // return as soon as all workers finish.
                stopper.cancel()
            }
        }
        // Iterating a synchronizedList needs the list's own lock. Hits gathered before a timeout
        // still count. If there are no hits, the result is null. On a tie, the earliest-added hit
        // wins.
        return synchronized(hits) { hits.minByOrNull { it.second }?.first }
    }

    /**
     * Single test of the cached auto-select winner.
     * Returns the cached node if it is still in [groupNodes], is not excluded and passes
     * [TestInstance.doTest] within [NODE_TIMEOUT_MS]; null otherwise.
     */
    suspend fun validateCachedBest(groupNodes: List<ProxyEntity>): ProxyEntity? {
        val id = IpcUiStore.INSTANCE.autoBestId
        // Zero means no cached winner.
        if (id == 0L) return null
        val node = groupNodes.find { it.id == id } ?: return null
        if (isExcluded(node.displayName())) return null
        val ms = singleTest(node)
        if (ms == null) {
            Logs.d("auto-select: cached best id=$id probe failed, fallback to full test")
        }
        return node.takeIf { ms != null }
    }

    private suspend fun singleTest(node: ProxyEntity): Int? {
        val job = testScope.async {
            TestInstance(node, DataStore.connectionTestURL, NODE_TIMEOUT_MS.toInt()).doTest()
        }
        // Bound the wait to NODE_TIMEOUT_MS regardless of how long the test itself takes.
        return withTimeoutOrNull(NODE_TIMEOUT_MS) {
            try { job.await() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        }
    }

    /**
     * True if the node name, with all whitespace removed, contains any of [EXCLUDE_WORDS].
     */
    fun isExcluded(name: String): Boolean {
        // Stripping whitespace lets a spaced-out word still match.
        val clean = name.filter { !it.isWhitespace() }
        return EXCLUDE_WORDS.any { clean.contains(it) }
    }

    /**
     * Makes [best] the selected proxy and remembers it until [onConnected] confirms it.
     */
    fun select(best: ProxyEntity) {
        DataStore.selectedProxy = best.id
        pendingBestId = best.id
        pendingBestName = best.displayName()
    }

    /**
     * Called once a connection to [connectedId] is up. If it is the node last picked via
     * [select] and its name is not excluded, it is stored as the cached best for later
     * [prepare] calls.
     */
    fun onConnected(connectedId: Long) {
        // Only a node picked by select is confirmed. A manual selection never becomes the cached
        // best.
        if (pendingBestId == 0L || connectedId != pendingBestId) return
        // An excluded node can still win when candidates falls back to the unfiltered pool. Such a
        // node is cleared here and never cached.
        if (isExcluded(pendingBestName)) {
            pendingBestId = 0L; pendingBestName = ""
            return
        }
        IpcUiStore.INSTANCE.autoBestId = pendingBestId
        IpcUiStore.INSTANCE.autoBestTs = System.currentTimeMillis()
        pendingBestId = 0L; pendingBestName = ""
    }
}
