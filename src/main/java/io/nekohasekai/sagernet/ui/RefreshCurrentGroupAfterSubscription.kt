/*
 * Redraws the current group's list unless the fragment no longer has a view.
 */
package io.nekohasekai.sagernet.ui

private suspend fun ConfigurationFragment.refreshCurrentGroupAfterSubscription() {
    if (view == null) return
    getCurrentGroupFragment()?.adapter?.notifyDataSetChanged()
}
