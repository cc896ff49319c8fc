/*
 * Binds to ProxyService and, once connected, registers serviceCallback with it. Every call the
 * service makes arrives on a binder thread and is posted to the main dispatcher before it reaches
 * the Callback. connect and disconnect must be paired on the same Context. disconnect also clears
 * callback, so events already posted find no one to call.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher

/** Binds to the tunnel service and hands its state changes to a [Callback] on the main thread. */
class SagerConnection(
    private val connectionId: Int = 0,
    private var listenForDeath: Boolean = false,
) : ServiceConnection, IBinder.DeathRecipient {

    /**
     * Only stateChanged and onServiceConnected must be implemented; the other methods default to
     * doing nothing.
     */
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: ISagerNetService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
        fun missingPlugin(profileName: String, pluginName: String) {}
        fun cbSpeedUpdate(stats: SpeedDisplayData) {}
        fun cbTrafficUpdate(data: TrafficData) {}
        fun cbSelectorUpdate(id: Long) {}
    }

    /**
     * Makes connect a no-op while already bound; disconnect resets it.
     */
    private var connectionActive = false
    private var callback: Callback? = null
    private var binder: IBinder? = null
    /**
     * Non-null from onServiceConnected until disconnect, service disconnection or binder death.
     */
    var service: ISagerNetService? = null
        private set

    private val serviceCallback = object : ISagerNetServiceCallback.Stub() {
        override fun stateChanged(state: Int, profileName: String?, msg: String?) {
            // The int is the ordinal the service sent, mapped back to the enum by position; this
            // works only while both sides share the same State order.
            val s = BaseService.State.values()[state]
            // callback is read when the posted block runs, not when the call arrives.
            runOnMainDispatcher { callback?.stateChanged(s, profileName, msg) }
        }

        override fun cbSpeedUpdate(stats: SpeedDisplayData) {
            runOnMainDispatcher { callback?.cbSpeedUpdate(stats) }
        }

        override fun cbTrafficUpdate(stats: TrafficData) {
            runOnMainDispatcher { callback?.cbTrafficUpdate(stats) }
        }

        override fun cbSelectorUpdate(id: Long) {
            runOnMainDispatcher { callback?.cbSelectorUpdate(id) }
        }

        override fun missingPlugin(profileName: String, pluginName: String) {
            runOnMainDispatcher { callback?.missingPlugin(profileName, pluginName) }
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // With a null binder, service stays null and the Callback is not told of a connection.
        if (binder == null) return // no service behind the binding
        this.binder = binder
        val service = ISagerNetService.Stub.asInterface(binder)!!
        this.service = service
        try {
            // A failure to link or to register is only printed; onServiceConnected is still
            // delivered.
            if (listenForDeath) binder.linkToDeath(this, 0)
            service.registerCallback(serviceCallback)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        callback?.onServiceConnected(service)
    }

    /**
     * Called when the service's process goes away; the unregister attempt goes to that service,
     * and a RemoteException from it is swallowed.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        unregisterCallback()
        callback?.onServiceDisconnected()
        service = null
        binder = null
    }

    /**
     * Arrives on a binder thread. binder is kept so that disconnect can still unlink.
     */
    override fun binderDied() {
        service = null
        runOnMainDispatcher { callback?.onBinderDied() }
    }

    private fun unregisterCallback() {
        try {
            service?.unregisterCallback(serviceCallback)
        } catch (ignored: RemoteException) {
        }
    }

    fun connect(context: Context, callback: Callback) {
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        // BIND_AUTO_CREATE creates the service when needed, but binding does not call
        // onStartCommand, so the tunnel is not started and the reported state stays Stopped.
        val intent = Intent(context, ProxyService::class.java).setAction(Action.SERVICE)
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        unregisterCallback()
        // unbindService throws IllegalArgumentException when this connection is not bound; that is
        // ignored here.
        if (connectionActive) try {
            context.unbindService(this)
        } catch (ignored: IllegalArgumentException) {
        }
        connectionActive = false
        // unlinkToDeath throws NoSuchElementException when this recipient was never linked; that
        // is ignored here.
        if (listenForDeath) try {
            binder?.unlinkToDeath(this, 0)
        } catch (ignored: NoSuchElementException) {
        }
        binder = null
        service = null
        callback = null
    }
}
