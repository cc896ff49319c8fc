/*
 * Updates run on the default dispatcher and fetch on the IO dispatcher. The Libcore HTTP client is
 * set to modern TLS and tries SOCKS5 on DataStore.mixedPort. The YAML body is parsed and the
 * profiles are written through the proxy DAO. A group's id in updating stops a second concurrent
 * update of the same group, and once added it is removed in finally. The user hears of progress
 * only for user-started updates of groups that are not silent. The response's
 * Subscription-Userinfo header is stored on the subscription before the group is saved.
 */
package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import libcore.Libcore
import moe.matsuri.nb4a.utils.Util
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml
import java.util.Collections

/**
 * Pulls a subscription group's nodes from its link (Clash YAML) and brings the group's profiles in
 * line with them: served nodes updated in place or added, in the served order; the rest removed.
 * A failed fetch or a body without a usable `proxies:` list keeps the old nodes.
 */
object GroupUpdater {

    /** Ids of the groups being updated now. */
    val updating: MutableSet<Long> = Collections.synchronizedSet(HashSet())

    /** Asks the panel for the Clash Meta format. */
    private val userAgent = "BestSSR/Android/${BuildConfig.VERSION_NAME} (Prefer ClashMeta Format)"

    /**
     * Fire-and-forget: the Boolean result is dropped, and a group that is already updating is
     * skipped without notice.
     */
    fun startUpdate(group: ProxyGroup, byUser: Boolean) {
        runOnDefaultDispatcher { executeUpdate(group, byUser) }
    }

    /** Returns whether the nodes were updated; false when the group is already updating. */
    suspend fun executeUpdate(group: ProxyGroup, byUser: Boolean): Boolean {
        val link = group.subscription?.link
        // Set.add returns false when the id is present, so checking and claiming the group happen
        // in one synchronized call; a blank or null link returns before anything is claimed.
        if (link.isNullOrBlank() || !updating.add(group.id)) return false
        // Automatic updates (byUser false) never show toasts, whatever the silent set holds.
        val report = byUser && !GroupInterfaceAdapter.isSilent(group.id)
        try {
            if (report) GroupInterfaceAdapter.onUpdating(group)
            // Only the network call moves to Dispatchers.IO; parsing and database writes continue
            // on the caller's dispatcher.
            val (body, userinfo) = withContext(Dispatchers.IO) { fetch(link) }
            val nodes = parse(body)
            // A node still served (same name) keeps its row and id, so the user's choice survives.
            val old = SagerDatabase.proxyDao.getByGroup(group.id).toMutableList()
            nodes.forEachIndexed { i, node ->
                val name = node["name"].toString()
                // Matches by name only, and removing the match stops two served nodes with one
                // name from claiming the same row. Example: old rows [A, B], served [B, C]: B is
                // updated with order 0, C inserted with order 1, A deleted below.
                val kept = old.firstOrNull { it.name == name }?.also { old.remove(it) }
                // userOrder is the served index, so the list follows the subscription's order; the
                // whole YAML entry is kept as JSON in config.
                val profile = ProxyEntity(
                    id = kept?.id ?: 0L, groupId = group.id, userOrder = i.toLong(), type = node["type"].toString(),
                    name = name, serverAddress = node["server"].toString(),
                    serverPort = node["port"].toString().toInt(), config = JSONObject(node).toString(),
                )
                if (kept == null) SagerDatabase.proxyDao.addProxy(profile) else SagerDatabase.proxyDao.updateProxy(profile)
            }
            // Rows whose names were not matched are no longer served.
            old.forEach { SagerDatabase.proxyDao.deleteById(it.id) }
            group.subscription!!.subscriptionUserinfo = userinfo
            GroupManager.updateGroup(group)
            if (report) GroupInterfaceAdapter.onUpdated(group, nodes.size)
            return true
        } catch (e: Exception) {
            // Any exception from fetch, parse or the DAO calls ends here, and the method returns
            // false.
            Logs.w("subscription update failed: ${group.name}", e)
            if (report) GroupInterfaceAdapter.onFailed(group, e)
            return false
        } finally {
            updating.remove(group.id)
        }
    }

    /**
     * Returns the body text paired with the Subscription-Userinfo header; the client is closed in
     * finally even when execute throws.
     */
    private fun fetch(link: String): Pair<String, String> {
        val client = Libcore.newHttpClient().apply {
            modernTLS()
            trySocks5(DataStore.mixedPort)
        }
        try {
            val resp = client.newRequest().apply {
                setMethod("GET")
                setURL(link)
                setUserAgent(userAgent)
            }.execute()
            return Util.getStringBox(resp.contentString) to resp.getHeader("Subscription-Userinfo")
        } finally {
            client.close()
        }
    }

    /** The `proxies:` entries; each needs a name, type, server and port. */
    private fun parse(body: String): List<Map<String, Any?>> {
        // An empty body, a top level that is not a mapping, or a missing or non-list proxies key
        // all fail here with IllegalStateException.
        val proxies = (Yaml().load<Any?>(body) as? Map<*, *>)?.get("proxies") as? List<*>
            ?: error("no proxies list")
        return proxies.map { entry ->
            val node = (entry as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
            // One bad entry fails the whole parse before any row is written. Example: port 8388
            // becomes "8388" and passes; port "abc" or a missing server throws
            // IllegalArgumentException.
            require(node != null && listOf("name", "type", "server").all { node[it] != null } &&
                node["port"]?.toString()?.toIntOrNull() != null) { "bad proxy entry" }
            node
        }
    }
}
