/*
 * Worker loop that drains a shared queue, TCP-pinging each profile and saving it through
 * ProfileManager.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.Logs

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun pingQueuedProfiles(scope: CoroutineScope, queue: ConcurrentLinkedQueue<ProxyEntity>) {
    while (scope.isActive) {
        // An empty queue ends this worker, and a cancelled scope stops it between profiles.
        val proxyEntity = queue.poll() ?: break
        proxyEntity.tcpPing()
        // The id is removed before saving, so it leaves testingProfileIds even when the update
        // fails.
        testingProfileIds.remove(proxyEntity.id)
        try {
            ProfileManager.updateProfile(proxyEntity)
        } catch (e: Exception) {
            Logs.w(e)
        }
    }
}
