/*
 * Opens the wallet and auto-renew pages inside MainActivity, as the My tab's rows would, against
 * an xboard panel whose data each test may edit before it starts. start builds everything in a
 * fixed order: the edited data file, the system property, the panel, the resolver list and origin,
 * the panel login, and finally the activity, which is built only after the origin and session are
 * stored. Waits go through idleUntil, which can also advance the looper clock for work posted with
 * a delay.
 */
package com.ixdato.client.ui.wallet

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bestssr.client.R
import com.ixdato.client.panel.IpcPanelResolver
import com.ixdato.client.panel.IpcPluginState
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.autorenew.IpcAutoRenewFragment
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.forgetCapabilities
import io.nekohasekai.sagernet.ui.installBrowser
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import io.nekohasekai.sagernet.bg.TunnelHost
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import xboard.XboardPanel

/** The wallet and auto-renew pages against the panel stand-in, opened as the My tab's rows do. */
@RunWith(RobolectricTestRunner::class)
class WalletPagesTest {

    private lateinit var panel: XboardPanel
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read from the controller each time, so it is the controller's activity even across the
     * pause, stop and restart in the last test.
     */
    private val activity get() = controller.get()

    /** Starts the stand-in (its data edited by [edit]), signs alice in and opens the app. */
    private fun start(edit: (JSONObject) -> Unit = {}) {
        // Reads the shared panel data, lets [edit] change it, and writes the result to a separate
        // file under target, so the shared file is never modified.
        val data = JSONObject(File("stubs/xboard/panel-data.json").readText()).also(edit)
        val file = File("target/wallet-panel-data.json").apply { writeText(data.toString()) }
        // Set before the panel starts, so it is in place when the panel reads its data.
        System.setProperty("xboard.data", file.path)
        panel = XboardPanel.start(0)
        forgetCapabilities() // each test's stand-in serves its own config
        // The panel's origin is accepted as the only list entry, stamped with the current time,
        // and then persisted as the current origin.
        IpcPanelResolver.acceptList(1, listOf(panel.origin()), System.currentTimeMillis())
        IpcPanelResolver.persistOrigin(panel.origin())
        // Signs in through the API, so the pages open with a session already stored.
        IpcStore.INSTANCE.authData = XboardApi.login("alice@example.com", "alice-pass-1").getString("auth_data")
        TunnelHost() // the activity binds the tunnel service
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stop() {
        // Cleared so that the edited data file does not carry over into other tests.
        System.clearProperty("xboard.data")
        // start may fail before the panel is assigned, so only a panel that was started is
        // stopped.
        if (::panel.isInitialized) panel.stop()
    }

    /** Runs the main looper (moving its clock by [step]) until [cond] holds. */
    private fun idleUntil(what: String, step: Duration = Duration.ZERO, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Duration.ZERO runs only what is already due; a larger step also fires work posted
            // that far ahead.
            shadowOf(getMainLooper()).idleFor(step)
            if (cond()) return
            // On timeout the message lists every text on screen, showing what the page did
            // display.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; shown: ${texts(activity.window.decorView)}" }
            Thread.sleep(20)
        }
    }

    private fun open(page: Fragment): View {
        // Shows the page as the tab's rows would, and idles once so its view exists before
        // requireView.
        activity.displayFragment(page)
        shadowOf(getMainLooper()).idle()
        return page.requireView()
    }

    /**
     * Collects texts depth-first. EditText and Button are TextViews, so their contents are
     * included too.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Exact match against every text in the window, wherever the tip was attached.
     */
    private fun tipShown(text: String) = text in texts(activity.window.decorView)

    private fun <T : View> View.find(id: Int): T = findViewById(id)

    private fun openWallet(): View {
        val view = open(WalletFragment())
        // The wallet is ready once the panel's payment methods are listed.
        idleUntil("methods") { view.find<ViewGroup>(R.id.ipc_wallet_methods).childCount > 0 }
        return view
    }

    private fun submit(view: View, amount: String) {
        view.find<EditText>(R.id.ipc_wallet_amount).setText(amount)
        view.find<View>(R.id.ipc_wallet_submit).performClick()
    }

    @Test
    fun walletShowsBalanceAndRechargeCard() {
        start()
        val view = openWallet()
        // ¥30.00 is this account's balance in the panel data.
        idleUntil("balance") { view.find<TextView>(R.id.ipc_wallet_balance).text == "¥30.00" }
        assertEquals(View.VISIBLE, view.find<View>(R.id.ipc_wallet_recharge_card).visibility)
        idleUntil("empty history") { view.find<View>(R.id.ipc_wallet_records_empty).visibility == View.VISIBLE }
    }

    @Test
    fun amountBelowMinimumIsRefusedWithoutAnOrder() {
        start()
        val view = openWallet()
        submit(view, "0.50")
        // 0.50 is below the ¥1 minimum named in the tip. The refusal is checked at once, and the
        // panel holds no recharge order.
        assertTrue(tipShown("Amount must be between ¥1 and ¥5000"))
        assertEquals(0, XboardApi.rechargeOrders().length())
    }

