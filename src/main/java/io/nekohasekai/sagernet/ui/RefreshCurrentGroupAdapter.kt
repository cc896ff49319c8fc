package io.nekohasekai.sagernet.ui

private suspend fun ConfigurationFragment.refreshCurrentGroupAdapter() {
    // Skipped when the fragment has no view, such as after destruction.
    if (view == null) return
    currentGroupFragment?.adapter?.notifyDataSetChanged()
}
