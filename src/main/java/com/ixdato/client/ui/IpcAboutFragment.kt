/*
 * Builds the About screen: it shows the app version, opens panel pages in a custom tab and runs an
 * on-demand version check. onViewCreated wires every click; the version row counts taps toward a
 * hidden settings screen. Panel rows and the update row each pass through an IpcTapGuard cooldown,
 * and the update row is also blocked by an in-flight flag. Background results go back to the main
 * thread only while the fragment is still added. An expired session from either network call
 * clears IpcStore and shows a tip.
 */
package com.ixdato.client.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.bestssr.client.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.util.IpcTapGuard
import com.ixdato.client.ui.util.IpcTip

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.launchCustomTab
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnLifecycleDispatcher
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.ToolbarFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IpcAboutFragment : ToolbarFragment(R.layout.ipc_fragment_about) {

    /**
     * Set just before the check coroutine starts and cleared in its finally block, so taps inside
     * the cooldown and taps during a slow request are both ignored.
     */
    private var verchkInFlight = false
    private val verchkGuard = IpcTapGuard(VERCHK_COOLDOWN_MS)
    // Version-row tap counter: 6 taps within 1.5s opens [IpcAppSettingsFragment].
    private var versionTapCount = 0
    /**
     * Reset to zero after a successful unlock; elapsedRealtime is normally far beyond the window,
     * so the next tap starts a fresh count.
     */
    private var versionLastTapAt = 0L

    // Debounce for the fixed-path panel shortcuts (help center / terms / privacy policy).
    private val panelGuard = IpcTapGuard(PANEL_COOLDOWN_MS)

    /**
     * The store is cleared before the main-thread hop, so the session is dropped even when the
     * fragment has already detached and no tip can be shown.
     */
    private suspend fun onSessionExpired() {
        IpcStore.INSTANCE.clear()
        onMainDispatcher {
            if (!isAdded) return@onMainDispatcher
            IpcTip.INSTANCE.show(activity, getString(R.string.ipc_session_expired))
        }
    }

    private fun onVersionTapped() {
        val now = SystemClock.elapsedRealtime()
        // A gap of more than 1500 ms restarts the count at 1. For example, taps at 0, 400, 900 and
        // 2500 ms give counts 1, 2, 3 and then 1.
        versionTapCount = if (now - versionLastTapAt > VERSION_TAP_WINDOW_MS) 1 else versionTapCount + 1
        versionLastTapAt = now
        if (versionTapCount < VERSION_TAP_TARGET) return
        versionTapCount = 0
        versionLastTapAt = 0L
        (activity as? MainActivity)?.displayFragment(IpcAppSettingsFragment())
    }

    private fun onCheckUpdateClicked() {
        // The cooldown is consumed even when the guest check below returns early.
        if (verchkInFlight || !verchkGuard.tryAcquire()) return
        // Guests are asked to log in instead of querying the version endpoint.
        if (IpcStore.INSTANCE.authData == null) {
            IpcTip.INSTANCE.show(activity, getString(R.string.ipc_verchk_login_required))
            return
        }
        verchkInFlight = true
        viewLifecycleOwner.lifecycleScope.launch {
            // Any exception becomes CheckFailed. Because the flag is cleared in finally, a failed
            // request still lets a later tap start a new check.
            val result = try {
                withContext(Dispatchers.IO) { XboardApi.versionCheck() }
            } catch (e: Exception) {
                Logs.w(e)
                XboardApi.VersionCheckResult.CheckFailed
            } finally {
                verchkInFlight = false
            }
            // The await may outlive the view, and the tips need getString and an activity.
            if (!isAdded) return@launch
            when (result) {
                is XboardApi.VersionCheckResult.Update -> showUpdateDialog(result)
                XboardApi.VersionCheckResult.UpToDate ->
                    IpcTip.INSTANCE.show(activity, getString(R.string.ipc_verchk_up_to_date))
                XboardApi.VersionCheckResult.CheckFailed ->
                    IpcTip.INSTANCE.show(activity, getString(R.string.ipc_verchk_failed))
                XboardApi.VersionCheckResult.SessionExpired -> onSessionExpired()
            }
        }
    }

    private fun showUpdateDialog(update: XboardApi.VersionCheckResult.Update) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.ipc_verchk_update_title)
            .setMessage(getString(R.string.ipc_verchk_update_msg, update.version))
            .setPositiveButton(R.string.ipc_verchk_download) { _, _ -> openDownload(update.url) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openDownload(url: String) {
        try {
            // Any failure to resolve or start a viewer for the URL is caught here and reported
            // with a tip.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            IpcTip.INSTANCE.show(activity, getString(R.string.ipc_verchk_open_failed))
        }
    }

    // Opens a panel page; logged-in users get a one-time quickLogin URL so they land authenticated,
    // falling back to the plain panel page if that call fails.
    private fun openPanelPage(path: String) {
        if (!panelGuard.tryAcquire()) return
        // All three rows are disabled together, so one click blocks every panel link until the
        // delayed post turns them back on.
        panelEntries.forEach { it.isClickable = false }
        view?.postDelayed({ panelEntries.forEach { it.isClickable = true } }, PANEL_COOLDOWN_MS)
        if (IpcStore.INSTANCE.authData == null) {
            requireContext().launchCustomTab(XboardApi.PANEL_BASE + path)
            return
        }
        runOnLifecycleDispatcher {
            val url = try {
                // The leading slash is stripped, so "/terms" is sent as "terms". A blank reply is
                // treated like a failure and uses the plain page.
                XboardApi.quickLoginUrl(path.trimStart('/')).ifBlank { null }
            } catch (e: XboardApi.ApiException) {
                // An invalid session clears the login state and opens no page at all.
                if (e.authInvalid) { onSessionExpired(); return@runOnLifecycleDispatcher }
                null
            } catch (e: Exception) {
                Logs.w(e)
                null
            }
            onMainDispatcher {
                if (!isAdded) return@onMainDispatcher
                // A null url falls back to the public page, for example PANEL_BASE + "/privacy".
                requireContext().launchCustomTab(url ?: (XboardApi.PANEL_BASE + path))
            }
        }
    }

    // Disable the panel rows while a click is being processed, then re-enable once the debounce
    // cooldown elapses.
    private var panelEntries: List<View> = emptyList()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.menu_about)
        val version = view.findViewById<TextView>(R.id.ipc_about_version)
        version.text = getString(R.string.ipc_about_version_fmt, SagerNet.appVersionNameForDisplay)
        version.setOnClickListener { onVersionTapped() }
        panelEntries = listOf<View>(
            view.findViewById(R.id.ipc_about_row_help),
            view.findViewById(R.id.ipc_about_link_terms),
            view.findViewById(R.id.ipc_about_link_privacy),
        )
        // zip pairs rows and paths by position, so the order of this list must match panelEntries:
        // help, terms, then privacy.
        panelEntries.zip(listOf(PANEL_PATH_KNOWLEDGE, PANEL_PATH_TERMS, PANEL_PATH_PRIVACY)).forEach { (row, path) ->
            row.setOnClickListener { openPanelPage(path) }
        }
        view.findViewById<View>(R.id.ipc_about_row_verchk).setOnClickListener { onCheckUpdateClicked() }
    }

    companion object {
        private const val VERSION_TAP_TARGET = 6
        /**
         * Six taps have to fit inside gaps of at most this length between taps.
         */
        private const val VERSION_TAP_WINDOW_MS = 1_500L

        private const val PANEL_COOLDOWN_MS = 3_000L

        private const val VERCHK_COOLDOWN_MS = 3_000L

        private const val PANEL_PATH_KNOWLEDGE = "/knowledge"
        private const val PANEL_PATH_TERMS = "/terms"
        private const val PANEL_PATH_PRIVACY = "/privacy"
    }
}
