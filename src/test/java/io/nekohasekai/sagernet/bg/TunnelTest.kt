/*
 * Drives the tunnel end to end with TunnelHost. Nodes point at loopback ports, MainActivity or
 * IpcQuickSwitchActivity asks for a start, and host.until feeds the service its start intents
 * until the wanted state appears. States are collected through observeForever on the activity's
 * LiveData, which needs no lifecycle owner. DataStore and IpcUiStore are set before the activity
 * is built so that it reads them at start.
 */
package io.nekohasekai.sagernet.bg

import com.ixdato.client.ui.IpcQuickSwitch
import com.ixdato.client.ui.IpcQuickSwitchActivity
import com.ixdato.client.ui.IpcUiStore
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TunnelTest {

    @Test
    fun toggleConnectsThenStopsAndReloadMovesToTheNewNode() {
        val (a, b) = TunnelHost.nodes("A" to TunnelHost.openPort(), "B" to TunnelHost.openPort())
        // With auto select off, the node in selectedProxy is started as it stands.
        IpcUiStore.INSTANCE.autoSelect = false
        DataStore.selectedProxy = a.id
        val host = TunnelHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val seen = mutableListOf<BaseService.State>()
        // observeForever hands over the current value at once and then every later one, so seen
        // holds the full sequence.
        activity.vpnState.observeForever { seen += it }

        activity.toggleVpn()
        host.until { activity.vpnState.value == BaseService.State.Connected }
        // containsAll only checks that both states appeared, not their order or count.
        assertTrue(seen.containsAll(listOf(BaseService.State.Connecting, BaseService.State.Connected)))
        assertTrue(IpcUiStore.INSTANCE.connectTs > 0)
        assertEquals(a.id, DataStore.currentProfile)

        // seen is cleared so that the wait below needs a Connected reached after the reload, not
        // the one left from the first start.
        DataStore.selectedProxy = b.id
        seen.clear()
        SagerNet.reloadService()
        host.until { seen.lastOrNull() == BaseService.State.Connected }
        assertEquals(b.id, DataStore.currentProfile)

        // A second toggle while connected stops the tunnel.
        activity.toggleVpn()
        host.until { activity.vpnState.value == BaseService.State.Stopped }
        assertTrue(BaseService.State.Stopping in seen)
        assertEquals(BaseService.State.Stopped, DataStore.serviceState)
    }

    @Test
    fun autoSelectPicksTheAnsweringNodeBeforeStarting() {
        // Only the first port refuses connections. The second node also answers, yet the third is
        // the expected pick, so the test holds that a node named like the second is passed over
        // even when it answers.
        val nodes = TunnelHost.nodes(
            "closed" to TunnelHost.closedPort(),
            "到期 notice" to TunnelHost.openPort(),
            "open" to TunnelHost.openPort(),
        )
        IpcUiStore.INSTANCE.autoSelect = true // the app's singletons outlive a test's application
        val host = TunnelHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val testing = mutableListOf<Boolean>()
        activity.autoTesting.observeForever { testing += it }

        activity.toggleVpn()
        host.until { activity.vpnState.value == BaseService.State.Connected }
        assertEquals(nodes[2].id, DataStore.selectedProxy)
        // The first false is the value observeForever hands over at once. It turns true while the
        // nodes are tested and false again before the start.
        assertEquals(listOf(false, true, false), testing)
    }

    @Test
    fun shortcutStartsWhenStoppedAndMovesToAnotherNodeWhenConnected() {
        val (a, b) = TunnelHost.nodes("A" to TunnelHost.openPort(), "B" to TunnelHost.openPort())
        val host = TunnelHost()
        val first = Robolectric.buildActivity(IpcQuickSwitchActivity::class.java).setup()
        // Building the shortcut activity alone starts the tunnel, with no MainActivity involved.
        host.until { DataStore.serviceState == BaseService.State.Connected }
        // The shortcut activity finishes itself right after asking for the start.
        assertTrue(first.get().isFinishing)
        val started = DataStore.currentProfile

        Robolectric.buildActivity(IpcQuickSwitchActivity::class.java).setup()
        // A second launch while connected must connect again on the other node. The set check
        // passes whichever of the two came first.
        host.until { DataStore.serviceState == BaseService.State.Connected && DataStore.currentProfile != started }
        assertEquals(setOf(a.id, b.id), setOf(started, DataStore.currentProfile))
    }

    @Test
    fun aSecondShortcutRequestWhileOneRunsIsIgnored() {
        TunnelHost.nodes("A" to TunnelHost.openPort())
        // Two requests are made while stopped and with no TunnelHost, so the start intents stay
        // queued rather than being delivered.
        IpcQuickSwitch.request(BaseService.State.Stopped)
        IpcQuickSwitch.request(BaseService.State.Stopped)
        val app = shadowOf(SagerNet.application)
        // Polls the queue every 100 ms, 30 times, for about 3 s in all, so a late second start
        // would still be counted.
        val started = generateSequence { Thread.sleep(100); app.nextStartedService }.take(30).filterNotNull().count()
        assertEquals(1, started)
    }
}
