/*
 * Loads all rules off the main thread in the page's lifecycle scope, then adds one switch per rule
 * on the main thread. A toggle changes the rule object in memory at once and saves it through
 * ProfileManager on the default dispatcher.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.switchmaterial.SwitchMaterial
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnLifecycleDispatcher

/** The route rules by name, each switched on or off in place. */
class RouteFragment : ToolbarFragment(R.layout.layout_app_page) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.ipc_lbl_route)
        val list = view.findViewById<LinearLayout>(R.id.page_list)
        // Cancelled with the fragment's lifecycle; the list is filled on each onViewCreated call.
        runOnLifecycleDispatcher {
            val rules = SagerDatabase.rulesDao.allRules()
            onMainDispatcher {
                for (rule in rules) list.addView(SwitchMaterial(requireContext()).apply {
                    text = rule.name
                    isChecked = rule.enabled
                    // The listener is attached after isChecked is set, so showing the initial
                    // state saves nothing.
                    setOnCheckedChangeListener { _, checked ->
                        rule.enabled = checked
                        runOnDefaultDispatcher { ProfileManager.updateRule(rule) }
                    }
                })
            }
        }
    }
}
