/*
 * The pending-recharge slot in IpcPluginState is the only state shared with the wallet page.
 * trackPending fills it, freshPending reads it and drops it once it is too old, and checkOnce asks
 * the panel for the order and clears the slot once the order is settled. ensureForegroundHook has
 * to be called before any check runs. After that, every activity start triggers one check, unless
 * setWalletVisible(true) has handed polling to the wallet.
 */
package com.ixdato.client.ui.wallet

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.bestssr.client.R
import com.ixdato.client.panel.IpcMoney
import com.ixdato.client.panel.IpcPluginState
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.util.IpcTip
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/**
 * Watches a launched recharge until it is credited. The trade number lives in IpcPluginState's
 * pending-recharge slot; the wallet polls it while shown, and this hook checks it once each time
 * an activity starts (the app comes back to the foreground) while the wallet is not shown.
 */
object RechargeWatcher {

    /** A pending recharge older than this is dropped: the panel closes unpaid ones by then. */
    private const val FRESH_MS = 2 * 60 * 60 * 1000L

    @Volatile
    private var walletVisible = false
    /**
     * The Application the callbacks were registered on, so repeated calls register only once per
     * Application.
     */
    private var hookedOn: Application? = null

    fun setWalletVisible(visible: Boolean) {
        walletVisible = visible
    }

    /**
     * There is one slot: a new launch replaces any earlier trade number, and its age is counted
     * from now.
     */
    fun trackPending(tradeNo: String) {
        IpcPluginState.INSTANCE.pendingRecharge =
            IpcPluginState.PendingRecharge(tradeNo, System.currentTimeMillis())
    }

    /** The pending recharge, or null when there is none or it is stale (a stale one is cleared). */
    fun freshPending(): IpcPluginState.PendingRecharge? {
        val pending = IpcPluginState.INSTANCE.pendingRecharge ?: return null
        // FRESH_MS is 7,200,000 ms. A recharge tracked 1 hour ago is returned, and one tracked 3
        // hours ago is cleared. A timestamp in the future gives a negative age, so it is cleared
        // too.
        if (System.currentTimeMillis() - pending.ts in 0..FRESH_MS) return pending
        IpcPluginState.INSTANCE.clearPendingRecharge()
        return null
    }

    fun ensureForegroundHook() {
        // Compares by identity, so a different Application instance gets a registration of its
        // own.
        if (hookedOn === app) return
        hookedOn = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Coming back from the payment app starts the activity again.
            override fun onActivityStarted(activity: Activity) {
                // While the wallet is shown, its own poll handles the slot and this check is
                // skipped.
                if (!walletVisible) checkOnce(activity)
            }

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun checkOnce(activity: Activity) {
        // When nothing fresh is pending, no network call is made.
        val pending = freshPending() ?: return
        runOnDefaultDispatcher {
            // A failed query is only logged; the slot stays, so the next activity start tries
            // again.
            val detail = try {
                XboardApi.rechargeDetail(pending.tradeNo)
            } catch (e: Exception) {
                Logs.w(e)
                return@runOnDefaultDispatcher
            }
            // Status 0 or an unknown value leaves the slot in place for a later check.
            when (detail.optInt("status", -1)) {
                // Only the call that clears the slot shows the tip, so the wallet's own poll and
                // this check never both show it.
                1 -> if (IpcPluginState.INSTANCE.clearPendingRecharge()) {
                    // The tip shows the paid amount plus its displayed bonus; for example, 10000 +
                    // 1000 fen gives 11000 fen, which IpcMoney.yuan formats.
                    val amount = detail.optLong("amount") + RechargeUi.displayBonusFen(detail)
                    onMainDispatcher {
                        IpcTip.INSTANCE.show(
                            activity,
                            activity.getString(R.string.ipc_wallet_paid_toast, IpcMoney.yuan(amount)),
                        )
                    }
                }
                // A cancelled or closed order is dropped without a tip.
                2, 3 -> IpcPluginState.INSTANCE.clearPendingRecharge()
            }
        }
    }
}
