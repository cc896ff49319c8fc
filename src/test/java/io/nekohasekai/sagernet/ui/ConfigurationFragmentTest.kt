/*
 * Exercises the nodes page through a full app from AppUnderTest. Tests fill the database directly
 * or import a subscription from the signed-in panel, and then openNodes switches tabs and waits
 * for the group list to fill. Rows are read from the RecyclerView's attached children, so only
 * laid-out rows count and index 0 is the first one shown. Tests that use the panel stop it in
 * finally, so a failed assert does not leave it running.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdato.client.panel.IpcNodeTags
import com.ixdato.client.ui.IpcUiStore
import io.nekohasekai.sagernet.GroupOrder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class ConfigurationFragmentTest {

    /**
     * JUnit makes a new instance for each test, so each test starts its own app, tunnel host and
     * activity.
     */
    private val app = AppUnderTest()
    private val activity = app.activity

    private fun openNodes(): ConfigurationFragment {
        activity.selectTab(R.id.nav_configuration)
        val page = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
        // Waits for at least one row, so call it only when a group holds a node, or it times out
        // after 20 s.
        waitUntil { page.getCurrentGroupFragment()?.listReady == true && rows(page).isNotEmpty() }
        return page
    }

    private fun rows(page: ConfigurationFragment): List<View> {
        val list: RecyclerView = page.getCurrentGroupFragment()!!.configurationListView
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun homeAndNodesTabsOpen() {
        // Home is the tab shown at start, so its connect button is present without switching.
        assertNotNull(activity.findViewById<View>(R.id.ipc_connect_button))
        activity.selectTab(R.id.nav_configuration)
        waitUntil { activity.findViewById<View>(R.id.group_pager) != null }
        assertNotNull(activity.findViewById<View>(R.id.ipc_auto_card))
    }

    @Test
    fun listShowsTheSubscriptionNodesWithTypeAndFlagAndTabsForTwoGroups() {
        val panel = signedInPanel()
        try {
            importSubscription()
            // The tags are refreshed while the panel still runs; the list later reads what was
            // stored.
            assertTrue(IpcNodeTags.INSTANCE.refresh())
        } finally {
            panel.stop()
        }
        val page = openNodes()
        // With a single group, the tab strip is hidden.
        assertEquals(View.GONE, page.tabLayout.visibility)
        val row = rows(page)[0]
        assertEquals("HK 01", text(row, R.id.profile_name))
        assertEquals("SS", text(row, R.id.profile_type))
        assertEquals("\uD83C\uDDED\uD83C\uDDF0", text(row, R.id.ipc_node_flag))

        // Leaving the tab first means openNodes below opens the page anew and sees the second
        // group.
        activity.selectTab(R.id.nav_ipc_home)
        SagerDatabase.groupDao.createGroup(ProxyGroup(name = "Mine"))
        assertEquals(2, openNodes().tabLayout.tabCount)
        assertEquals(View.VISIBLE, (activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment).tabLayout.visibility)
    }

    @Test
    fun tappingANodeSelectsItAndTheAutoRowTurnsAutoSelectBackOn() {
        val group = SagerDatabase.groupDao.createGroup(ProxyGroup(ungrouped = true))
        val ids = listOf("A", "B").map {
            // Port 1 is never reached here; the nodes only need to be listed.
            SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = group, type = "ss", name = it, serverAddress = "127.0.0.1", serverPort = 1))
        }
        IpcUiStore.INSTANCE.autoSelect = true
        val page = openNodes()
        // Rows follow list order, so row 1 is B.
        rows(page)[1].performClick()
        waitUntil { rows(page)[1].findViewById<View>(R.id.ipc_node_check).visibility == View.VISIBLE }
        assertEquals(ids[1], DataStore.selectedProxy)
        assertFalse(IpcUiStore.INSTANCE.autoSelect)
        // The unpicked row's check is INVISIBLE, so it keeps its space, while the auto row's check
        // is GONE.
        assertEquals(View.INVISIBLE, rows(page)[0].findViewById<View>(R.id.ipc_node_check).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ipc_auto_check).visibility)

        // Clicking the auto row switches auto select back on at once, with no wait.
        activity.findViewById<View>(R.id.ipc_auto_card).performClick()
        assertTrue(IpcUiStore.INSTANCE.autoSelect)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ipc_auto_check).visibility)
    }

    @Test
    fun aTestResultSavedForANodeKeepsTheTrafficItsRowHeld() {
        val group = SagerDatabase.groupDao.createGroup(ProxyGroup(ungrouped = true))
        val id = SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = group, type = "ss", name = "A", serverAddress = "127.0.0.1", serverPort = 1))
        // configurationList is keyed by profile id.
        val rows = openNodes().getCurrentGroupFragment()!!.adapter!!.configurationList
        // Traffic stats are set on the entity currently shown in the row.
        val shown = TrafficData(id, 10, 20).also { rows[id]!!.stats = it }
        // A fresh copy from the database carries no stats, so the update must move the shown stats
        // onto it.
        val tested = SagerDatabase.proxyDao.getById(id)!!.apply { status = 1; ping = 5 }
        runBlocking { ProfileManager.updateProfile(tested) }
        // Waits until the row map holds the saved object itself and that object has stats.
        waitUntil { rows[id] === tested && tested.stats != null }
        assertSame(shown, tested.stats)
    }

    @Test
    fun refreshUpdatesTheSubscriptionKeepingThePickedNodeThenTestsTheNodesAndWaitsBeforeTheNext() {
        // A listening port for the node that should answer, and a closed one for the node that
        // should time out.
        val open = ServerSocket(0)
        val closedPort = ServerSocket(0).run { close(); localPort }
        val panel = signedInPanel()
        try {
            importSubscription()
            // Ordering by delay makes the reopened list put answering nodes before timed-out ones.
            SagerDatabase.groupDao.allGroups()[0].let { it.order = GroupOrder.BY_DELAY; SagerDatabase.groupDao.updateGroup(it) }
            val page = openNodes()
            val jp = rows(page).single { text(it, R.id.profile_name) == "JP 01" }.apply { performClick() }
            waitUntil { jp.findViewById<View>(R.id.ipc_node_check).visibility == View.VISIBLE }
            // This is the id of JP 01, which must survive the refresh.
            val picked = DataStore.selectedProxy
            // On the panel, HK 01 is dropped, US 07 moves to the closed port and JP 01 moves to
            // the listening one.
            panel.removeNode("HK 01")
            panel.setNode("US 07", "127.0.0.1", closedPort)
            panel.setNode("JP 01", "127.0.0.1", open.localPort)
            page.toolbar.menu.performIdentifierAction(R.id.action_refresh, 0)
            // Waits until the list holds exactly the two remaining nodes and no status is empty or
            // the testing text, meaning every test started by the refresh has ended.
            waitUntil { rows(page).map { text(it, R.id.profile_name) }.toSet() == setOf("JP 01", "US 07") && rows(page).none { text(it, R.id.profile_status) in listOf("", activity.getString(R.string.ipc_node_testing)) } }
            val status = rows(page).associate { text(it, R.id.profile_name) to text(it, R.id.profile_status) }
            assertEquals(activity.getString(R.string.ipc_node_timeout), status["US 07"])
            assertTrue(status["JP 01"]!!.endsWith(" ms"))
            // The picked id still names JP 01, so the refresh updated that node in place rather
            // than replacing it.
            assertEquals("JP 01", SagerDatabase.proxyDao.getById(picked)?.name)
            val pickedRow = rows(page).single { text(it, R.id.profile_name) == "JP 01" }
            assertEquals(View.VISIBLE, pickedRow.findViewById<View>(R.id.ipc_node_check).visibility)
            assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.refresh_success)))

            // A refresh right after the first one is held back, and its wait message is built with
            // 30.
            page.toolbar.menu.performIdentifierAction(R.id.action_refresh, 0)
            val wait = activity.getString(R.string.ipc_refresh_wait, 30)
            waitUntil { texts(activity.window.decorView).any { it == wait } }

            activity.selectTab(R.id.nav_ipc_home)
            // Under delay order, JP 01, which answered, comes before US 07, which timed out.
            assertEquals(listOf("JP 01", "US 07"), rows(openNodes()).map { text(it, R.id.profile_name) })

            activity.selectTab(R.id.nav_ipc_home)
            activity.findViewById<View>(R.id.ipc_connect_button).performClick()
            // deliverStarts runs inside the wait because the connect button asks for a service
            // start that only the host hands on.
            waitUntil { app.deliverStarts(); activity.vpnState.value == BaseService.State.Connected }
            // The tunnel starts the node that was picked before the refresh.
            assertEquals(picked, DataStore.currentProfile)
        } finally {
            panel.stop()
            open.close()
        }
    }
}
