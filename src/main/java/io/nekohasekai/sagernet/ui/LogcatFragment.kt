/*
 * Shows a copy of Logs.recent taken when the view is created, in one selectable TextView; entries
 * logged later appear only when the page is opened again.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs

/** The app's own recent log lines. */
class LogcatFragment : ToolbarFragment(R.layout.layout_app_page) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.ipc_lbl_log)
        view.findViewById<LinearLayout>(R.id.page_list).addView(TextView(requireContext()).apply {
            // An entry carrying a stack trace spans several lines of the text.
            text = Logs.recent.joinToString("\n")
            setTextIsSelectable(true)
        })
    }
}
