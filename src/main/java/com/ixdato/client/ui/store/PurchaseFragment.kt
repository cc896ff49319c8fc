/*
 * Runs a plan purchase from one fragment whose mutable fields are the shared state: the selected
 * period, coupon, balance and payment method all feed recompute, which derives the preview totals
 * and whether submit is enabled. Network calls run on Dispatchers.IO inside the view lifecycle
 * scope, and their success paths check isAdded before touching views. Submitting creates an order,
 * switches phase to paying, starts a status poll and hands the trade number to PayFlow. PayFlow's
 * listener and the poll both lead to onPaid or backToConfirm. The phase integer also selects the
 * ViewFlipper child, and onResume and onPause start and stop the poll.
 */
package com.ixdato.client.ui.store

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.bestssr.client.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.util.IpcTapGuard
import com.ixdato.client.ui.util.IpcTip
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ui.ToolbarFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * In-app purchase: pick a price period and optionally a coupon, create the
 * trade order, choose a payment method and pay.
 *
 * One screen cycles through three phases via a [ViewFlipper]:
 *  - confirm: period pills, optional coupon (preview discount), payment
 *    methods, totals, submit;
 *  - paying: order created, manual "I paid" check, pay again or cancel the order;
 *  - success: activation confirmation with the new expiry.
 *
 * Phase, trade no and selections are kept in the saved instance state so they
 * survive rotation and process death.
 */
class PurchaseFragment : ToolbarFragment(R.layout.ipc_fragment_purchase) {

    /**
     * The displayed child index equals phase, so the flipper's three children must stay in
     * confirm, paying, success order.
     */
    private var flipper: ViewFlipper? = null

    // ---- confirm phase ----
    private var periodsBox: LinearLayout? = null
    private var couponInput: EditText? = null
    private var couponState: TextView? = null
    private var pricePlan: TextView? = null
    private var rowCoupon: View? = null
    private var priceCoupon: TextView? = null
    private var rowBalance: View? = null
    private var priceBalance: TextView? = null
    private var balanceNote: View? = null
    private var totalText: TextView? = null
    private var paySection: View? = null
    private var methodsBox: LinearLayout? = null
    private var methodEmpty: TextView? = null
    private var submit: MaterialButton? = null

    // ---- paying phase ----
    private var payOrderNo: TextView? = null
    private var payAmount: TextView? = null

    // ---- success phase ----
    private var successPlan: TextView? = null
    private var successExpire: TextView? = null
    /**
     * The success texts are held in fields as well as in views, so onSaveInstanceState can store
     * them and bindSuccessTexts can redraw them after recreation; null means the default text.
     */
    private var successPlanText: String? = null
    private var successExpireText: String? = null

    internal var plan: JSONObject = JSONObject()
    /**
     * Pairs of period key and price from StoreUi.activePeriods; the key becomes the pill tag and
     * the price is what subtotal returns for the selected key.
     */
    private var periodPrices: List<Pair<String, Long>> = emptyList()
    /**
     * Null only when the plan has no active periods, which keeps subtotal at 0 and submit
     * disabled.
     */
    private var selectedPeriod: String? = null
    /**
     * Saved as -1 when null, and the restore maps any negative id back to null.
     */
    private var selectedMethodId: Long? = null

    /**
     * Its type and value drive discountFor. couponCode is assigned only next to a validated
     * coupon, and only the code is saved, so a restored screen revalidates the coupon through
     * restoreCoupon.
     */
    internal var coupon: JSONObject? = null
    internal var couponCode: String? = null

    /**
     * Clamped to at least 0 when fetched; it stays 0 when the user is not logged in or the fetch
     * fails, so no balance row appears.
     */
    private var balance: Long = 0L
    private var previewTotal = 0L

    /**
     * Also used directly as the flipper child index by applyPhase.
     */
    private var phase = PHASE_CONFIRM
    /**
     * Non-null for the whole paying phase; a restored paying phase without it falls back to
     * confirm.
     */
    private var tradeNo: String? = null
    /**
     * -1 means unknown and leaves the amount line blank; only an exact 0 makes the zero-amount
     * argument passed to PayFlow.start true.
     */
    private var amountDue = -1L
    /**
     * True while an order is being created, so repeated submits return early and recompute keeps
     * the button disabled.
     */
    private var busy = false
    /**
     * Stops overlapping method loads; it is cleared in a finally block, so the early returns
     * inside the load still reset it.
     */
    private var methodsLoading = false
    private var pollJob: Job? = null

