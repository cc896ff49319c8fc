/*
 * Reacts to a profile-group preference change by making the edited group the selected one and
 * showing it.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.database.DataStore

internal suspend fun ConfigurationFragment.onPreferenceChanged(key: String) {
    if (key == Key.PROFILE_GROUP) {
        val editingGroup = DataStore.editingGroup

        // A group id of zero or below, or one already selected, is ignored.
        if (editingGroup > 0 && editingGroup != DataStore.selectedGroup) {
            DataStore.selectedGroup = editingGroup
            val groupIndex =
                adapter.groupList.indexOfFirst { it.id == editingGroup }
            // An index of -1 means the adapter's list lacks the group, so it is reloaded instead.
            if (groupIndex >= 0) {
                groupPager.setCurrentItem(groupIndex, false)
            } else {
                adapter.reload()
            }
        }
    }
}