    @Test
    fun rechargeOpensPaymentAndCreditArrives() {
        start()
        installBrowser()
        val view = openWallet()
        submit(view, "50")
        var launched: Intent? = null
        // Keeps the first started activity. Its data must be the panel's pay URL for the order the
        // watcher now tracks.
        idleUntil("payment page") { shadowOf(activity).nextStartedActivity?.also { launched = it } != null }
        val tradeNo = RechargeWatcher.freshPending()!!.tradeNo
        assertEquals("${panel.origin()}/pay/$tradeNo", launched!!.dataString)

        panel.creditRecharge(tradeNo)
        // Steps of one second of looper time let the watcher notice the credit. Here a ¥50
        // recharge is credited as ¥55.00.
        idleUntil("paid tip", Duration.ofSeconds(1)) { tipShown("¥55.00 added to your balance") }
        // The ¥30.00 starting balance plus ¥55.00 gives the new ¥85.00.
        idleUntil("new balance") { view.find<TextView>(R.id.ipc_wallet_balance).text == "¥85.00" }
        idleUntil("credited row") { "Credited" in texts(view.find<RecyclerView>(R.id.ipc_wallet_records)) }
        // Once the recharge is credited, the pending slot is empty.
        assertNull(IpcPluginState.INSTANCE.pendingRecharge)
    }

    @Test
    fun pendingRechargeIsCancelledFromItsRow() {
        start()
        // An order of 1000 is created through the API and then tracked, as a submit from the
        // wallet would do; the last test shows such an order credited as ¥10.00.
        val tradeNo = XboardApi.rechargeCreate(1000, 1).getString("trade_no")
        RechargeWatcher.trackPending(tradeNo)
        val list = openWallet().find<RecyclerView>(R.id.ipc_wallet_records)
        idleUntil("pending row") { list.childCount == 1 }
        list.getChildAt(0).find<View>(R.id.ipc_recharge_cancel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("cancelled row") { "Cancelled" in texts(list) }
        // Status 2 is what the panel reports for the cancelled recharge, and the pending slot is
        // released.
        assertEquals(2, XboardApi.rechargeDetail(tradeNo).getInt("status"))
        assertNull(IpcPluginState.INSTANCE.pendingRecharge)
    }

    @Test
    fun capabilitiesOffHideTheCardAndTheAutoRenewRow() {
        // Both capabilities are switched off in the panel config before the panel starts.
        start { it.getJSONObject("config").put("recharge_enabled", 0).put("auto_renew_enabled", 0) }
        val view = open(WalletFragment())
        idleUntil("card hidden") { view.find<View>(R.id.ipc_wallet_recharge_card).visibility == View.GONE }
        // Unlike with an unreachable panel, the card hides without the degraded hint.
        assertEquals(View.GONE, view.find<View>(R.id.ipc_wallet_degraded_hint).visibility)
        activity.selectTab(R.id.nav_ipc_my)
        idleUntil("row hidden") { activity.findViewById<View>(R.id.ipc_my2_row_autorenew).visibility == View.GONE }
    }

    @Test
    fun autoRenewSwitchesLoadAndSave() {
        start()
        val view = open(IpcAutoRenewFragment())
        val renew = view.find<SwitchCompat>(R.id.ipc_ar_switch_renew)
        val reset = view.find<SwitchCompat>(R.id.ipc_ar_switch_reset)
        // The switches stay disabled until the panel's settings load; they then show renew on and
        // reset off.
        idleUntil("settings") { renew.isEnabled }
        assertTrue(renew.isChecked)
        assertFalse(reset.isChecked)
        reset.performClick()
        // The switch is disabled while saving and comes back enabled once the panel holds the new
        // value.
        idleUntil("saved") { reset.isEnabled }
        assertTrue(XboardApi.autoRenewSettings().getBoolean("auto_reset"))
        assertTrue(reset.isChecked)
    }

    @Test
    fun autoRenewRecordsPageThroughAndSkipUnfinished() {
        // Replaces the first user's records with 25 auto_renew rows, one per day back. Only the
        // newest row, i = 0 with status 1, is unfinished.
        start { data ->
            val rows = JSONArray()
            for (i in 0 until 25) rows.put(JSONObject().put("kind", "auto_renew").put("status", if (i == 0) 1 else 3)
                .put("amount_fen", 1500).put("days_ago", i))
            data.getJSONArray("users").getJSONObject(0).put("auto_renew_records", rows)
        }
        val view = open(IpcAutoRenewFragment())
        val box = view.find<ViewGroup>(R.id.ipc_ar_records)
        val more = view.find<View>(R.id.ipc_ar_records_more)
        idleUntil("first page") { box.childCount > 0 }
        // The first page shows 19 rows and the full list 24: all 24 finished rows, with the
        // unfinished one never shown. The more button then hides.
        assertEquals(19, box.childCount)
        more.performClick()
        idleUntil("second page") { box.childCount == 24 }
        assertEquals(View.GONE, more.visibility)
    }

    @Test
    fun failureRowOpensTheWallet() {
        start()
        val view = open(IpcAutoRenewFragment())
        val failures = view.find<ViewGroup>(R.id.ipc_ar_failures)
        // The panel data holds one failure, shown as one row with a recharge button.
        idleUntil("failure row") { failures.childCount == 1 }
        failures.getChildAt(0).find<View>(R.id.ipc_ar_fail_recharge).performClick()
        shadowOf(getMainLooper()).idle()
        // The button replaces the current page with the wallet.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) is WalletFragment)
    }

    @Test
    fun creditSeenOnReturnWhileTheWalletIsClosed() {
        start()
        val tradeNo = XboardApi.rechargeCreate(1000, 1).getString("trade_no")
        RechargeWatcher.trackPending(tradeNo)
        openWallet()
        // The wallet is closed and the activity stopped before the credit arrives, so only the
        // return can notice it.
        activity.onBackPressed()
        controller.pause().stop()
        panel.creditRecharge(tradeNo)
        // Restarting and resuming must check the tracked recharge, clear the slot and show ¥10.00
        // for the order of 1000.
        controller.restart().resume()
        idleUntil("slot cleared") { IpcPluginState.INSTANCE.pendingRecharge == null }
        idleUntil("paid tip") { tipShown("¥10.00 added to your balance") }
    }
}
