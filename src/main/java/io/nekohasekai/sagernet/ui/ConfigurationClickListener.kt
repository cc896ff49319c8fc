package io.nekohasekai.sagernet.ui

import android.view.View

class ConfigurationClickListener(
    private val fragment: ConfigurationFragment,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        // classId 0 and 1 pick a handler; any other value falls through to toolbarClick.
        when (classId) {
            0 -> fragment.autoSelectClick(v)
            1 -> fragment.closeClick(v)
            else -> fragment.toolbarClick(v)
        }
    }
}
