/*
 * Checks two DataStore paths. A configuration store listener is told of a profile change under
 * Key.PROFILE_ID only while it is registered. ProxyEntity.tcpPing records success or failure on
 * the entity, tried against a listening loopback port and a closed one.
 */
package io.nekohasekai.sagernet.database

import androidx.preference.PreferenceDataStore
import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {

    @Test
    fun selectingAProfileReachesARegisteredListener() {
        val seen = ArrayList<Pair<PreferenceDataStore, String>>()
        val listener = object : OnPreferenceDataStoreChangeListener {
            override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
                seen.add(store to key)
            }
        }
        DataStore.configurationStore.registerChangeListener(listener)
        DataStore.selectedProxy = 7L
        DataStore.configurationStore.unregisterChangeListener(listener)
        // Set after unregistering, so the value must be stored yet reach no listener, and seen
        // keeps its single entry.
        DataStore.selectedProxy = 8L

        assertEquals(1, seen.size)
        assertSame(DataStore.configurationStore, seen[0].first)
        assertEquals(Key.PROFILE_ID, seen[0].second)
        assertEquals(8L, DataStore.selectedProxy)
    }

    @Test
    fun tcpPingStoresTheDelayOrTheError() {
        val open = ServerSocket(0)
        // The socket is closed once its port is read, so connecting to that port is refused.
        val closedPort = ServerSocket(0).run { close(); localPort }
        val up = ProxyEntity(type = "ss", serverAddress = "127.0.0.1", serverPort = open.localPort)
        val down = ProxyEntity(type = "ss", serverAddress = "127.0.0.1", serverPort = closedPort)
        // runBlocking waits for both pings, so the fields are set before the asserts and before
        // open is closed.
        runBlocking {
            up.tcpPing()
            down.tcpPing()
        }
        open.close()

        // A reachable node gets status 1 with no error; a refused one gets status 2 with a
        // non-empty message.
        assertEquals(1, up.status)
        assertNull(up.error)
        assertEquals(2, down.status)
        assertEquals(true, down.error?.isNotEmpty())
    }
}
