package com.ixdato.client.ui

import android.os.Bundle
import android.view.View

import androidx.lifecycle.lifecycleScope

import com.bestssr.client.R
import com.ixdato.client.panel.IpcCapabilities
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.ui.util.IpcTip

import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.ToolbarFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Account settings screen: the entry page for email and password change. It only
 * decides which rows to show and navigates; the change flows live in
 * IpcEmailChangeFragment / IpcPasswordChangeFragment.
 *
 * Each row shows a login-required tip when logged out, and onResume leaves the page
 * once the user is no longer logged in.
 */
class IpcAccountSettingsFragment : ToolbarFragment(R.layout.ipc_fragment_account_settings) {

    private fun backIfLoggedOut() {
        if (isAdded && !IpcStore.INSTANCE.loggedIn) {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The back press is posted, not run during resume. backIfLoggedOut rechecks both login and
        // isAdded because either can change before the posted call runs.
        if (!IpcStore.INSTANCE.loggedIn) view?.post { backIfLoggedOut() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.ipc_accset_title)
        view.findViewById<View>(R.id.ipc_accset_card).clipToOutline = true

        val activity = requireActivity() as MainActivity

        val rowEmail = view.findViewById<View>(R.id.ipc_accset_row_email_row)
        val emailDivider = view.findViewById<View>(R.id.ipc_accset_email_divider)
        rowEmail.setOnClickListener {
            // Login is checked at click time, not at setup, so logging out after the page opened
            // still blocks navigation here.
            if (!IpcStore.INSTANCE.loggedIn) {
                IpcTip.INSTANCE.show(activity, getString(R.string.ipc_my2_login_required)); return@setOnClickListener
            }
            activity.displayFragment(IpcEmailChangeFragment())
        }
        view.findViewById<View>(R.id.ipc_accset_row_password_row).setOnClickListener {
            if (!IpcStore.INSTANCE.loggedIn) {
                IpcTip.INSTANCE.show(activity, getString(R.string.ipc_my2_login_required)); return@setOnClickListener
            }
            activity.displayFragment(IpcPasswordChangeFragment())
        }

        // Refresh the capability flags, then show the email row (and its divider) only
        // when email change is enabled and not degraded. The password row always shows.
        viewLifecycleOwner.lifecycleScope.launch {
            val caps = withContext(Dispatchers.IO) { IpcCapabilities.refreshOnNavigate() }
            // Leave the rows untouched if the fragment was removed while the capability refresh
            // ran on IO.
            if (!isAdded) return@launch
            val showEmail = caps.emailChangeEnabled && !caps.degraded
            rowEmail.visibility = if (showEmail) View.VISIBLE else View.GONE
            emailDivider.visibility = if (showEmail) View.VISIBLE else View.GONE
        }
    }
}
