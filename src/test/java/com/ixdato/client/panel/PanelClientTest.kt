package com.ixdato.client.panel

import android.os.Looper
import android.util.Base64
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.SagerDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xboard.XboardPanel
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PanelClientTest {

    companion object {
        val panel: XboardPanel by lazy { XboardPanel.start(0) }
    }

    @Before
    fun pointAtPanel() {
        IpcPanelResolver.persistOrigin(panel.origin())
        IpcStore.INSTANCE.clear()
    }

    private fun login(email: String, password: String) {
        IpcStore.INSTANCE.authData = XboardApi.login(email, password).getString("auth_data")
    }

    private fun names(groupId: Long) = SagerDatabase.proxyDao.getByGroup(groupId).map { it.name }

    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun loginReturnsAuthData() {
        assertTrue(XboardApi.login("alice@example.com", "alice-pass-1").getString("auth_data").startsWith("Bearer "))
    }

    @Test
    fun wrongPasswordCarriesThePanelMessage() {
        val e = assertThrows(XboardApi.ApiException::class.java) { XboardApi.login("alice@example.com", "nope") }
        assertEquals("Incorrect email or password", e.serverMessage)
        assertFalse(e.authInvalid)
    }

    @Test
    fun rejectedSessionIsAuthInvalid() {
        IpcStore.INSTANCE.authData = "Bearer stale"
        assertTrue(assertThrows(XboardApi.ApiException::class.java) { XboardApi.userInfo() }.authInvalid)
    }

    @Test
    fun subscriptionGroupFollowsThePanel() = runBlocking {
        login("alice@example.com", "alice-pass-1")
        val url = XboardApi.getSubscribe().getString("subscribe_url")
        assertTrue(IpcSubscription.ensureGroupAwait(url))
        val id = IpcSubscription.currentGroupId()!!
        assertEquals(listOf("HK 01", "JP 01"), names(id))
        assertTrue(SagerDatabase.groupDao.getById(id)!!.subscription!!.subscriptionUserinfo!!.contains("total="))

        panel.setNode("SG 01", "127.0.0.1", 9)
        assertTrue(IpcSubscription.ensureGroupAwait(url))
        assertEquals(listOf("HK 01", "JP 01", "SG 01"), names(id))

        val closed = ServerSocket(0).use { it.localPort }
        assertFalse(IpcSubscription.ensureGroupAwait("https://localhost:$closed/sub"))
        assertEquals(listOf("HK 01", "JP 01", "SG 01"), names(id))

        IpcSubscription.clearAccountScopedData()
        assertEquals(0L, IpcSubscription.currentNodeCount())
        assertEquals("", SagerDatabase.groupDao.getById(id)!!.subscription!!.link)
    }

    @Test
    fun onlyAnUpdateThatIsNotSilentReportsToTheUser() = runBlocking {
        login("alice@example.com", "alice-pass-1")
        val url = XboardApi.getSubscribe().getString("subscribe_url")
        assertTrue(IpcSubscription.ensureGroupAwait(url))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())

        IpcSubscription.ensureGroup(url)
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.endsWith("nodes") == true
        }
    }

    @Test
    fun dailySyncRunsOnceADay() = runBlocking {
        login("alice@example.com", "alice-pass-1")
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        DailySubSync.onMyPageVisible()
        waitFor { IpcStore.INSTANCE.lastSubSyncDay == today }
        val id = IpcSubscription.currentGroupId()!!
        assertTrue(IpcSubscription.currentNodeCount() > 0)

        GroupManager.clearGroup(id)
        DailySubSync.onMyPageVisible()
        Thread.sleep(500)
        assertEquals(0L, IpcSubscription.currentNodeCount())
    }

    @Test
    fun dailySyncWithoutAPlanMarksTheDayAndSkips() {
        login("bob@example.com", "bob-pass-1")
        DailySubSync.onMyPageVisible()
        waitFor { IpcStore.INSTANCE.lastSubSyncDay != null }
        assertNull(IpcSubscription.currentGroupId())
    }

    @Test
    fun transportFailureMovesToACandidateThatAnswers() {
        IpcPanelResolver.acceptList(1, listOf(panel.origin()), System.currentTimeMillis())
        val closed = ServerSocket(0).use { it.localPort }
        IpcPanelResolver.persistOrigin("https://localhost:$closed")
        assertEquals(-1, assertThrows(XboardApi.ApiException::class.java) { XboardApi.guestCommConfig() }.httpStatus)
        waitFor { IpcPanelResolver.panelOrigin() == panel.origin() }
    }

    @Test
    fun signedListNeedsItsKeyAFreshVersionAndTime() {
        val now = System.currentTimeMillis() / 1000
        val key = listOf(panel.listPublicKey())
        val served = IpcSignedList.parse(XboardApi.httpGetText(panel.origin() + XboardPanel.BOOTSTRAP_PATH).body)!!
        assertTrue(IpcSignedList.accept(served, key, now, null))
        val pinned = listOf(Base64.decode(IpcBrand.PANEL_PUBKEY_ACTIVE_B64, Base64.NO_WRAP))
        assertFalse(IpcSignedList.accept(served, pinned, now, null))

        fun list(v: Int, notAfter: Long) = IpcSignedList.parse(panel.signedList(v, notAfter, listOf(panel.origin())))!!
        assertTrue(IpcSignedList.accept(list(3, now + 60), key, now, 2))
        assertFalse(IpcSignedList.accept(list(3, now - 1), key, now, 2))
        assertFalse(IpcSignedList.accept(list(1, now + 60), key, now, 2))
        val good = list(3, now + 60)
        val forged = IpcSignedList.Parsed(good.v, good.notAfter, listOf("https://localhost:1"), good.sig)
        assertFalse(IpcSignedList.accept(forged, key, now, 2))
    }
}
