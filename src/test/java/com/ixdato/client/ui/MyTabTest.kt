/*
 * Drives the My tab of MainActivity under Robolectric against an xboard panel that is started for
 * each test. It covers the guest and signed-in states, navigation from each row, the hidden app
 * settings, login errors, account actions, degraded capabilities and auto-renew banners. Setup
 * points the app at the panel's origin and wipes the stored login, plugin state and cached
 * capabilities, so no test inherits another test's session. Panel results arrive asynchronously,
 * so assertions on them go through waitFor, which keeps draining the main looper until a condition
 * holds. Checks the app makes locally are asserted straight after idle().
 */
package com.ixdato.client.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.EditTextPreference
import com.ixdato.client.panel.IpcPanelResolver
import com.ixdato.client.panel.IpcPluginState
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.autorenew.IpcAutoRenewFragment
import com.ixdato.client.ui.store.OrdersFragment
import com.ixdato.client.ui.wallet.WalletFragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.TunnelHost
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.LogcatFragment
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.loginAs
import io.nekohasekai.sagernet.ui.RouteFragment
import io.nekohasekai.sagernet.ui.SettingsFragment
import io.nekohasekai.sagernet.ui.forgetCapabilities
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyTabTest {

    private lateinit var panel: xboard.XboardPanel
    private lateinit var activity: MainActivity

    @Before
    fun pointAtPanel() {
        panel = xboard.XboardPanel.start(0)
        IpcPanelResolver.persistOrigin(panel.origin())
        IpcStore.INSTANCE.clear()
        IpcPluginState.INSTANCE.clearAll()
        // Cached capabilities are dropped, so this test's panel decides whether the auto-renew row
        // and the recharge card show.
        forgetCapabilities()
        // Created before the activity opens, because the activity binds the tunnel service when it
        // starts.
        TunnelHost()
    }

    @After
    fun stopPanel() = panel.stop()

    private fun openMyTab() {
        activity = io.nekohasekai.sagernet.ui.openMyTab()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls with a 15 s wall-clock limit. Each pass idles the main looper so posted results are
     * applied, then sleeps 50 ms of real time so background requests can finish; on timeout the
     * assertion fails with "timed out".
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (check()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private fun page(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)

    private fun view(id: Int): View = activity.findViewById(id)

    private fun click(id: Int) {
        view(id).performClick()
        idle()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * The newest tip is taken to be the last child of the window's decor view. It returns null
     * when that child is not a TextView, so a comparison fails instead of throwing.
     */
    private fun tip(): String? = (activity.window.decorView as ViewGroup)
        .run { getChildAt(childCount - 1) as? TextView }?.text?.toString()

    /**
     * Pops the top page synchronously and idles, so the previous page's views can be found at
     * once.
     */
    private fun back() {
        activity.supportFragmentManager.popBackStackImmediate()
        idle()
    }

    @Test
    fun myTabOpensWithTheLoginCardForGuests() {
        openMyTab()
        assertTrue(page() is MyFragment)
        assertEquals(View.VISIBLE, view(R.id.ipc_my2_login_card).visibility)
        assertEquals(View.GONE, view(R.id.ipc_my2_logout).visibility)
        // As a guest the wallet row does not navigate: the page stays MyFragment and a
        // login-required tip shows without any wait.
        click(R.id.ipc_my2_row_wallet)
        assertTrue(page() is MyFragment)
        assertEquals(activity.getString(R.string.ipc_my2_login_required), tip())
    }

    @Test
    fun eachRowOpensItsPage() {
        loginAs("alice@example.com", "alice-pass-1")
        openMyTab()
        // The auto-renew row becomes visible only once the panel's capabilities load, so the loop
        // waits for it before clicking any row.
        waitFor { view(R.id.ipc_my2_row_autorenew).visibility == View.VISIBLE }
        for ((row, page) in listOf(
            R.id.ipc_my2_row_wallet to WalletFragment::class.java,
            R.id.ipc_my2_row_orders to OrdersFragment::class.java,
            R.id.ipc_my2_row_autorenew to IpcAutoRenewFragment::class.java,
            R.id.ipc_my2_row_subscription to IpcAccountSettingsFragment::class.java,
            R.id.ipc_my2_row_about to IpcAboutFragment::class.java,
        )) {
            click(row)
            assertEquals(page, page()!!.javaClass)
            // Each click pushes a page; back() returns to the My tab so the next row is on screen
            // again.
            back()
        }
    }

    @Test
    fun sixTapsOnTheVersionOpenTheAppSettingsAndItsPages() {
        ProfileManager.createRule(RuleEntity(name = "bypass-cn", enabled = true))
        Logs.w("log page marker")
        openMyTab()
        click(R.id.ipc_my2_row_about)
        // Five taps leave the page on About; only the sixth tap opens the app settings.
        repeat(5) { click(R.id.ipc_about_version) }
        assertTrue(page() is IpcAboutFragment)
        click(R.id.ipc_about_version)
        assertTrue(page() is IpcAppSettingsFragment)

        click(R.id.ipc_my2_set_row_route)
        // The route list fills asynchronously. Its first child is the switch for the rule created
        // at the top of the test.
        val rule = waitForView { (activity.findViewById<ViewGroup>(R.id.page_list).getChildAt(0) as? SwitchMaterial) }
        assertEquals("bypass-cn", rule.text)
        rule.performClick()
        // Clicking the switch disables the only stored rule; the database change is polled for
        // rather than asserted at once.
        waitFor { !SagerDatabase.rulesDao.allRules().single().enabled }
        back()

        click(R.id.ipc_my2_set_row_settings)
        val settings = page() as SettingsFragment
        val port = settings.findPreference<EditTextPreference>(activity.getString(R.string.mixed_port))!!
        // callChangeListener returns the listener's verdict without touching the widget: 70000 is
        // refused, while 1081 is accepted and saved to DataStore.mixedPort.
        assertFalse(port.callChangeListener("70000"))
        assertTrue(port.callChangeListener("1081"))
        assertEquals(1081, DataStore.mixedPort)
        back()

        click(R.id.ipc_my2_set_row_log)
        assertTrue(page() is LogcatFragment)
        // The log page's first row must contain the warning that was written before the tab was
        // opened.
        val text = (activity.findViewById<ViewGroup>(R.id.page_list).getChildAt(0) as TextView).text
        assertTrue(text.contains("log page marker"))
        back()
        // Backing out of the log page returns to the app settings, not to About.
        assertTrue(page() is IpcAppSettingsFragment)
        click(R.id.ipc_my2_set_row_battery)
        // The battery row starts an activity rather than a page; its intent names this package
        // through a package: URI.
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:" + activity.packageName, battery.dataString)
    }

    /**
     * Keeps the last value find returned while waiting. The !! holds because waitFor returns only
     * after that value was non-null.
     */
    private fun <T> waitForView(find: () -> T?): T {
        var found: T? = null
        waitFor { find().also { found = it } != null }
        return found!!
    }

    @Test
    fun loginWithASeededAccountShowsTheCard() {
        openMyTab()
        type(R.id.ipc_my2_email_input, "alice@example.com")
        type(R.id.ipc_my2_password_input, "alice-pass-1")
        click(R.id.ipc_my2_login_button)
        // The account card replaces the login card once the panel answers. The plan pill is
        // awaited on its own rather than asserted together with the card.
        waitFor { view(R.id.ipc_my2_account_card).visibility == View.VISIBLE }
        assertEquals("alice@example.com", activity.findViewById<TextView>(R.id.ipc_my2_email_text).text.toString())
        waitFor { activity.findViewById<TextView>(R.id.ipc_my2_plan_pill).text.toString() == "Basic" }
        assertEquals(View.VISIBLE, view(R.id.ipc_my2_logout).visibility)
    }

    @Test
    fun wrongPasswordShowsThePanelMessage() {
        openMyTab()
        type(R.id.ipc_my2_email_input, "alice@example.com")
        type(R.id.ipc_my2_password_input, "wrong")
        click(R.id.ipc_my2_login_button)
        // The panel's error text is shown inside the ipc_login_failed format, and no session is
        // stored.
        waitFor { tip() == activity.getString(R.string.ipc_login_failed, "Incorrect email or password") }
        assertFalse(IpcStore.INSTANCE.loggedIn)
    }

    @Test
    fun emptyOrMalformedEmailIsRefusedLocally() {
        openMyTab()
        // Both refusals are asserted without waiting, so they must happen before any panel
        // request. An empty form gives ipc_input_required; an address without an at sign gives
        // ipc_email_invalid.
        click(R.id.ipc_my2_login_button)
        assertEquals(activity.getString(R.string.ipc_input_required), tip())
        type(R.id.ipc_my2_email_input, "alice.example.com")
        type(R.id.ipc_my2_password_input, "x")
        click(R.id.ipc_my2_login_button)
        assertEquals(activity.getString(R.string.ipc_email_invalid), tip())
    }

    @Test
    fun rejectedSessionLogsOut() {
        // A session the panel does not know. Opening the tab must find it rejected, drop it and
        // show ipc_session_expired.
        IpcStore.INSTANCE.authData = "Bearer stale"
        openMyTab()
        waitFor { view(R.id.ipc_my2_login_card).visibility == View.VISIBLE }
        assertFalse(IpcStore.INSTANCE.loggedIn)
        assertEquals(activity.getString(R.string.ipc_session_expired), tip())
    }

    @Test
    fun updateSubscriptionImportsTheNodes() {
        loginAs("alice@example.com", "alice-pass-1")
        openMyTab()
        click(R.id.ipc_my2_update_subscription)
        // Passes once the tip reports 2 nodes imported from this panel's subscription.
        waitFor { tip() == activity.getString(R.string.ipc_subscription_updated_count, 2L) }
    }

    @Test
    fun logoutClearsTheSession() {
        loginAs("alice@example.com", "alice-pass-1")
        openMyTab()
        click(R.id.ipc_my2_logout)
        waitFor { view(R.id.ipc_my2_login_card).visibility == View.VISIBLE }
        assertFalse(IpcStore.INSTANCE.loggedIn)
        assertEquals(View.GONE, view(R.id.ipc_my2_logout).visibility)
    }

    @Test
    fun passwordChangeKeepsTheSession() {
        loginAs("bob@example.com", "bob-pass-1")
        openMyTab()
        click(R.id.ipc_my2_row_subscription)
        click(R.id.ipc_accset_row_password_row)
        type(R.id.ipc_accset_old_password, "bob-pass-1")
        type(R.id.ipc_accset_new_password, "short")
        type(R.id.ipc_accset_confirm_password, "short")
        click(R.id.ipc_accset_password_submit)
        // A too-short new password is refused locally: the tip is asserted without waiting.
        assertEquals(activity.getString(R.string.ipc_accset_password_too_short), tip())
        type(R.id.ipc_accset_new_password, "bob-pass-2")
        type(R.id.ipc_accset_confirm_password, "bob-pass-2")
        click(R.id.ipc_accset_password_submit)
        // On success the app returns to the account settings page and keeps the session.
        waitFor { page() is IpcAccountSettingsFragment }
        assertEquals(activity.getString(R.string.ipc_accset_password_success), tip())
        assertTrue(IpcStore.INSTANCE.loggedIn)
        // Logs in with the new password directly against the panel, to confirm that the change
        // reached it.
        XboardApi.login("bob@example.com", "bob-pass-2")
    }

    @Test
    fun aboutUpdateCheckOffersTheNewVersion() {
        loginAs("alice@example.com", "alice-pass-1")
        openMyTab()
        click(R.id.ipc_my2_row_about)
        click(R.id.ipc_about_row_verchk)
        // The update check answers with a dialog whose message carries the version the panel
        // offers, 2.2.0.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        assertEquals(activity.getString(R.string.ipc_verchk_update_msg, "2.2.0"), message.toString())
    }

    @Test
    fun unreachablePanelHidesTheAutoRenewRowAndTheRechargeCard() {
        loginAs("alice@example.com", "alice-pass-1")
        // Stopping the panel before the tab opens makes every request fail. This hides the
        // auto-renew row and puts the wallet in its degraded state.
        panel.stop()
        openMyTab()
        waitFor { view(R.id.ipc_my2_row_autorenew).visibility == View.GONE }
        click(R.id.ipc_my2_row_wallet)
        waitFor { view(R.id.ipc_wallet_degraded_hint).visibility == View.VISIBLE }
        assertEquals(View.GONE, view(R.id.ipc_wallet_recharge_card).visibility)
    }

    /**
     * Reads the message of every banner under ipc_my2_event_banners, in view order; the list is
     * empty when no banner shows.
     */
    private fun banners(): List<String> = activity.findViewById<ViewGroup>(R.id.ipc_my2_event_banners)
        .run { (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.ipc_my2_evb_msg).text.toString() } }

    /** Waits for the one banner [text], closes it, adds [kind]'s next event and comes back to the tab. */
    private fun closeBannerThenAdd(text: Int, kind: String, failed: Boolean) {
        // [text] is a string resource id, and the list must hold exactly that one banner.
        waitFor { banners() == listOf(activity.getString(text)) }
        click(R.id.ipc_my2_evb_close)
        assertEquals(emptyList<String>(), banners())
        panel.addAutoRenewEvent("alice@example.com", kind, failed)
        // Opening Orders and backing out shows the My tab again, which is when it picks up the new
        // event.
        click(R.id.ipc_my2_row_orders)
        back()
    }

    @Test
    fun eachNewAutoRenewEventShowsOneBannerUntilClosed() {
        loginAs("alice@example.com", "alice-pass-1")
        openMyTab()
        // The seeded reset failure is newer than any reset success; the seeded renewal is the baseline.
        closeBannerThenAdd(R.string.ipc_ar_banner_reset_fail, "auto_renew", false)
        closeBannerThenAdd(R.string.ipc_ar_banner_renew_ok, "auto_reset", true)
        // The reset failure shows again because the failure just added is newer than the one
        // already closed.
        waitFor { banners() == listOf(activity.getString(R.string.ipc_ar_banner_reset_fail)) }
    }
}
