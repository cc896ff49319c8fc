/*
 * Drives the wallet top-up screen: it shows the balance, lets the user pick or type an amount and
 * a payment method, creates a recharge order whose gateway link is opened externally, and lists
 * past recharge orders with pay and cancel actions for pending ones. The capability config from
 * loadCapabilities gates the recharge card, the quick amounts, the allowed payment methods, the
 * amount range and the bonus preview. Network calls run on Dispatchers.IO inside the view
 * lifecycle scope, and each result is dropped once the fragment is no longer added. After an order
 * is created or checked out, its trade number is handed to RechargeWatcher and a polling loop
 * follows it while the screen is resumed, refreshing balance and records when it settles. The busy
 * flag keeps order creation and checkout from overlapping.
 */
package com.ixdato.client.ui.wallet

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bestssr.client.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ixdato.client.panel.IpcCapabilities
import com.ixdato.client.panel.IpcMoney
import com.ixdato.client.panel.IpcPluginState
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.store.StoreUi
import com.ixdato.client.ui.store.displayText
import com.ixdato.client.ui.util.IpcTip
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.ToolbarFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** My2 [钱包] — 充值页（余额 / 快捷档位 / 充值记录）。 */
class WalletFragment : ToolbarFragment(R.layout.ipc_fragment_wallet) {

    /**
     * Created with the fragment, not the view, so the list keeps its last rows across view
     * recreation and loadRecords can use itemCount to tell a first load from a refresh.
     */
    private val adapter = RechargeAdapter()

    private lateinit var balanceText: TextView
    private lateinit var degradedHint: View
    private lateinit var rechargeCard: View
    private lateinit var amountInput: EditText
    private lateinit var quickBox: LinearLayout
    private lateinit var giftPreview: TextView
    private lateinit var methodsBox: LinearLayout
    private lateinit var methodEmpty: TextView
    private lateinit var submit: MaterialButton
    private lateinit var recordsList: RecyclerView
    private lateinit var recordsProgress: View
    private lateinit var recordsEmpty: View

