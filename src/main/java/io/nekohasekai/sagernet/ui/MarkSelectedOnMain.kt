/*
 * Decides whether a row's profile is the current selection, then styles its holder from the main
 * dispatcher.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.onMainDispatcher

internal suspend fun markSelectedOnMain(fragment: ConfigurationFragment.GroupFragment, proxyEntity: ProxyEntity, holder: ConfigurationFragment.GroupFragment.ConfigurationHolder) {
    // The fragment's selectedItem wins; DataStore.selectedProxy is used only when selectedItem is
    // null.
    val selected = (fragment.selectedItem?.id ?: DataStore.selectedProxy) == proxyEntity.id
    onMainDispatcher {
        applySelectedStyleOnMain(holder, selected)
    }
}