    // Debounce repeated taps on the paying-phase buttons.
    private val payAgainGuard = IpcTapGuard()
    private val paidManualGuard = IpcTapGuard()

    /**
     * PayFlow reports through these callbacks. A failure only clears busy and re-enables submit;
     * phase and polling stay as they are.
     */
    private val payListener = object : PayFlow.Listener {
        override fun onAuthInvalid() = onSessionExpired()
        override fun onLaunched() = refreshAmountFromDetail()
        override fun onPaidImmediately() = onPaid()
        override fun onFailed(message: String) {
            busy = false
            submit?.isEnabled = true
            snackbar(getString(R.string.ipc_pay_failed, message))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.ipc_purchase_title)
        // A missing argument parses as "{}" and malformed JSON becomes an empty object, so the
        // later opt reads return defaults instead of throwing.
        plan = runCatching { JSONObject(arguments?.getString(ARG_PLAN) ?: "{}") }
            .getOrElse { JSONObject() }

        flipper = view.findViewById(R.id.ipc_purchase_flipper)

        periodsBox = view.findViewById(R.id.ipc_purchase_periods)
        couponInput = view.findViewById(R.id.ipc_purchase_coupon)
        couponState = view.findViewById(R.id.ipc_purchase_coupon_state)
        pricePlan = view.findViewById(R.id.ipc_purchase_price_plan)
        rowCoupon = view.findViewById(R.id.ipc_purchase_row_coupon)
        priceCoupon = view.findViewById(R.id.ipc_purchase_price_coupon)
        rowBalance = view.findViewById(R.id.ipc_purchase_row_balance)
        priceBalance = view.findViewById(R.id.ipc_purchase_price_balance)
        balanceNote = view.findViewById(R.id.ipc_purchase_balance_note)
        totalText = view.findViewById(R.id.ipc_purchase_total)
        paySection = view.findViewById(R.id.ipc_purchase_pay_section)
        methodsBox = view.findViewById(R.id.ipc_purchase_methods)
        methodEmpty = view.findViewById(R.id.ipc_purchase_method_empty)
        methodEmpty?.setOnClickListener(PurchaseFragmentClickListener(this, 0))
        submit = view.findViewById(R.id.ipc_purchase_submit)

        payOrderNo = view.findViewById(R.id.ipc_purchase_order_no)
        payAmount = view.findViewById(R.id.ipc_purchase_amount)
        successPlan = view.findViewById(R.id.ipc_purchase_success_plan)
        successExpire = view.findViewById(R.id.ipc_purchase_success_expire)

        view.findViewById<TextView>(R.id.ipc_purchase_plan_name).text = plan.optString("name")
        view.findViewById<TextView>(R.id.ipc_purchase_plan_meta).text = planMeta()
        bindPlanContent(view, plan.optString("content"))

        periodPrices = StoreUi.activePeriods(plan)
        // The saved period wins; otherwise month_price if the plan offers it, else the first
        // active period, else null. For periods [quarter, month_price] with no saved state,
        // month_price is chosen.
        selectedPeriod = savedInstanceState?.getString(STATE_PERIOD)
            ?: (periodPrices.firstOrNull { it.first == "month_price" } ?: periodPrices.firstOrNull())?.first
        buildPeriodPills()

        view.findViewById<View>(R.id.ipc_purchase_coupon_apply).setOnClickListener(PurchaseFragmentClickListener(this, 1))
        submit?.setOnClickListener(PurchaseFragmentClickListener(this, 2))
        view.findViewById<View>(R.id.ipc_purchase_paid_manual).setOnClickListener(PurchaseFragmentClickListener(this, 3))
        view.findViewById<View>(R.id.ipc_purchase_pay_again).setOnClickListener(PurchaseFragmentClickListener(this, 4))
        view.findViewById<View>(R.id.ipc_purchase_cancel_order).setOnClickListener(PurchaseFragmentClickListener(this, 5))
        view.findViewById<View>(R.id.ipc_purchase_done).setOnClickListener(PurchaseFragmentClickListener(this, 6))

        // Restoring must come before applyPhase so the flipper and title show the saved phase
        // rather than confirm.
        if (savedInstanceState != null) {
            phase = savedInstanceState.getInt(STATE_PHASE, PHASE_CONFIRM)
            tradeNo = savedInstanceState.getString(STATE_TRADE_NO)
            amountDue = savedInstanceState.getLong(STATE_AMOUNT, -1L)
            val m = savedInstanceState.getLong(STATE_METHOD, -1L)
            selectedMethodId = m.takeIf { it >= 0L }
            successPlanText = savedInstanceState.getString(STATE_SUCCESS_PLAN)
            successExpireText = savedInstanceState.getString(STATE_SUCCESS_EXPIRE)
            if (phase == PHASE_PAYING && tradeNo == null) phase = PHASE_CONFIRM
        }
        applyPhase()
        if (phase == PHASE_SUCCESS) bindSuccessTexts()
        updatePayingTexts()

        // The first recompute uses zero balance and no method; fetchBalance, loadPaymentMethods
        // and restoreCoupon each call recompute again when their results arrive.
        recompute()
        fetchBalance()
        loadPaymentMethods()
        // restoreCoupon does nothing unless the restored phase is confirm.
        savedInstanceState?.getString(STATE_COUPON_CODE)?.takeIf { it.isNotBlank() }?.let { restoreCoupon(it) }
    }

