/*
 * Walks the store and checkout flow of MainActivity under Robolectric against an xboard panel
 * started for each test. It covers guest plans, the purchase page's periods and coupons, paying
 * through a link or a copied payload, the pending-order block and the orders page. Most tests sign
 * in by calling XboardApi directly and storing the token in IpcStore before the activity is built,
 * so the UI opens already logged in. Every panel result arrives asynchronously, so checks go
 * through until, which advances the main looper in small steps until a condition holds or 15 s
 * pass.
 */
package com.ixdato.client.ui.store

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bestssr.client.R
import com.ixdato.client.panel.IpcPanelResolver
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.MyFragment
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.installBrowser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import io.nekohasekai.sagernet.bg.TunnelHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import xboard.XboardPanel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StoreFlowTest {

    private lateinit var panel: XboardPanel
    private lateinit var activity: MainActivity

    @Before
    fun startPanel() {
        panel = XboardPanel.start(0)
        IpcPanelResolver.persistOrigin(panel.origin())
        // MainActivity binds the tunnel service on start.
        TunnelHost() // the activity binds the tunnel service
    }

    @After
    fun stopPanel() {
        // The session is cleared after each test, so the next test starts as a guest unless it
        // calls login.
        IpcStore.INSTANCE.clear()
        panel.stop()
    }

    /**
     * The defaults are the account the purchase tests use. The auth_data from the panel's login
     * response is stored unchanged.
     */
    private fun login(email: String = "bob@example.com", password: String = "bob-pass-1") {
        IpcStore.INSTANCE.authData = XboardApi.login(email, password).getString("auth_data")
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // idleFor moves the looper clock on by 10 ms, so delayed posts fire as well as ready
            // ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            // check throws an IllegalStateException that names [what], which shows which wait ran
            // out.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /**
     * Throws if no page is shown. find searches only inside that page, so dialog contents need
     * dialogWith.
     */
    private fun page(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)!!
    private fun <T : View> find(id: Int): T = page().requireView().findViewById(id)
    private fun text(id: Int) = find<TextView>(id).text.toString()

    /**
     * Depth-first walk of a view tree, with the root yielded before its children.
     */
    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /**
     * Matches any TextView in the window whose text is exactly [text], so a tip is found wherever
     * it was attached.
     */
    private fun tipShown(text: String) = views(activity.window.decorView).any { it is TextView && it.text.toString() == text }

    private fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /**
     * Only the latest dialog is considered, and only while it is showing; [text] may be part of a
     * longer text.
     */
    private fun dialogWith(text: String): AlertDialog? =
        dialog()?.takeIf { d -> d.isShowing && views(d.window!!.decorView).any { it is TextView && it.text.toString().contains(text) } }

    private fun openStore() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.selectTab(R.id.nav_ipc_store)
        // The store is ready once its list holds the two plans this panel returns.
        until("plans listed") { page() is StoreFragment && find<RecyclerView>(R.id.ipc_store_list).adapter!!.itemCount == 2 }
    }

    private fun openPurchase(): PurchaseFragment {
        openStore()
        find<RecyclerView>(R.id.ipc_store_list).getChildAt(0).performClick()
        // The purchase page is ready once both payment methods are listed.
        until("purchase page") { page() is PurchaseFragment && find<LinearLayout>(R.id.ipc_purchase_methods).childCount == 2 }
        return page() as PurchaseFragment
    }

    /**
     * 0 is the form, 1 the paying state after submit and 2 the success state, as the tests below
     * wait for them.
     */
    private fun phase() = find<ViewFlipper>(R.id.ipc_purchase_flipper).displayedChild

    /**
     * Trade number of the first order the panel lists for the signed-in user.
     */
    private fun pendingOrder(): String = XboardApi.orders().getJSONObject(0).getString("trade_no")

    @Test
    fun guestSeesGuestPlansAndTappingOneAsksToLogIn() {
        openStore()
        assertEquals(View.VISIBLE, find<View>(R.id.ipc_store_guest_banner).visibility)
        assertEquals(View.GONE, find<View>(R.id.ipc_store_orders_entry).visibility)
        // Taps the buy button of the first plan, not the row itself, while no one is logged in.
        find<RecyclerView>(R.id.ipc_store_list).getChildAt(0).findViewById<View>(R.id.ipc_plan_buy).performClick()
        until("login dialog") { dialogWith(activity.getString(R.string.ipc_login_required_msg)) != null }
        assertTrue(page() is StoreFragment)
        // The positive button leads to the My tab and also selects it in the bottom navigation.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("my tab") { page() is MyFragment }
        assertEquals(R.id.nav_ipc_my, activity.binding.bottomNav.selectedItemId)
    }

    @Test
    fun planOpensPurchaseWithItsSellablePeriods() {
        login()
        openPurchase()
        val pills = find<LinearLayout>(R.id.ipc_purchase_periods)
        // Each period pill is tagged with the panel's price field name, in this order; the total
        // shown is the first period's price.
        assertEquals(listOf("month_price", "quarter_price", "year_price"), (0 until pills.childCount).map { pills.getChildAt(it).tag })
        assertEquals("Basic", text(R.id.ipc_purchase_plan_name))
        assertEquals("¥15.00", text(R.id.ipc_purchase_total))
    }

    @Test
    fun couponValidLowersTotalInvalidShowsPanelMessageEmptyRemovesIt() {
        login()
        openPurchase()
        val input = find<EditText>(R.id.ipc_purchase_coupon)
        input.setText("SAVE10")
        find<View>(R.id.ipc_purchase_coupon_apply).performClick()
        // The first period costs ¥15.00, and SAVE10 takes ¥1.50 off it, leaving ¥13.50.
        until("coupon applied") { text(R.id.ipc_purchase_total) == "¥13.50" }
        assertEquals("-¥1.50", text(R.id.ipc_purchase_price_coupon))

        // SAVE10 is bound to the monthly period: switching drops it.
        find<LinearLayout>(R.id.ipc_purchase_periods).getChildAt(1).performClick()
        // The total falls back to the second period's full price, ¥40.00.
        until("coupon removed") { text(R.id.ipc_purchase_total) == "¥40.00" }

        input.setText("NOPE")
        find<View>(R.id.ipc_purchase_coupon_apply).performClick()
        // The panel's rejection text is shown as it arrives.
        until("panel message") { tipShown("Invalid coupon") }

        input.setText("MINUS5")
        find<View>(R.id.ipc_purchase_coupon_apply).performClick()
        // MINUS5 takes a fixed ¥5.00 off ¥40.00, giving ¥35.00.
        until("fixed coupon") { text(R.id.ipc_purchase_total) == "¥35.00" }
        input.setText("  ")
        find<View>(R.id.ipc_purchase_coupon_apply).performClick()
        // A blank code removes the coupon at once, with no wait: the total is back at ¥40.00 and
        // the coupon state is hidden.
        assertEquals("¥40.00", text(R.id.ipc_purchase_total))
        assertEquals(View.GONE, find<View>(R.id.ipc_purchase_coupon_state).visibility)
    }

    @Test
    fun buyOpensThePaymentUrlAndShowsSuccessOnceThePanelHasThePayment() {
        login()
        val app = RuntimeEnvironment.getApplication()
        // Called before the purchase page opens, so the payment link has something to open.
        installBrowser()
        openPurchase()
        find<View>(R.id.ipc_purchase_submit).performClick()
        until("paying phase") { phase() == 1 }
        // The submit creates the order, and its trade number is then read back from the panel.
        val tradeNo = pendingOrder()
        assertEquals(activity.getString(R.string.ipc_order_no, tradeNo), text(R.id.ipc_purchase_order_no))
        // The payment link may be started from the activity or from the application context, so
        // both are checked.
        until("payment page opened") {
            (shadowOf(activity).peekNextStartedActivity() ?: shadowOf(app).peekNextStartedActivity())
                ?.dataString == panel.origin() + "/pay/" + tradeNo
        }

        // Marking the order paid on the panel is what moves the page to phase 2.
        panel.payOrder(tradeNo)
        until("success page") { phase() == 2 && text(R.id.ipc_purchase_success_expire).isNotEmpty() }
        assertEquals(activity.getString(R.string.ipc_pay_success_plan, "Basic"), text(R.id.ipc_purchase_success_plan))
        // A group of type 1 must appear in the database after the success.
        until("subscription group") { SagerDatabase.groupDao.allGroups().any { it.type == 1 } }
    }

    @Test
    fun payloadCheckoutShowsThePayloadWithCopy() {
        login()
        openPurchase()
        // Selects the second payment method, which answers with a payload dialog instead of
        // opening a link.
        find<LinearLayout>(R.id.ipc_purchase_methods).getChildAt(1).performClick()
        find<View>(R.id.ipc_purchase_submit).performClick()
        until("payload dialog") { dialogWith("payto:") != null }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val clip = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        until("copied") { clip.primaryClip != null }
        // The clipboard holds the payload built from the new order's trade number.
        assertEquals("payto:${pendingOrder()}?amount=1600", clip.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun pendingOrderBlocksANewOneUntilCancelAndRetry() {
        login()
        // An unpaid order made directly through the API blocks the order the page tries to create.
        val first = XboardApi.orderSave(2, "onetime_price", null)
        openPurchase()
        find<View>(R.id.ipc_purchase_submit).performClick()
        until("self-heal dialog") { dialogWith(activity.getString(R.string.ipc_pending_block_msg)) != null }
        // Confirming the dialog cancels the blocking order and retries, which lands in the paying
        // phase with a new order.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("paying phase") { phase() == 1 }
        // 2 is the status the orders test below waits for after cancelling. The pending order is
        // now a different one.
        assertEquals(2, XboardApi.orderCheck(first))
        assertTrue(pendingOrder() != first)
    }

    @Test
    fun ordersPageListsOrdersWithDetailPayAndCancel() {
        login()
        val trade = XboardApi.orderSave(1, "month_price", null)
        openStore()
        find<View>(R.id.ipc_store_orders_entry).performClick()
        // The list holds exactly the order made above, and its row shows the pending status.
        until("orders listed") { page() is OrdersFragment && find<RecyclerView>(R.id.ipc_orders_list).childCount == 1 }
        val row = find<RecyclerView>(R.id.ipc_orders_list).getChildAt(0)
        assertEquals(activity.getString(R.string.ipc_order_status_pending), row.findViewById<TextView>(R.id.ipc_order_status).text.toString())

        row.performClick()
        // Tapping the row opens a detail dialog that contains the trade number.
        until("detail") { dialogWith(trade) != null }
        dialog()!!.dismiss()

        row.findViewById<View>(R.id.ipc_order_pay_btn).performClick()
        // The pay button opens a method picker that lists USDT.
        until("method picker") { dialogWith("USDT") != null }
        dialog()!!.dismiss()

        row.findViewById<View>(R.id.ipc_order_cancel).performClick()
        until("cancel confirm") { dialogWith(activity.getString(R.string.ipc_order_cancel_confirm)) != null }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("cancelled") { XboardApi.orderCheck(trade) == 2 }
    }
}