    /**
     * Null until loadCapabilities completes; chipLabel, updateGiftPreview and submitRecharge all
     * return early or fall back while it is null.
     */
    private var cfg: IpcCapabilities.Config? = null
    /**
     * Holds the "id" of the chosen payment method; it is reset on every bindMethods, and a null
     * value keeps the submit button disabled.
     */
    private var selectedMethodId: Long? = null
    /**
     * True while a create or checkout request is running; it is cleared on every exit path of
     * those coroutines, including before the isAdded check, so it cannot stay stuck after an
     * error.
     */
    private var busy = false
    /**
     * At most one polling loop exists at a time, because startPendingWatch always cancels this job
     * before launching a new one.
     */
    private var pendingJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.ipc_my2_wallet)

        balanceText = view.findViewById(R.id.ipc_wallet_balance)
        degradedHint = view.findViewById(R.id.ipc_wallet_degraded_hint)
        rechargeCard = view.findViewById(R.id.ipc_wallet_recharge_card)
        amountInput = view.findViewById(R.id.ipc_wallet_amount)
        quickBox = view.findViewById(R.id.ipc_wallet_quick)
        giftPreview = view.findViewById(R.id.ipc_wallet_gift)
        methodsBox = view.findViewById(R.id.ipc_wallet_methods)
        methodEmpty = view.findViewById(R.id.ipc_wallet_method_empty)
        submit = view.findViewById(R.id.ipc_wallet_submit)
        recordsList = view.findViewById(R.id.ipc_wallet_records)
        recordsProgress = view.findViewById(R.id.ipc_wallet_progress)
        recordsEmpty = view.findViewById(R.id.ipc_wallet_records_empty)

        recordsList.layoutManager = LinearLayoutManager(requireContext())
        recordsList.adapter = adapter

        // Only afterTextChanged matters: every edit, including the text set by quick chips and
        // normalisation, re-runs the bonus preview.
        amountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateGiftPreview()
            }
        })

        submit.setOnClickListener { submitRecharge() }

        // Capabilities load once per view, while balance and records reload on every resume.
        loadCapabilities()
        RechargeWatcher.ensureForegroundHook()
    }

    override fun onResume() {
        super.onResume()
        // Tells RechargeWatcher the wallet is in front; onPause clears the flag before the polling
        // job is stopped.
        RechargeWatcher.setWalletVisible(true)
        loadBalance()
        loadRecords()
        startPendingWatch()
    }

    override fun onPause() {
        RechargeWatcher.setWalletVisible(false)
        stopPendingWatch()
        super.onPause()
    }

    private fun loadBalance() {
        // Skips the request when no session exists, leaving whatever balance text the layout
        // already shows.
        if (!IpcStore.INSTANCE.loggedIn) return
        viewLifecycleOwner.lifecycleScope.launch {
            // Any failure yields null, and the elvis below then returns, so a failed refresh keeps
            // the previous balance instead of clearing it.
            val info = try {
                withContext(Dispatchers.IO) { XboardApi.userInfo() }
            } catch (e: Exception) {
                null
            }
            if (!isAdded) return@launch
            // A missing key reads as 0 and a negative balance is clamped to 0 before display.
            val balance = info?.optLong("balance", 0L)?.coerceAtLeast(0L) ?: return@launch
            balanceText.text = getString(R.string.ipc_wallet_yuan, IpcMoney.yuan(balance))
        }
    }

    private fun loadCapabilities() {
        viewLifecycleOwner.lifecycleScope.launch {
            val config = withContext(Dispatchers.IO) { IpcCapabilities.refreshOnNavigate() }
            if (!isAdded) return@launch
            // cfg must be assigned before bindRechargeSection, since chipLabel and
            // updateGiftPreview read it while the card is built.
            cfg = config
            bindRechargeSection(config)
            // Payment methods are requested only when the card will actually be shown.
            if (config.rechargeEnabled && !config.degraded) {
                loadPaymentMethods(config)
            }
        }
    }

    private fun bindRechargeSection(config: IpcCapabilities.Config) {
        // The degraded hint depends only on config.degraded, so it can show even when recharge is
        // disabled; the card needs recharge enabled and no degradation.
        val enabled = config.rechargeEnabled && !config.degraded
        degradedHint.visibility = if (config.degraded) View.VISIBLE else View.GONE
        rechargeCard.visibility = if (enabled) View.VISIBLE else View.GONE
        if (!enabled) return

        buildQuickChips(config.quickAmountsFen)
        updateGiftPreview()
        syncSubmitEnabled()
    }

    private fun buildQuickChips(amountsFen: List<Long>) {
        quickBox.removeAllViews()
        (quickBox.parent as? View)?.visibility = if (amountsFen.isEmpty()) View.GONE else View.VISIBLE
        if (amountsFen.isEmpty()) return
        // Sizes are converted from dp to pixels; at density 2.0 the horizontal padding becomes 28
        // px and the gap between chips 16 px.
        val d = resources.displayMetrics.density
        val pad = (14 * d).toInt()
        val gap = (8 * d).toInt()
        for (fen in amountsFen) {
            val pill = TextView(requireContext()).apply {
                text = chipLabel(fen)
                textSize = 13f
                setTextColor(ContextCompat.getColorStateList(context, R.color.ipc_pill_text))
                setBackgroundResource(R.drawable.ipc_bg_pill)
                setPadding(pad, (8 * d).toInt(), pad, (8 * d).toInt())
                setOnClickListener {
                    // Setting the text fires the TextWatcher, which refreshes the gift preview for
                    // the chosen amount.
                    amountInput.setText(IpcMoney.yuanTrim(fen))
                    // Moves the cursor to the end of the new text so further typing appends.
                    amountInput.setSelection(amountInput.text.length)
                }
            }
            quickBox.addView(pill, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { rightMargin = gap })
        }
    }

    /**
     * Builds a chip caption of the yuan amount, followed by the bonus in the success colour when
     * the config grants a positive bonus for that amount.
     */
    private fun chipLabel(amountFen: Long): CharSequence {
        val yuan = getString(R.string.ipc_wallet_yuan, IpcMoney.yuanTrim(amountFen))
        // With no config yet the plain amount is returned, because the bonus cannot be computed.
        val bonus = IpcCapabilities.previewBonusFen(amountFen, cfg ?: return yuan)
        if (bonus <= 0) return yuan
        return SpannableStringBuilder(yuan).append(" ")
            .append(
                getString(R.string.ipc_wallet_row_bonus, IpcMoney.yuan(bonus)),
                ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.ipc_success)),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
    }

    private fun updateGiftPreview() {
        val config = cfg ?: return
        // The preview is only maintained while the recharge card is visible.
        if (rechargeCard.visibility != View.VISIBLE) return
        val fen = IpcMoney.parseYuanToFen(amountInput.text.toString())
        // Input that IpcMoney.parseYuanToFen cannot parse gives null, which is treated as no bonus
        // and hides the preview.
        val bonus = fen?.let { IpcCapabilities.previewBonusFen(it, config) } ?: 0L
        giftPreview.visibility = if (bonus > 0) View.VISIBLE else View.GONE
        if (bonus > 0) {
            giftPreview.text = getString(R.string.ipc_wallet_row_bonus, IpcMoney.yuan(bonus))
        }
    }

    /**
     * Fetches every payment method from the panel, then keeps only those whose "payment" string is
     * listed in config.rechargePaymentMethods, preserving server order.
     */
    private fun loadPaymentMethods(config: IpcCapabilities.Config) {
        viewLifecycleOwner.lifecycleScope.launch {
            val array = try {
                withContext(Dispatchers.IO) { XboardApi.paymentMethods() }
            } catch (e: XboardApi.ApiException) {
                if (!isAdded) return@launch
                // An invalid session leaves the screen; any other API error shows its text and an
                // empty method list, which keeps submit disabled.
                if (e.authInvalid) onSessionExpired() else {
                    snackbar(e.displayText(requireContext()))
                    bindMethods(emptyList())
                }
                return@launch
            } catch (e: Exception) {
                Logs.w(e)
                if (!isAdded) return@launch
                snackbar(getString(R.string.ipc_network_error))
                bindMethods(emptyList())
                return@launch
            }
            if (!isAdded) return@launch
            val allowed = config.rechargePaymentMethods
            val filtered = buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped.
                    val m = array.optJSONObject(i) ?: continue
                    val id = m.optString("payment")
                    if (allowed.contains(id)) add(m)
                }
            }
            bindMethods(filtered)
        }
    }

    /**
     * Rebuilds the method pills, tagging each with its id so syncMethodPills can match it, and
     * preselects the first method when there is one.
     */
    private fun bindMethods(methods: List<JSONObject>) {
        methodsBox.removeAllViews()
        // Clearing the selection first means an empty list leaves submit disabled and shows the
        // empty message.
        selectedMethodId = null
        methodEmpty.visibility = if (methods.isEmpty()) View.VISIBLE else View.GONE
        if (methods.isNotEmpty()) {
            val d = resources.displayMetrics.density
            val pad = (14 * d).toInt()
            val gap = (8 * d).toInt()
            for (method in methods) {
                val id = method.optLong("id")
                val pill = TextView(requireContext()).apply {
                    tag = id
                    text = method.optString("name")
                    textSize = 13f
                    setTextColor(ContextCompat.getColorStateList(context, R.color.ipc_pill_text))
                    setBackgroundResource(R.drawable.ipc_bg_pill)
                    setPadding(pad, (8 * d).toInt(), pad, (8 * d).toInt())
                    setOnClickListener {
                        selectedMethodId = id
                        syncMethodPills()
                        syncSubmitEnabled()
                    }
                }
                methodsBox.addView(pill, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { rightMargin = gap })
            }
            // The first method is selected by default, so a single available method needs no tap.
            selectedMethodId = methods.first().optLong("id")
            syncMethodPills()
        }
        syncSubmitEnabled()
    }

    private fun syncMethodPills() {
        val box = methodsBox
        for (i in 0 until box.childCount) {
            val child = box.getChildAt(i)
            // The tag is a boxed Long and the comparison uses equals, so pills match by id value;
            // this drives the pill's selected state for its background and text colour.
            child.isSelected = child.tag == selectedMethodId
        }
    }

    /**
     * Submit needs both a selected method and no request in flight; it is called after every
     * change to either.
     */
    private fun syncSubmitEnabled() {
        submit.isEnabled = selectedMethodId != null && !busy
    }

    /**
     * Validates the amount and method, then creates an order. Steps run in order: parse, normalise
     * the field, range check, method check, then the request.
     */
    private fun submitRecharge() {
        if (busy) return
        val config = cfg ?: return
        val fen = IpcMoney.parseYuanToFen(amountInput.text.toString())
        // Unparseable, zero and negative amounts are rejected before any range check.
        if (fen == null || fen <= 0) {
            snackbar(getString(R.string.ipc_wallet_amount_invalid))
            return
        }
        val normalized = IpcMoney.yuanTrim(fen)
        // Rewrites the field to the form IpcMoney.yuanTrim gives for the parsed value, so the
        // amount shown matches the amount sent.
        if (normalized != amountInput.text.toString()) {
            amountInput.setText(normalized)
            amountInput.setSelection(normalized.length)
        }
        // Both bounds are inclusive: an amount equal to rechargeMinFen or rechargeMaxFen passes.
        if (fen < config.rechargeMinFen || fen > config.rechargeMaxFen) {
            snackbar(
                getString(
                    R.string.ipc_wallet_amount_range,
                    IpcMoney.yuanTrim(config.rechargeMinFen),
                    IpcMoney.yuanTrim(config.rechargeMaxFen),
                ),
            )
            return
        }
        val methodId = selectedMethodId ?: run {
            snackbar(getString(R.string.ipc_wallet_no_method))
            return
        }
        // The flag is raised before launching, so a second tap during the request returns at the
        // first line.
        busy = true
        syncSubmitEnabled()
        viewLifecycleOwner.lifecycleScope.launch {
            val order = try {
                withContext(Dispatchers.IO) { XboardApi.rechargeCreate(fen, methodId) }
            } catch (e: XboardApi.ApiException) {
                busy = false
                if (!isAdded) return@launch
                syncSubmitEnabled()
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
                return@launch
            } catch (e: Exception) {
                Logs.w(e)
                busy = false
                if (!isAdded) return@launch
                syncSubmitEnabled()
                snackbar(getString(R.string.ipc_network_error))
                return@launch
            }
            busy = false
            if (!isAdded) return@launch
            syncSubmitEnabled()
            val tradeNo = order.optString("trade_no")
            // An order without a trade number cannot be tracked or paid, so it is reported as a
            // network error.
            if (tradeNo.isBlank()) {
                snackbar(getString(R.string.ipc_network_error))
                return@launch
            }
            onGatewayResponse(order, tradeNo)
        }
    }

    /**
     * Requests a fresh payment link for an existing order and routes the reply through
     * onGatewayResponse, sharing the busy guard with submitRecharge.
     */
    private fun doCheckout(tradeNo: String) {
        if (busy) return
        busy = true
        syncSubmitEnabled()
        viewLifecycleOwner.lifecycleScope.launch {
            val checkout = try {
                withContext(Dispatchers.IO) { XboardApi.rechargeCheckout(tradeNo) }
            } catch (e: XboardApi.ApiException) {
                busy = false
                if (!isAdded) return@launch
                syncSubmitEnabled()
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
                return@launch
            } catch (e: Exception) {
                Logs.w(e)
                busy = false
                if (!isAdded) return@launch
                syncSubmitEnabled()
                snackbar(getString(R.string.ipc_network_error))
                return@launch
            }
            busy = false
            if (!isAdded) return@launch
            syncSubmitEnabled()
            onGatewayResponse(checkout, tradeNo)
        }
    }

    /**
     * Common end of create and checkout: records the order as pending, opens the gateway link if
     * the reply has one, then refreshes records and restarts polling for the tracked order.
     */
    private fun onGatewayResponse(result: JSONObject, fallbackTradeNo: String) {
        // A reply without its own trade number falls back to the one the caller already knows.
        val tradeNo = result.optString("trade_no").ifBlank { fallbackTradeNo }
        RechargeWatcher.trackPending(tradeNo)
        val url = result.optString("data")
        // With a blank "data" field nothing is opened, but the order is still tracked and polled.
        if (url.isNotBlank()) {
            StoreUi.openExternal(requireContext(), url)
        }
        loadRecords()
        startPendingWatch()
    }

    // 每 8 秒轮询待支付订单，直到到账、失效或离开页面。
    private fun startPendingWatch() {
        // Cancels any earlier loop first, so repeated calls from onResume and onGatewayResponse
        // never run two loops.
        stopPendingWatch()
        // No fresh pending order means nothing to poll.
        if (RechargeWatcher.freshPending() == null) return
        pendingJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                // Re-read on every pass, so clearing or replacing the pending order elsewhere ends
                // or redirects the loop.
                val current = RechargeWatcher.freshPending() ?: break
                val detail = try {
                    withContext(Dispatchers.IO) { XboardApi.rechargeDetail(current.tradeNo) }
                } catch (e: XboardApi.ApiException) {
                    // A 4xx API error ends polling; other API errors and any other failure give
                    // null, and the loop retries after the delay.
                    if (e.httpStatus in 400..499) break
                    null
                } catch (e: Exception) {
                    null
                }
                if (!isAdded) break
                if (detail != null) {
                    val status = detail.optInt("status", -1)
                    // Status 1 is handled as paid; 2 and 3 clear the pending order and stop; any
                    // other value, including the -1 default, keeps polling.
                    if (status == 1) {
                        onRechargeArrived(detail)
                        break
                    }
                    if (status == 2 || status == 3) {
                        IpcPluginState.INSTANCE.clearPendingRecharge()
                        break
                    }
                }
                // The delay sits at the end, so the first check happens immediately after start.
                delay(8000)
            }
        }
    }

    private fun stopPendingWatch() {
        pendingJob?.cancel()
        pendingJob = null
    }

    /**
     * The toast is shown only when clearPendingRecharge reports true; balance and records are
     * refreshed either way.
     */
    private fun onRechargeArrived(detail: JSONObject) {
        if (IpcPluginState.INSTANCE.clearPendingRecharge()) {
            // The toast amount is the order amount plus the bonus that RechargeUi.displayBonusFen
            // derives from the same detail.
            val amount = detail.optLong("amount") + RechargeUi.displayBonusFen(detail)
            IpcTip.INSTANCE.show(
                activity,
                getString(R.string.ipc_wallet_paid_toast, IpcMoney.yuan(amount)),
            )
        }
        loadBalance()
        loadRecords()
    }

    private fun loadRecords() {
        // The spinner appears only while the list is empty; a refresh keeps the old rows visible
        // until the new ones arrive.
        recordsProgress.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        recordsEmpty.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            val array = try {
                withContext(Dispatchers.IO) { XboardApi.rechargeOrders() }
            } catch (e: XboardApi.ApiException) {
                if (!isAdded) return@launch
                recordsProgress.visibility = View.GONE
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
                return@launch
            } catch (e: Exception) {
                Logs.w(e)
                if (!isAdded) return@launch
                recordsProgress.visibility = View.GONE
                snackbar(getString(R.string.ipc_network_error))
                return@launch
            }
            if (!isAdded) return@launch
            recordsProgress.visibility = View.GONE
            // The whole list is replaced by the server's array on each successful load.
            adapter.submit(array)
            recordsEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Resumes payment of a pending order; when RechargeUi.promoExpired reports the promotion
     * ended, the user must confirm before checkout.
     */
    private fun onContinuePay(order: JSONObject) {
        val tradeNo = order.optString("trade_no")
        if (tradeNo.isBlank()) return
        if (RechargeUi.promoExpired(order)) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ipc_wallet_promo_expired_title)
                .setMessage(R.string.ipc_wallet_promo_expired_msg)
                .setPositiveButton(R.string.ipc_wallet_continue_pay) { _, _ -> doCheckout(tradeNo) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            doCheckout(tradeNo)
        }
    }

    /**
     * Cancels a pending order after confirmation, then refreshes the records.
     */
    private fun onCancelRecharge(order: JSONObject) {
        val tradeNo = order.optString("trade_no")
        if (tradeNo.isBlank()) return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.ipc_wallet_cancel)
            .setMessage(R.string.ipc_wallet_cancel_confirm)
            .setPositiveButton(R.string.ipc_wallet_cancel) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) { XboardApi.rechargeCancel(tradeNo) }
                        if (!isAdded) return@launch
                        // Only clears the tracked pending order when it is this one, so polling
                        // for a different order keeps going.
                        if (IpcPluginState.INSTANCE.pendingRecharge?.tradeNo == tradeNo) {
                            IpcPluginState.INSTANCE.clearPendingRecharge()
                        }
                        IpcTip.INSTANCE.show(activity, R.string.ipc_wallet_cancelled)
                        loadRecords()
                    } catch (e: XboardApi.ApiException) {
                        if (!isAdded) return@launch
                        if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
                    } catch (e: Exception) {
                        Logs.w(e)
                        if (!isAdded) return@launch
                        snackbar(getString(R.string.ipc_network_error))
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Clears the stored session, tells the user, and leaves the screen through the back dispatcher
     * when the fragment is still attached.
     */
    private fun onSessionExpired() {
        IpcStore.INSTANCE.clear()
        IpcTip.INSTANCE.show(activity, R.string.ipc_session_expired)
        if (isAdded) requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Routes the message through IpcTip with the host activity.
     */
    private fun snackbar(text: String) {
        IpcTip.INSTANCE.show(activity, text)
    }

    /**
     * Inner class so rows can call the fragment's getString and its pay and cancel handlers.
     */
    inner class RechargeAdapter : RecyclerView.Adapter<RechargeAdapter.Holder>() {
        private val items = ArrayList<JSONObject>()

        @SuppressLint("NotifyDataSetChanged")
        fun submit(array: JSONArray) {
            items.clear()
            for (i in 0 until array.length()) {
                items.add(array.optJSONObject(i) ?: continue)
            }
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.ipc_row_recharge, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position])
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            private val amount: TextView = view.findViewById(R.id.ipc_recharge_amount)
            private val bonus: TextView = view.findViewById(R.id.ipc_recharge_bonus)
            private val status: TextView = view.findViewById(R.id.ipc_recharge_status)
            private val time: TextView = view.findViewById(R.id.ipc_recharge_time)
            private val actions: View = view.findViewById(R.id.ipc_recharge_actions)
            private val cancelBtn: View = view.findViewById(R.id.ipc_recharge_cancel)
            private val payBtn: View = view.findViewById(R.id.ipc_recharge_pay_btn)

            /**
             * Fills one row: amount, optional bonus, status text and colour, creation time, and
             * pay and cancel actions for pending orders only.
             */
            fun bind(item: JSONObject) {
                val ctx = itemView.context
                amount.text = getString(R.string.ipc_wallet_yuan, IpcMoney.yuan(item.optLong("amount", 0L)))

                val displayBonus = RechargeUi.displayBonusFen(item)
                bonus.visibility = if (displayBonus > 0) View.VISIBLE else View.GONE
                if (displayBonus > 0) {
                    bonus.text = getString(R.string.ipc_wallet_row_bonus, IpcMoney.yuan(displayBonus))
                }

                val statusCode = item.optInt("status", -1)
                status.text = RechargeUi.statusText(statusCode)
                // RechargeUi supplies both the label and the colour resource for the status code;
                // a missing status reads as -1.
                status.setTextColor(ContextCompat.getColor(ctx, RechargeUi.statusColor(statusCode)))

                val created = item.optLong("created_at", 0L)
                // A missing or non-positive created_at leaves the time blank instead of formatting
                // zero.
                time.text = if (created > 0) StoreUi.formatTime(created) else ""

                // Only status 0 rows show actions. Listeners are only set in that case; in other
                // rows the actions view is hidden, so listeners left from a recycled row cannot be
                // tapped.
                actions.visibility = if (statusCode == 0) View.VISIBLE else View.GONE
                if (statusCode == 0) {
                    payBtn.setOnClickListener { onContinuePay(item) }
                    cancelBtn.setOnClickListener { onCancelRecharge(item) }
                }
            }
        }
    }
}
