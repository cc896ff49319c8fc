/*
 * Each start command registers the RELOAD/CLOSE receiver once. startRunner then announces
 * Connecting, builds and starts a core instance on the default dispatcher, and returns to the main
 * thread to commit Connected or to stop on failure. stopRunner closes the instance, announces
 * Stopping and then Stopped, unregisters the receiver and ends the service. Every transition goes
 * through changeState, which sets the field, copies it to DataStore and calls each bound client,
 * so all three agree after each step. buildConfig is also used by TestInstance.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.RemoteCallbackList
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import libcore.BoxInstance
import org.json.JSONArray
import org.json.JSONObject

/**
 * The tunnel service: runs the selected profile in a core instance, reports each state change to
 * its bound clients and keeps [DataStore.serviceState] current. [Action.RELOAD] restarts it on the
 * profile selected now, [Action.CLOSE] stops it.
 */
class ProxyService : Service() {

    /**
     * Its ordinal is what getState returns to clients.
     */
    private var state = BaseService.State.Stopped
    /**
     * Changed only in changeState; because that method's name parameter defaults to this value,
     * states that pass no name keep the last profile name.
     */
    private var profileName: String? = null
    /**
     * Assigned on the default dispatcher in startRunner and cleared on the main thread in
     * stopRunner.
     */
    private var instance: BoxInstance? = null
    /**
     * RemoteCallbackList drops a client's callback by itself when the client's process dies.
     */
    private val callbacks = RemoteCallbackList<ISagerNetServiceCallback>()
    /**
     * Guards registration, because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private var receiverRegistered = false

    private val binder = object : ISagerNetService.Stub() {
        override fun getState() = this@ProxyService.state.ordinal
        override fun getProfileName() = this@ProxyService.profileName
        override fun registerCallback(cb: ISagerNetServiceCallback) {
            callbacks.register(cb)
        }

        override fun unregisterCallback(cb: ISagerNetServiceCallback) {
            callbacks.unregister(cb)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // A reload is honoured only while Connected; during Connecting, Stopping or
                // Stopped it does nothing.
                Action.RELOAD -> if (state == BaseService.State.Connected) startRunner()
                Action.CLOSE -> stopRunner()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Starts that arrive while Connecting or Connected are ignored. START_NOT_STICKY means the
        // system does not recreate the service after killing it.
        if (state.canStop) return START_NOT_STICKY
        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(Action.RELOAD)
                addAction(Action.CLOSE)
            }
            // RECEIVER_NOT_EXPORTED, available from API 33, limits the receiver to broadcasts from
            // this app; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(receiver, filter)
            }
            receiverRegistered = true
        }
        startRunner()
        return START_NOT_STICKY
    }

    /** Closes any running instance and starts one on the selected profile. */
    private fun startRunner() {
        // Announced on the caller's thread before any work, so clients see Connecting at once and
        // canStop already turns away further starts.
        changeState(BaseService.State.Connecting)
        runOnDefaultDispatcher {
            // On a reload, the old instance is closed before the new one starts.
            instance?.close()
            instance = null
            try {
                // With selectedProxy unset (0) or pointing to a deleted row, the lookup returns
                // null. error throws IllegalStateException, and the catch below stops the service
                // with that message.
                val profile = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)
                    ?: error("no profile selected")
                val core = BoxInstance(buildConfig(profile))
                core.start()
                // Stored before the main-thread check, so the service tracks the instance even if
                // the check then closes it.
                instance = core
                onMainDispatcher {
                    // A stop that came while starting wins.
                    if (state != BaseService.State.Connecting) return@onMainDispatcher core.close()
                    // currentProfile is recorded only once the core is running.
                    DataStore.currentProfile = profile.id
                    changeState(BaseService.State.Connected, profile.displayName())
                }
            } catch (e: Exception) {
                Logs.w(e)
                // Clients receive the failure text as the msg of the Stopped state change.
                onMainDispatcher { stopRunner(e.readableMessage) }
            }
        }
    }

    private fun stopRunner(msg: String? = null) {
        // Repeated CLOSE broadcasts, or a failure that arrives after a stop, do nothing.
        if (state == BaseService.State.Stopped || state == BaseService.State.Stopping) return
        // Clients see Stopping and then Stopped, with the core closed between the two.
        changeState(BaseService.State.Stopping)
        instance?.close()
        instance = null
        // 0 marks that no profile is running.
        DataStore.currentProfile = 0L
        changeState(BaseService.State.Stopped, msg = msg)
        // Unregistered here, so the next start command registers the receiver again.
        if (receiverRegistered) {
            unregisterReceiver(receiver)
            receiverRegistered = false
        }
        stopSelf()
    }

    /**
     * Every state update goes through here. Leaving out name keeps the current profile name, and
     * msg applies only to this change.
     */
    private fun changeState(s: BaseService.State, name: String? = profileName, msg: String? = null) {
        state = s
        profileName = name
        DataStore.serviceState = s
        // beginBroadcast returns the number of live clients and must be paired with
        // finishBroadcast. Each client's exception is caught, so one failing client does not stop
        // the others from being told.
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) try {
            callbacks.getBroadcastItem(i).stateChanged(s.ordinal, name, msg)
        } catch (e: Exception) {
            Logs.w(e)
        }
        callbacks.finishBroadcast()
    }

    /**
     * Covers the service being destroyed without stopRunner: the instance is closed and all remote
     * callbacks are dropped.
     */
    override fun onDestroy() {
        instance?.close()
        if (receiverRegistered) unregisterReceiver(receiver)
        callbacks.kill()
        super.onDestroy()
    }

    companion object {
        /** The core config for [profile]: a local mixed inbound and the profile as the outbound. */
        fun buildConfig(profile: ProxyEntity): String {
            val bean = profile.requireBean()
            val outbound = JSONObject()
                .put("type", bean.type)
                .put("tag", "proxy")
                .put("server", bean.serverAddress)
                .put("server_port", bean.serverPort)
            val inbound = JSONObject()
                .put("type", "mixed")
                .put("listen", "127.0.0.1")
                .put("listen_port", DataStore.mixedPort)
            return JSONObject()
                .put("inbounds", JSONArray().put(inbound))
                .put("outbounds", JSONArray().put(outbound))
                .toString()
        }
    }
}