    internal fun reloadMethodsClick(v: View?) = loadPaymentMethods()
    internal fun applyCouponClick(v: View?) = applyCoupon()
    internal fun submitClick(v: View?) = submitOrder()
    internal fun paidManualClick(v: View?) {
        // Drops taps the guard rejects, so repeated presses do not stack status reads.
        if (!paidManualGuard.tryAcquire()) return
        checkOnce(false)
    }
    internal fun payAgainClick(v: View?) {
        if (!payAgainGuard.tryAcquire()) return
        // Reuses the existing order and the method chosen before; nothing happens when there is no
        // trade number.
        tradeNo?.let { PayFlow(this).start(it, amountDue == 0L, payListener, selectedMethodId) }
    }
    internal fun cancelOrderClick(v: View?) = confirmCancel()
    internal fun doneClick(v: View?) {
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Blank content hides both views, HTML-like content goes into the single TextView, and
     * anything else is rendered as rows by StoreUi.renderPlanRows; exactly one of the two views is
     * visible for non-blank content.
     */
    private fun bindPlanContent(view: View, raw: String) {
        val textView = view.findViewById<TextView>(R.id.ipc_purchase_plan_content)
        val rows = view.findViewById<LinearLayout>(R.id.ipc_purchase_plan_content_rows)
        when {
            raw.isBlank() -> {
                textView.isVisible = false
                rows.isVisible = false
            }
            StoreUi.looksLikeHtml(raw) -> {
                textView.text = StoreUi.htmlOrPlain(raw)
                textView.isVisible = true
                rows.isVisible = false
            }
            else -> {
                StoreUi.renderPlanRows(rows, raw)
                rows.isVisible = true
                textView.isVisible = false
            }
        }
    }

    /**
     * transfer_enable is shown as its raw number (0 when absent); device_limit that is absent or
     * JSON null reads as unlimited, otherwise as a device count.
     */
    private fun planMeta(): String {
        val traffic = plan.optLong("transfer_enable").toString()
        val devices = if (plan.opt("device_limit") == null || plan.opt("device_limit") == JSONObject.NULL) {
            getString(R.string.ipc_unlimited)
        } else {
            getString(R.string.ipc_device_count, plan.optInt("device_limit"))
        }
        return getString(R.string.ipc_plan_meta, traffic, devices)
    }

    /**
     * Rebuilds every pill from periodPrices. With density 2.0, padH is 28 px and padV 16 px; the
     * pill tag holds the period key that syncPills and the click listener rely on.
     */
    private fun buildPeriodPills() {
        periodsBox?.removeAllViews()
        val dp = resources.displayMetrics.density
        val padH = (14 * dp).toInt()
        val padV = (8 * dp).toInt()
        for ((key, priceCents) in periodPrices) {
            val pill = TextView(requireContext())
            pill.tag = key
            pill.text = getString(
                R.string.ipc_period_price_pill,
                StoreUi.periodLabel(pill.context, key),
                StoreUi.yuan(priceCents),
            )
            pill.textSize = 13f
            pill.setTextColor(pill.context.getColorStateList(R.color.ipc_pill_text))
            pill.setBackgroundResource(R.drawable.ipc_bg_pill)
            pill.setPadding(padH, padV, padH, padV)
            pill.isSelected = key == selectedPeriod
            pill.setOnClickListener(PurchaseFragmentPlanClickListener(0, this, key))
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // The vertical padding value doubles as the gap between pills.
            lp.rightMargin = padV
            periodsBox?.addView(pill, lp)
        }
    }

    internal fun periodClick(key: String, v: View?) {
        // Tapping the selected pill again returns here, so no redundant recompute or coupon
        // recheck runs.
        if (selectedPeriod == key) return
        selectedPeriod = key
        syncPills()
        onPeriodChanged()
    }

    /**
     * Marks as selected only the pill whose tag equals the selected key; all others are
     * unselected.
     */
    private fun syncPills() {
        val box = periodsBox ?: return
        for (i in 0 until box.childCount) {
            val child = box.getChildAt(i)
            child.isSelected = child.tag == selectedPeriod
        }
    }

    // ---- math ----

    private fun subtotal(): Long =
        periodPrices.firstOrNull { it.first == selectedPeriod }?.second ?: 0L

    /**
     * Type 1 takes the rounded value as a fixed amount and type 2 a percentage of the subtotal;
     * other types give no discount. With subtotal 2500 and a type 2 value of 20, the result is
     * round(2500 * 20 / 100) = 500.
     */
    private fun discountFor(subtotal: Long): Long {
        val c = coupon ?: return 0L
        val raw = when (c.optInt("type")) {
            1 -> Math.round(c.optDouble("value", 0.0))                 // fixed amount
            2 -> Math.round(subtotal * c.optDouble("value", 0.0) / 100) // percentage
            else -> 0L
        }
        // Keeps the discount within the subtotal: a fixed value of 3000 on a subtotal of 2500
        // gives 2500 and a total of 0, never a negative one.
        return raw.coerceIn(0L, subtotal)
    }

    /** Preview of the order totals; also refreshes the submit button state. */
    private fun recompute() {
        // Example: subtotal 2500, discount 500, balance 800 gives afterCoupon 2000, deduct 800 and
        // total 1200. A balance of 3000 would deduct 2000 and give total 0.
        val sub = subtotal()
        val disc = discountFor(sub)
        val afterCoupon = sub - disc
        val deduct = balance.coerceAtMost(afterCoupon).coerceAtLeast(0L)
        val total = afterCoupon - deduct
        previewTotal = total

        pricePlan?.text = "¥" + StoreUi.yuan(sub)
        rowCoupon?.isVisible = disc > 0
        priceCoupon?.text = "-¥" + StoreUi.yuan(disc)
        rowBalance?.isVisible = deduct > 0
        priceBalance?.text = "-¥" + StoreUi.yuan(deduct)
        balanceNote?.isVisible = deduct > 0
        totalText?.text = "¥" + StoreUi.yuan(total)

        // A zero total hides the payment section, and submit then needs no method; otherwise a
        // period, not busy and a selected method are all required.
        paySection?.isVisible = total > 0
        submit?.isEnabled = selectedPeriod != null && !busy && (total == 0L || selectedMethodId != null)
    }

    /**
     * Totals update at once with the old coupon, then an active coupon is rechecked for the new
     * period and replaced by the server's result.
     */
    private fun onPeriodChanged() {
        recompute()
        val code = couponCode ?: return
        if (coupon == null) return
        val period = selectedPeriod ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val fresh = try {
                withContext(Dispatchers.IO) { periodCouponCheck(this@PurchaseFragment, code, period) }
            } catch (e: XboardApi.ApiException) {
                if (!isAdded) return@launch
                if (e.authInvalid) { onSessionExpired(); return@launch }
                // Server rejects this coupon for the new period: drop it visibly.
                clearCoupon()
                IpcTip.INSTANCE.show(activity, R.string.ipc_coupon_removed)
                recompute()
                return@launch
            } catch (e: Exception) {
                // Any other failure keeps the coupon validated for the previous period.
                Logs.w(e); return@launch
            }
            if (!isAdded) return@launch
            coupon = fresh
            recompute()
        }
    }

