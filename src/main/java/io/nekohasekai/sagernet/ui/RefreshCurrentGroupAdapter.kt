/*
 * Redraws the current group's list, doing nothing once the fragment has no view.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun ConfigurationFragment.refreshCurrentGroupAdapter() {
    if (view == null) return
    getCurrentGroupFragment()?.adapter?.notifyDataSetChanged()
}
