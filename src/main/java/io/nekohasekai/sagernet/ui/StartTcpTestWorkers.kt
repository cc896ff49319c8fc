/*
 * Spreads TCP ping tests over several IO coroutines that all pull from one shared queue of
 * profiles.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun startTcpTestWorkers(scope: CoroutineScope, profiles: List<ProxyEntity>) {
    // Each poll removes its profile atomically, so no profile is taken by two workers.
    val queue = ConcurrentLinkedQueue(profiles)
    // Launches connectionTestConcurrent workers without waiting for them; with a count of 0
    // nothing is pinged.
    repeat(DataStore.connectionTestConcurrent) {
        scope.launch(Dispatchers.IO) {
            pingQueuedProfiles(this, queue)
        }
    }
}
