/*
 * Writes the selection on the calling coroutine's thread, switches to the main thread only to
 * restyle the rows shown, then reloads the service if the selection changed and the tunnel can be
 * stopped.
 */
package io.nekohasekai.sagernet.ui

import com.ixdato.client.ui.IpcUiStore
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.onMainDispatcher

/**
 * A tap on a node: it becomes the selected one and a manual choice ends auto-select. The page's
 * rows are restyled, and a running tunnel reloads onto the node.
 */
internal suspend fun onProfileClick(fragment: ConfigurationFragment.GroupFragment, proxyEntity: ProxyEntity, holder: ConfigurationFragment.GroupFragment.ConfigurationHolder) {
    // Read before the write: tapping the node already selected still restyles the rows but never
    // reloads.
    val changed = DataStore.selectedProxy != proxyEntity.id
    // Turned off before the id is written, so listeners of the id change see auto-select off.
    IpcUiStore.INSTANCE.autoSelect = false
    DataStore.selectedProxy = proxyEntity.id
    onMainDispatcher {
        val list = fragment.configurationListView
        // Visits only the child views attached now; rows off screen are not touched here.
        for (i in 0 until list.childCount) {
            val other = list.getChildViewHolder(list.getChildAt(i)) as ConfigurationFragment.GroupFragment.ConfigurationHolder
            if (other !== holder) applySelectedStyleOnMain(other, false)
        }
        applySelectedStyleTrue(holder)
    }
    if (changed && DataStore.serviceState.canStop) SagerNet.reloadService()
}
