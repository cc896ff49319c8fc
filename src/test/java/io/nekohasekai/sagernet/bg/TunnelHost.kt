/*
 * Hosts ProxyService for Robolectric tests. Constructing a TunnelHost creates the service and ties
 * its binder to the service's component. deliverStarts or until then feed queued startService
 * intents to it while the main looper runs. The companion builds the test data: a subscription
 * group of ss nodes on loopback, and ports that do or do not accept connections. A TunnelHost has
 * to exist before an activity binds, or the bind finds no service.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Intent
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ui.waitUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.ServerSocket

/**
 * Test helper: plays Android's part for the tunnel service under Robolectric. It creates
 * [ProxyService], hands its binder to bindService and delivers the app's startService intents.
 */
class TunnelHost {
    private val app = SagerNet.application
    /**
     * create() runs onCreate once. Every later intent goes through this controller, so they all
     * reach the same service instance.
     */
    private val controller: ServiceController<ProxyService> = Robolectric.buildService(ProxyService::class.java).create()

    init {
        // onBind is called directly here, and its binder is what every bind to this component gets
        // back.
        val binder = controller.get().onBind(Intent(app, ProxyService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), binder)
    }

    /** Hands each startService intent the app sent to the service (Robolectric lists binds there too). */
    fun deliverStarts() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // Intents with the Action.SERVICE action are skipped; the rest run startCommand with
            // flags 0 and start id 0. The loop stops when the queue returns null, so intents
            // queued later wait for the next call.
            if (intent.action != Action.SERVICE) controller.withIntent(intent).startCommand(0, 0)
        }
    }

    /** Runs the main looper and hands started intents to the service until [done] or a timeout. */
    fun until(done: () -> Boolean) = waitUntil { deliverStarts(); done() }

    companion object {
        /** A subscription group "BestSSR" with one node per (name, port). */
        fun nodes(vararg nodes: Pair<String, Int>): List<ProxyEntity> {
            // Each call creates a new group, even when the name is the same.
            val groupId = SagerDatabase.groupDao.createGroup(ProxyGroup(name = "BestSSR", type = GroupType.SUBSCRIPTION))
            // userOrder follows the argument order. The id that addProxy returns is written back
            // to id, so tests can compare it with DataStore values.
            return nodes.mapIndexed { i, (name, port) ->
                ProxyEntity(groupId = groupId, userOrder = i.toLong(), type = "ss", name = name,
                    serverAddress = "127.0.0.1", serverPort = port).apply { id = SagerDatabase.proxyDao.addProxy(this) }
            }
        }

        /**
         * Keeping the sockets referenced keeps their ports listening; nothing here closes them.
         */
        private val listening = mutableListOf<ServerSocket>()

        /** A loopback port that accepts connections, and one that refuses them. */
        fun openPort() = ServerSocket(0).also { listening += it }.localPort
        /**
         * use closes the socket once its port is read, which leaves a port that refuses
         * connections.
         */
        fun closedPort() = ServerSocket(0).use { it.localPort }
    }
}
