/*
 * A node row, which SagerDatabase.proxyDao maps column for column. The status, ping and error
 * fields record the last TCP probe, which tcpPing fills on an IO thread. stats exists only in
 * memory. requireBean returns the entity itself, which is what ProxyService.buildConfig reads.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.aidl.TrafficData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A node of a group: a proxy entry of a Clash subscription. [type], [name], [serverAddress] and
 * [serverPort] are its fields of those names; [config] holds the whole entry as JSON text.
 */
class ProxyEntity(
    var id: Long = 0L,
    var groupId: Long = 0L,
    var userOrder: Long = 0L,
    var type: String = "",
    var name: String = "",
    var serverAddress: String = "",
    var serverPort: Int = 0,
    var config: String = "{}",
    /** 0 untested, 1 reachable in [ping] ms, 2 unreachable with [error]. */
    var status: Int = 0,
    var ping: Int = 0,
    var error: String? = null,
) {

    /** Traffic shown on the row; not stored with the profile. */
    var stats: TrafficData? = null

    /** The node's settings; this entity holds them. */
    fun requireBean() = this

    /** Nodes over UDP-only protocols take no TCP connect. */
    fun canTCPing() = type.lowercase() !in UDP_TYPES

    /**
     * Compares host and port only; type and name are ignored.
     */
    fun isSameAddress(other: ProxyEntity) =
        serverAddress == other.serverAddress && serverPort == other.serverPort

    /**
     * For a blank name, a server host with port 443 shows as host:443.
     */
    fun displayName() = name.ifBlank { "$serverAddress:$serverPort" }

    fun displayType() = type.uppercase()

    /** Connects to the server over TCP and stores the time taken, or the error. */
    suspend fun tcpPing() = withContext(Dispatchers.IO) {
        // Elapsed time is measured with the wall clock.
        val start = System.currentTimeMillis()
        try {
            // The connect gives up after 3000 ms, and use closes the socket whether the connect
            // succeeds or fails.
            Socket().use { it.connect(InetSocketAddress(serverAddress, serverPort), TCP_PING_TIMEOUT_MS) }
            ping = (System.currentTimeMillis() - start).toInt()
            status = 1
            error = null
        } catch (e: Exception) {
            status = 2
            // The exception's message, or its class name when there is no message; for example, a
            // connect timeout raises SocketTimeoutException.
            error = e.message ?: e.javaClass.simpleName
        }
    }

    companion object {
        const val TCP_PING_TIMEOUT_MS = 3000
        /**
         * Compared against the lowercased type, so Hysteria2 also counts as UDP-only.
         */
        private val UDP_TYPES = setOf("hysteria", "hysteria2", "tuic", "wireguard")
    }
}