    private fun clearCoupon() {
        coupon = null
        couponCode = null
        couponState?.isVisible = false
    }

    /**
     * Empty input clears any applied coupon. On any check failure the coupon is also cleared, so a
     * failed apply never leaves the old coupon active.
     */
    private fun applyCoupon() {
        val code = couponInput!!.text.toString().trim()
        if (code.isEmpty()) {
            clearCoupon()
            recompute()
            return
        }
        // Without a selected period the tap is ignored and nothing is shown.
        val period = selectedPeriod ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val fresh = try {
                withContext(Dispatchers.IO) { applyCouponCheck(this@PurchaseFragment, code, period) }
            } catch (e: XboardApi.ApiException) {
                if (e.authInvalid) { onSessionExpired(); return@launch }
                clearCoupon()
                snackbar(e.displayText(requireContext()))
                recompute()
                return@launch
            } catch (e: Exception) {
                Logs.w(e)
                clearCoupon()
                snackbar(getString(R.string.ipc_network_error))
                recompute()
                return@launch
            }
            if (!isAdded) return@launch
            coupon = fresh
            couponCode = code
            couponState?.text = getString(R.string.ipc_coupon_applied, code)
            couponState?.isVisible = true
            recompute()
        }
    }

    /**
     * Only the confirm phase restores a coupon. Every failure is swallowed and returns null, so
     * the coupon is simply not reapplied.
     */
    private fun restoreCoupon(code: String) {
        if (phase != PHASE_CONFIRM) return
        val period = selectedPeriod ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val fresh = try {
                withContext(Dispatchers.IO) { freshCouponCheck(this@PurchaseFragment, code, period) }
            } catch (_: Exception) {
                // Quiet restore: a coupon that no longer validates is just not applied.
                null
            }
            if (!isAdded || fresh == null) return@launch
            coupon = fresh
            couponCode = code
            couponInput?.setText(code)
            couponState?.text = getString(R.string.ipc_coupon_applied, code)
            couponState?.isVisible = true
            recompute()
        }
    }

    private fun loadPaymentMethods() {
        if (methodsLoading) return
        methodsLoading = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val list = try {
                    val arr = withContext(Dispatchers.IO) { XboardApi.paymentMethods() }
                    if (!isAdded) return@launch
                    // Non-object entries in the array are skipped.
                    buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(it) } }
                } catch (e: XboardApi.ApiException) {
                    if (!isAdded) return@launch
                    if (e.authInvalid) { onSessionExpired(); return@launch }
                    snackbar(e.displayText(requireContext()))
                    emptyList()
                } catch (e: Exception) {
                    Logs.w(e)
                    if (!isAdded) return@launch
                    snackbar(getString(R.string.ipc_network_error))
                    emptyList()
                }
                // Errors still bind an empty list, which shows the retry text and clears the
                // method selection.
                bindMethods(list)
            } finally {
                methodsLoading = false
            }
        }
    }

    /**
     * A selected id missing from the new list is dropped. A non-empty list then selects its first
     * method if none is left, and recompute runs in every case so submit tracks the new selection.
     */
    private fun bindMethods(list: List<JSONObject>) {
        methodsBox?.removeAllViews()
        if (selectedMethodId != null && list.none { it.optLong("id") == selectedMethodId }) {
            selectedMethodId = null
        }
        methodEmpty?.isVisible = list.isEmpty()
        if (list.isEmpty()) methodEmpty?.setText(R.string.ipc_pay_no_method_retry)
        if (list.isNotEmpty()) {
        val dp = resources.displayMetrics.density
        val padH = (14 * dp).toInt()
        val padV = (8 * dp).toInt()
        for (pm in list) {
            val id = pm.optLong("id")
            val pill = TextView(requireContext())
            pill.tag = id
            pill.text = pm.optString("name")
            pill.textSize = 13f
            pill.setTextColor(pill.context.getColorStateList(R.color.ipc_pill_text))
            pill.setBackgroundResource(R.drawable.ipc_bg_pill)
            pill.setPadding(padH, padV, padH, padV)
            pill.setOnClickListener {
                selectedMethodId = id
                syncMethodPills()
                recompute()
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            lp.rightMargin = padV
            methodsBox?.addView(pill, lp)
        }
        if (selectedMethodId == null) selectedMethodId = list.first().optLong("id")
        syncMethodPills()
        }
        recompute()
    }

    private fun syncMethodPills() {
        val box = methodsBox ?: return
        for (i in 0 until box.childCount) {
            val child = box.getChildAt(i)
            child.isSelected = child.tag == selectedMethodId
        }
    }

    /**
     * Skipped entirely when not logged in. Errors are silent, leaving the previous balance in
     * place.
     */
    private fun fetchBalance() {
        if (!IpcStore.INSTANCE.loggedIn) return
        viewLifecycleOwner.lifecycleScope.launch {
            val info = try {
                withContext(Dispatchers.IO) { XboardApi.userInfo() }
            } catch (_: Exception) {
                null
            }
            if (!isAdded || info == null) return@launch
            balance = info.optLong("balance", 0L).coerceAtLeast(0L)
            recompute()
        }
    }

    // ---- order creation + payment ----

    private fun submitOrder() {
        // busy blocks a second submit while one is running; every failure path clears it and
        // re-enables the button.
        if (busy) return
        val period = selectedPeriod ?: return
        busy = true
        submit?.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val orderNo = try {
                withContext(Dispatchers.IO) { saveOrder(this@PurchaseFragment, period) }
            } catch (e: XboardApi.ApiException) {
                busy = false
                if (!isAdded) return@launch
                submit?.isEnabled = true
                if (e.authInvalid) onSessionExpired() else pendingSelfHeal(this@PurchaseFragment, e)
                return@launch
            } catch (e: Exception) {
                Logs.w(e)
                busy = false
                if (!isAdded) return@launch
                submit?.isEnabled = true
                snackbar(e.readableMessage)
                return@launch
            }
            if (!isAdded) return@launch
            // A blank order number is treated as a failure and does not leave the confirm phase.
            if (orderNo.isBlank()) {
                busy = false
                submit?.isEnabled = true
                snackbar(getString(R.string.ipc_network_error))
                return@launch
            }
            tradeNo = orderNo

            // Best-effort amount for display; failure leaves the amount line blank.
            val detail = try {
                withContext(Dispatchers.IO) { XboardApi.orderDetail(orderNo) }
            } catch (_: Throwable) {
                null
            }
            // Unlike refreshAmountFromDetail, handling_amount is not added here; any failure
            // leaves -1.
            amountDue = detail?.optLong("total_amount", -1L) ?: -1L

            busy = false
            if (!isAdded) return@launch
            // The phase must be paying before startPoll, because the poll loop exits at once in
            // any other phase.
            phase = PHASE_PAYING
            applyPhase()
            updatePayingTexts()
            startPoll()
            PayFlow(this@PurchaseFragment).start(
                orderNo,
                amountDue == 0L,
                payListener,
                selectedMethodId,
            )
        }
    }

    /** Order creation was refused: offer to cancel the pending orders that block it, then retry. */
    private fun pendingSelfHeal(e: XboardApi.ApiException) {
        viewLifecycleOwner.lifecycleScope.launch {
            val pending = try {
                // Collects the trade_no of every order whose status is 0.
                withContext(Dispatchers.IO) { loadAllOrders().let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.takeIf { o -> o.optInt("status") == 0 }?.optString("trade_no") } } }
            } catch (ex: Exception) {
                Logs.w(ex)
                emptyList()
            }
            if (!isAdded) return@launch
            // With no status-0 orders there is nothing to offer, so only the error text is shown.
            if (pending.isEmpty()) {
                snackbar(e.displayText(requireContext()))
                return@launch
            }
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(e.displayText(requireContext()))
                .setPositiveButton(R.string.ipc_cancel_order) { _, _ -> cancelPendingAndRetry(pending) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * Cancels the given orders, then calls submitOrder again, which reads the current period; busy
     * was already cleared by the failed attempt.
     */
    internal fun cancelPendingAndRetry(tradeNos: List<String>) {
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                cancelPendingOrders(tradeNos)
            }
            if (!isAdded) return@launch
            submitOrder()
        }
    }

    /**
     * Cancels any earlier loop first, so onResume and submitOrder never leave two polls running.
     */
    private fun startPoll() {
        stopPoll()
        pollJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive && phase == PHASE_PAYING) {
                delay(POLL_INTERVAL_MS)
                // The phase is checked again after the delay so a loop that woke after leaving the
                // paying phase makes no request.
                if (phase == PHASE_PAYING) checkOnce(true)
            }
        }
    }

    private fun stopPoll() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * One order status read. [silent] (poll / resume) hides errors and the
     * "not detected" note; the manual button reports them.
     */
    private fun checkOnce(silent: Boolean) {
        val orderNo = tradeNo ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val status = try {
                withContext(Dispatchers.IO) { orderStatus(orderNo) }
            } catch (e: XboardApi.ApiException) {
                if (e.authInvalid) { onSessionExpired(); return@launch }
                if (!silent) snackbar(e.displayText(requireContext()))
                return@launch
            } catch (e: Exception) {
                if (!silent) snackbar(getString(R.string.ipc_network_error))
                return@launch
            }
            // Results that arrive after the phase changed are dropped, so a poll and a manual
            // check both answering at once cannot both act.
            if (!isAdded || phase != PHASE_PAYING) return@launch
            when (status) {
                // processing / completed
                1, 3 -> onPaid()
                // cancelled
                2 -> {
                    IpcTip.INSTANCE.show(activity, R.string.ipc_order_cancelled)
                    backToConfirm()
                }
                // discounted
                4 -> {
                    IpcTip.INSTANCE.show(activity, R.string.ipc_order_discounted)
                    backToConfirm()
                }
                else -> if (!silent) snackbar(getString(R.string.ipc_pay_not_detected))
            }
        }
    }

    /**
     * The phase guard makes repeated calls from PayFlow, the poll and the manual check act once.
     */
    private fun onPaid() {
        if (phase == PHASE_SUCCESS) return
        stopPoll()
        phase = PHASE_SUCCESS
        applyPhase()
        // Default success texts; replaced by the freshly fetched expiry below.
        successPlanText = getString(R.string.ipc_pay_success_plan, plan.optString("name"))
        successExpireText = null
        bindSuccessTexts()
        viewLifecycleOwner.lifecycleScope.launch {
            // A null result keeps the default texts just bound.
            val info = PayFlow.syncAfterPaid() ?: return@launch
            if (!isAdded) return@launch
            val activated = info.optJSONObject("plan")?.optString("name")?.takeIf { it.isNotBlank() }
                ?: plan.optString("name")
            successPlanText = getString(R.string.ipc_pay_success_plan, activated)
            // An expired_at of 0 or less is shown as the never-expires text.
            val expire = info.optLong("expired_at", 0L)
            successExpireText = getString(
                R.string.ipc_pay_success_expire,
                if (expire > 0) StoreUi.formatTime(expire) else getString(R.string.ipc_expire_never),
            )
            bindSuccessTexts()
        }
    }

    /** Drops the current order and returns to the confirm phase. */
    internal fun backToConfirm() {
        stopPoll()
        tradeNo = null
        amountDue = -1L
        busy = false
        phase = PHASE_CONFIRM
        applyPhase()
        submit?.isEnabled = true
        // The balance is reloaded and recompute runs when it arrives.
        fetchBalance()
    }

    /**
     * Runs when PayFlow reports a launch; a missing or negative total_amount leaves the current
     * amount.
     */
    private fun refreshAmountFromDetail() {
        val orderNo = tradeNo ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val detail = runCatching {
                withContext(Dispatchers.IO) { XboardApi.orderDetail(orderNo) }
            }.getOrNull() ?: return@launch
            if (!isAdded) return@launch
            val total = detail.optLong("total_amount", -1L)
            if (total >= 0) {
                // The handling fee is added on top, so a total of 1000 with handling 30 shows 1030.
                // Nothing changes when total_amount is missing.
                amountDue = total + detail.optLong("handling_amount", 0L)
                updatePayingTexts()
            }
        }
    }

    /**
     * Asks before cancelling; nothing happens without a trade number.
     */
    private fun confirmCancel() {
        val orderNo = tradeNo ?: return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.ipc_cancel_order)
            .setMessage(R.string.ipc_order_cancel_confirm)
            .setPositiveButton(R.string.ipc_cancel_order) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch { confirmCancel(this@PurchaseFragment, orderNo) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Clears the stored session and shows a tip before leaving; the back press runs only while the
     * fragment is added.
     */
    internal fun onSessionExpired() {
        IpcStore.INSTANCE.clear()
        IpcTip.INSTANCE.show(activity, R.string.ipc_session_expired)
        if (isAdded) requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    internal fun snackbar(message: String) {
        IpcTip.INSTANCE.show(activity, message)
    }

    private fun applyPhase() {
        flipper?.displayedChild = phase
        toolbar.setTitle(
            when (phase) {
                PHASE_PAYING -> R.string.ipc_paying_title
                PHASE_SUCCESS -> R.string.ipc_pay_success
                else -> R.string.ipc_purchase_title
            },
        )
    }

    /**
     * Falls back to the plan name when no success text is stored, and to an empty expiry line.
     */
    private fun bindSuccessTexts() {
        successPlan?.text = successPlanText
            ?: getString(R.string.ipc_pay_success_plan, plan.optString("name"))
        successExpire?.text = successExpireText ?: ""
    }

    /**
     * Also runs in other phases; an unknown trade number shows as empty.
     */
    private fun updatePayingTexts() {
        payOrderNo?.text = getString(R.string.ipc_order_no, tradeNo ?: "")
        payAmount?.text = if (amountDue >= 0) getString(R.string.ipc_amount_due, StoreUi.yuan(amountDue)) else ""
    }

    override fun onResume() {
        super.onResume()
        // Back from the payment app: check once now, then keep polling.
        if (phase == PHASE_PAYING) {
            checkOnce(true)
            // startPoll cancels any running loop, so resuming twice does not double the polling.
            startPoll()
        }
    }

    /**
     * Polling stops whenever the fragment pauses, so status is read in the background only by
     * checks already in flight.
     */
    override fun onPause() {
        stopPoll()
        super.onPause()
    }

    /**
     * Only the coupon code is stored, not the coupon JSON; a null method is stored as -1.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PHASE, phase)
        outState.putString(STATE_TRADE_NO, tradeNo)
        outState.putLong(STATE_AMOUNT, amountDue)
        outState.putString(STATE_PERIOD, selectedPeriod)
        outState.putLong(STATE_METHOD, selectedMethodId ?: -1L)
        outState.putString(STATE_COUPON_CODE, couponCode)
        outState.putString(STATE_SUCCESS_PLAN, successPlanText)
        outState.putString(STATE_SUCCESS_EXPIRE, successExpireText)
    }

    companion object {
        private const val ARG_PLAN = "plan"

        private const val POLL_INTERVAL_MS = 4000L

        private const val STATE_PHASE = "ipc:phase"
        private const val STATE_TRADE_NO = "ipc:tradeNo"
        private const val STATE_AMOUNT = "ipc:amount"
        private const val STATE_PERIOD = "ipc:period"
        private const val STATE_METHOD = "ipc:methodId"
        private const val STATE_COUPON_CODE = "ipc:couponCode"
        private const val STATE_SUCCESS_PLAN = "ipc:successPlan"
        private const val STATE_SUCCESS_EXPIRE = "ipc:successExpire"

        private const val PHASE_CONFIRM = 0
        private const val PHASE_PAYING = 1
        private const val PHASE_SUCCESS = 2

        /**
         * The plan travels as a JSON string argument and is parsed again in onViewCreated.
         */
        fun create(planJson: String): PurchaseFragment = PurchaseFragment().apply {
            arguments = bundleOf(ARG_PLAN to planJson)
        }
    }
}
