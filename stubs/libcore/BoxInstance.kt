// Stand-in for the tunnel core's instance, which the real app loads as a native library. It takes
// the service's JSON config, "starts" and closes; it cannot speak the proxy protocols, so it carries
// no traffic, and its URL test times a TCP connect to the outbound's server and port.
package libcore

import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket

class BoxInstance(config: String) {

    private val outbound: JSONObject = JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
    private val server: String = outbound.getString("server")
    private val port: Int = outbound.getInt("server_port")

    @Volatile
    var running = false
        private set

    fun start() {
        check(!running) { "instance already started" }
        running = true
    }

    /** Milliseconds a TCP connect to the outbound's server takes; throws when it fails. */
    fun urlTest(url: String, timeoutMs: Int): Int {
        check(running) { "instance not started" }
        val begin = System.nanoTime()
        // The url argument is never read, and no request is sent through the instance.
        Socket().use { it.connect(InetSocketAddress(server, port), timeoutMs) }
        return ((System.nanoTime() - begin) / 1_000_000).toInt().coerceAtLeast(1)
    }

    fun close() {
        running = false
    }
}
