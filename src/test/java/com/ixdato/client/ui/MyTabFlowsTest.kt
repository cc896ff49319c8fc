package com.ixdato.client.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.ixdato.client.panel.DailySubSync
import com.ixdato.client.panel.IpcPanelCache
import com.ixdato.client.panel.IpcPanelResolver
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.IpcSubscription
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.wallet.WalletFragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.TunnelHost
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.loginAs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The my tab's account, subscription, logout, email-change and About flows, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class MyTabFlowsTest {

    private lateinit var panel: xboard.XboardPanel
    private lateinit var host: TunnelHost
    private lateinit var activity: MainActivity

    @Before
    fun pointAtPanel() {
        panel = xboard.XboardPanel.start(0)
        IpcPanelResolver.persistOrigin(panel.origin())
        IpcStore.INSTANCE.clear()
        IpcPanelCache.clearAll()
        DailySubSync.resetProcessFlag()
        host = TunnelHost()
    }

    @After
    fun stopPanel() = panel.stop()

    private fun openMyTab() {
        activity = io.nekohasekai.sagernet.ui.openMyTab()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the tap guards' 3 s cooldowns pass. */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

    private fun waitFor(check: () -> Boolean) = host.until(check)

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun tip(): String? = (activity.window.decorView as ViewGroup)
        .run { getChildAt(childCount - 1) as? TextView }?.text?.toString()

    private fun page() = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)

    private fun nodeNames() = SagerDatabase.proxyDao.getByGroup(IpcSubscription.currentGroupId()!!).map { it.name }

    private fun openEmailChange() {
        openMyTab()
        click(R.id.ipc_my2_row_subscription)
        waitFor { view<View>(R.id.ipc_accset_row_email_row).visibility == View.VISIBLE }
        click(R.id.ipc_accset_row_email_row)
    }

    @Test
    fun accountCardDrawsTheCacheFirstThenTheFreshValues() {
        loginAs("alice@example.com", "alice-pass-1")
        IpcPanelCache.putAccount(JSONObject(), JSONObject().put("plan", JSONObject().put("name", "Cached")))
        synchronized(panel) { // the panel answers nothing while the test holds it
            openMyTab()
            assertEquals("Cached", text(R.id.ipc_my2_plan_pill))
            assertEquals(activity.getString(R.string.ipc_my2_traffic_used, "0.00 GB"), text(R.id.ipc_my2_traffic_used))
        }
        waitFor { text(R.id.ipc_my2_plan_pill) == "Basic" }
        assertEquals(activity.getString(R.string.ipc_my2_traffic_used, "4.00 GB"), text(R.id.ipc_my2_traffic_used))
    }

    @Test
    fun firstVisitSyncsOnceThenUpdateReplacesTheNodesOrKeepsThemOnFailure() {
        loginAs("alice@example.com", "alice-pass-1")
        openMyTab()
        waitFor { IpcStore.INSTANCE.lastSubSyncDay != null }
        assertEquals(listOf("HK 01", "JP 01"), nodeNames())

        panel.removeNode("HK 01")
        panel.setNode("SG 01", "127.0.0.1", 8390)
        panel.setNode("US 01", "127.0.0.1", 8391)
        activity.selectTab(R.id.nav_ipc_home)
        activity.selectTab(R.id.nav_ipc_my)
        Thread.sleep(300)
        idle()
        assertEquals(listOf("HK 01", "JP 01"), nodeNames())

        click(R.id.ipc_my2_update_subscription)
        waitFor { tip() == activity.getString(R.string.ipc_subscription_updated_count, 3L) }
        assertEquals(listOf("JP 01", "SG 01", "US 01"), nodeNames())

        listOf("JP 01", "SG 01", "US 01").forEach(panel::removeNode)
        later()
        click(R.id.ipc_my2_update_subscription)
        waitFor { tip() == activity.getString(R.string.ipc_subscription_update_failed) }
        assertEquals(listOf("JP 01", "SG 01", "US 01"), nodeNames())
    }

    @Test
    fun logoutStopsTheTunnelAndClearsTheAccount() {
        val node = TunnelHost.nodes("A" to TunnelHost.openPort()).single()
        IpcUiStore.INSTANCE.autoSelect = false
        DataStore.selectedProxy = node.id
        loginAs("alice@example.com", "alice-pass-1")
        val token = IpcStore.INSTANCE.authData
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.toggleVpn()
        waitFor { activity.vpnState.value == BaseService.State.Connected }
        activity.selectTab(R.id.nav_ipc_my) // its first visit imports the panel's nodes into the group
        waitFor { IpcStore.INSTANCE.lastSubSyncDay != null && text(R.id.ipc_my2_plan_pill) == "Basic" }

        click(R.id.ipc_my2_logout)
        waitFor { view<View>(R.id.ipc_my2_login_card).visibility == View.VISIBLE }
        assertEquals(BaseService.State.Stopped, activity.vpnState.value)
        assertFalse(IpcStore.INSTANCE.loggedIn)
        assertNull(IpcStore.INSTANCE.email)
        assertEquals(0L, SagerDatabase.proxyDao.countByGroup(node.groupId))
        assertEquals("", SagerDatabase.groupDao.getById(node.groupId)!!.subscription!!.link)
        assertEquals(View.GONE, view<View>(R.id.ipc_my2_logout).visibility)
        IpcStore.INSTANCE.authData = token
        assertNull(IpcPanelCache.account())
    }

    @Test
    fun emailChangeOffersTheSuffixesCoolsDownAndChargesTheFee() {
        loginAs("alice@example.com", "alice-pass-1")
        openEmailChange()
        waitFor { text(R.id.ipc_accset_banner) == activity.getString(R.string.ipc_accset_banner_fee, "2.00", "30.00") }
        val spinner = view<Spinner>(R.id.ipc_accset_suffix_spinner)
        assertEquals(listOf("@example.com", "@example.org"), (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        spinner.setSelection(1)
        view<TextView>(R.id.ipc_accset_email_local).text = "alice3"
        click(R.id.ipc_accset_send_code)
        waitFor { tip() == activity.getString(R.string.ipc_accset_code_sent) }
        assertFalse(view<View>(R.id.ipc_accset_send_code).isEnabled)
        assertEquals(activity.getString(R.string.ipc_accset_resend_in, 60), text(R.id.ipc_accset_send_code))

        view<TextView>(R.id.ipc_accset_code).text = panel.emailCode("alice3@example.org")
        view<TextView>(R.id.ipc_accset_current_password).text = "alice-pass-1"
        click(R.id.ipc_accset_submit)
        waitFor { page() is IpcAccountSettingsFragment }
        assertEquals(activity.getString(R.string.ipc_accset_email_success_fee, "2.00"), tip())
        assertEquals("alice3@example.org", IpcStore.INSTANCE.email)
        assertEquals(2800L, XboardApi.userInfo().getLong("balance"))
    }

    @Test
    fun emailChangeWithoutEnoughBalanceIsDisabledAndOffersTopUp() {
        loginAs("bob@example.com", "bob-pass-1")
        openEmailChange()
        waitFor {
            text(R.id.ipc_accset_submit) == activity.getString(R.string.ipc_accset_insufficient) &&
                view<View>(R.id.ipc_accset_go_recharge).visibility == View.VISIBLE
        }
        assertEquals(activity.getString(R.string.ipc_accset_banner_insufficient, "2.00", "0.00"), text(R.id.ipc_accset_banner))
        for (id in listOf(R.id.ipc_accset_submit, R.id.ipc_accset_send_code, R.id.ipc_accset_email_local)) {
            assertFalse(view<View>(id).isEnabled)
        }
        click(R.id.ipc_accset_go_recharge)
        assertTrue(page() is WalletFragment)
    }

    @Test
    fun aboutAsksGuestsToLogInAndOpensThePanelHelpTermsAndPrivacyPages() {
        openMyTab()
        click(R.id.ipc_my2_row_about)
        click(R.id.ipc_about_row_verchk)
        assertEquals(activity.getString(R.string.ipc_verchk_login_required), tip())
        click(R.id.ipc_about_row_help)
        assertEquals(panel.origin() + "/knowledge", shadowOf(activity).nextStartedActivity.dataString)
        later()
        click(R.id.ipc_about_link_terms)
        assertEquals(panel.origin() + "/terms", shadowOf(activity).nextStartedActivity.dataString)
        later()
        click(R.id.ipc_about_link_privacy)
        assertEquals(panel.origin() + "/privacy", shadowOf(activity).nextStartedActivity.dataString)

        loginAs("alice@example.com", "alice-pass-1")
        panel.setAppVersion("2.1.0")
        later()
        click(R.id.ipc_about_row_verchk)
        waitFor { tip() == activity.getString(R.string.ipc_verchk_up_to_date) }
        click(R.id.ipc_about_row_help)
        var url: String? = null
        waitFor { shadowOf(activity).nextStartedActivity?.dataString.also { url = it } != null }
        assertTrue(url, url!!.startsWith(panel.origin() + "/#/login?verify="))
        assertTrue(url, url!!.endsWith("&redirect=knowledge"))
    }
}
