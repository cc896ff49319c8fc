// Stand-in for the tunnel core's HTTP client (libcore, a native Go binding the app loads): the members
// XboardApi, BannerImageLoader and GroupUpdater call, doing real HTTP(S) over java.net.
package libcore

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

object Libcore {
    @JvmStatic
    fun newHttpClient(): HTTPClient = HTTPClient()
}

/** Text held the way the core hands strings across (unwrapped by Util.getStringBox). */
class StringBox(@JvmField val value: String)

class HTTPClient {
    internal var proxy: Proxy = Proxy.NO_PROXY
    internal var tls: SSLSocketFactory? = null
    internal val open = ArrayList<HttpURLConnection>()

    /** TLS 1.2 and 1.3 only; trust comes from the JVM's trust store (javax.net.ssl.trustStore). */
    fun modernTLS() {
        val trust = System.getProperty("javax.net.ssl.trustStore")?.let { path ->
            val ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType") ?: KeyStore.getDefaultType())
            File(path).inputStream().use { ks.load(it, System.getProperty("javax.net.ssl.trustStorePassword")?.toCharArray()) }
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }.trustManagers
        }
        tls = SSLContext.getInstance("TLSv1.3").apply { init(null, trust, null) }.socketFactory
    }

    /** Goes through the local SOCKS5 port only when something listens there. */
    fun trySocks5(port: Int) {
        val addr = InetSocketAddress("127.0.0.1", port)
        val listening = try {
            Socket().use { it.connect(addr, 200); true }
        } catch (_: IOException) {
            false
        }
        proxy = if (listening) Proxy(Proxy.Type.SOCKS, addr) else Proxy.NO_PROXY
    }

    fun newRequest(): HTTPRequest = HTTPRequest(this)

    fun close() {
        synchronized(open) { open.forEach { it.disconnect() }; open.clear() }
    }
}

class HTTPRequest internal constructor(private val client: HTTPClient) {
    private var method = "GET"
    private var url = ""
    private val headers = LinkedHashMap<String, String>()
    private var content: ByteArray? = null

    fun setMethod(method: String) { this.method = method }
    fun setURL(url: String) { this.url = url }
    fun setUserAgent(userAgent: String) { headers["User-Agent"] = userAgent }
    fun setHeader(key: String, value: String) { headers[key] = value }
    fun setContentString(content: String) { this.content = content.toByteArray() }

    /** Throws "HTTP <code>: <body>" for a non-2xx answer; transport failures throw as they come. */
    fun execute(): HTTPResponse {
        val conn = URL(url).openConnection(client.proxy) as HttpURLConnection
        synchronized(client.open) { client.open.add(conn) }
        if (conn is HttpsURLConnection) client.tls?.let { conn.sslSocketFactory = it }
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        conn.requestMethod = method
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        content?.let { body ->
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val bytes = stream?.use { s -> ByteArrayOutputStream().also { s.copyTo(it) }.toByteArray() } ?: ByteArray(0)
        if (code !in 200..299) throw Exception("HTTP $code: ${String(bytes)}")
        return HTTPResponse(bytes, conn.headerFields.filterKeys { it != null })
    }
}

class HTTPResponse internal constructor(private val body: ByteArray, private val headers: Map<String, List<String>>) {
    val contentString: StringBox get() = StringBox(String(body))

    fun getHeader(key: String): String =
        headers.entries.firstOrNull { it.key.equals(key, true) }?.value?.firstOrNull() ?: ""

    fun writeTo(path: String) = File(path).writeBytes(body)
}
