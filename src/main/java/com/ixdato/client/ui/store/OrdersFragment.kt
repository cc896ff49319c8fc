/*
 * Shows the user's panel orders in a list, offers pay and cancel on unpaid rows, and opens a
 * detail dialog when a row is tapped. Trade numbers whose payment starts here go into a set that
 * outlives view recreation through the saved state. Each `load` reconciles that set against the
 * fresh list, and a 4-second poll checks the remaining trades one by one between `onResume` and
 * `onPause`. When the server reports an invalid session, the stored session is cleared and the
 * screen is closed.
 */
package com.ixdato.client.ui.store

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bestssr.client.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.util.IpcTapGuard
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

/**
 * Order list. Unpaid rows (status 0) get pay and cancel actions; tapping a
 * row shows the order's detail.
 */
class OrdersFragment : ToolbarFragment(R.layout.ipc_fragment_orders) {

    /**
     * Set in `onViewCreated` and read with `!!` in `load`, so `load` may run only once the view
     * exists.
     */
    private var listView: RecyclerView? = null
    private var progress: View? = null
    private var empty: View? = null

    /**
     * Belongs to the fragment, not the view, so rows loaded earlier stay across view recreation;
     * `load` uses its item count to decide whether to show the spinner.
     */
    private val adapter = OrderAdapter()
    /**
     * Checked first in `onPay`; when `tryAcquire` returns false the tap is ignored.
     */
    private val payGuard = IpcTapGuard()

    /**
     * Trade numbers whose payment was started here; they are polled and
     * reconciled on each load until their status settles.
     */
    private val launchedPayments = HashSet<String>()
    /**
     * Holds at most one poll coroutine, because `startPoll` cancels any earlier one before it
     * launches a new one.
     */
    private var pollJob: Job? = null

    /** Reacts to the outcome of a payment started from this list. */
    private val payListener = object : PayFlow.Listener {
        override fun onLaunched() {
            IpcTip.INSTANCE.show(activity, R.string.ipc_pay_launched)
        }

        // The sync is awaited before reloading, and the reload lets `settleLaunchedPayments`
        // handle the trade, which is still in the set.
        override fun onPaidImmediately() {
            IpcTip.INSTANCE.show(activity, R.string.ipc_free_activated)
            viewLifecycleOwner.lifecycleScope.launch {
                PayFlow.syncAfterPaid()
                if (isAdded) load()
            }
        }

        override fun onFailed(message: String) {
            snackbar(getString(R.string.ipc_pay_failed, message))
        }

        override fun onAuthInvalid() = onSessionExpired()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.ipc_my_orders)
        listView = view.findViewById(R.id.ipc_orders_list)
        progress = view.findViewById(R.id.ipc_orders_progress)
        empty = view.findViewById(R.id.ipc_orders_empty)
        listView!!.layoutManager = LinearLayoutManager(requireContext())
        listView!!.adapter = adapter

        // Merged into the current set, so a trade number present in both appears only once.
        savedInstanceState?.getStringArrayList(STATE_LAUNCHED)?.let(launchedPayments::addAll)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A `Bundle` stores string lists only as `ArrayList`, so the set is copied into one.
        outState.putStringArrayList(STATE_LAUNCHED, ArrayList(launchedPayments))
    }

    override fun onResume() {
        super.onResume()
        load()
        // Runs after `load` and returns at once when nothing is tracked. A payment started by
        // `onPay` while the screen is resumed is only polled after the next pause and resume, for
        // example when the user comes back from a payment app.
        startPoll()
    }

    override fun onPause() {
        // Cancelled before `super.onPause()`, so no check runs while the screen is paused.
        stopPoll()
        super.onPause()
    }

    /**
     * Poll while the screen shows and at least one launched payment is
     * pending; it self-stops as trades settle, is stopped on pause, and
     * restarts on resume.
     */
    private fun startPoll() {
        stopPoll()
        if (launchedPayments.isEmpty()) return
        pollJob = viewLifecycleOwner.lifecycleScope.launch {
            // The set is checked again after the delay, because a `load` can empty it while the
            // loop waits; an empty set ends the loop without another server call.
            while (isActive && launchedPayments.isNotEmpty()) {
                delay(POLL_INTERVAL_MS)
                if (!isActive || launchedPayments.isEmpty()) break
                pollOnce()
            }
        }
    }

    private fun stopPoll() {
        pollJob?.cancel()
        pollJob = null
    }

    private fun load() {
        // The spinner shows only when no rows are on screen yet, so a refresh keeps the old rows
        // visible until new data arrives.
        progress!!.isVisible = adapter.itemCount == 0
        empty!!.isVisible = false

        viewLifecycleOwner.lifecycleScope.launch {
            val arr = try {
                withContext(Dispatchers.IO) { XboardApi.orders() }
            } catch (e: XboardApi.ApiException) {
                // The coroutine may resume after the fragment is detached, and `requireContext`
                // would then throw, so each branch checks `isAdded` first.
                if (!isAdded) return@launch
                progress!!.isVisible = false
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
                return@launch
            } catch (e: Exception) {
                Logs.w(e)
                if (!isAdded) return@launch
                progress!!.isVisible = false
                snackbar(getString(R.string.ipc_network_error))
                return@launch
            }
            if (!isAdded) return@launch
            progress!!.isVisible = false
            adapter.submit(arr)
            empty!!.isVisible = adapter.itemCount == 0
            // Runs after the rows are submitted, using the same array, so the list and the tracked
            // set reflect one server response.
            settleLaunchedPayments(arr)
        }
    }

    /**
     * Reconcile [launchedPayments] against a freshly loaded list: statuses
     * 1 and 3 count as paid, 2 and 4 end the attempt without payment.
     */
    private fun settleLaunchedPayments(orders: JSONArray) {
        if (launchedPayments.isEmpty()) return
        val paid = ArrayList<String>()
        val settled = ArrayList<String>()
        for (i in 0 until orders.length()) {
            val o = orders.optJSONObject(i) ?: continue
            val trade = o.optString("trade_no")
            // Orders not started here are skipped. A tracked order with status 0 or an unknown
            // status stays in the set for the next pass.
            if (trade !in launchedPayments) continue
            when (o.optInt("status", -1)) {
                1, 3 -> paid.add(trade)
                2, 4 -> settled.add(trade)
            }
        }
        // Example: set {A, B}, A has status 1 and B has status 2; both are removed, and one tip
        // and one sync follow for A.
        launchedPayments.removeAll(settled.toSet())
        if (paid.isNotEmpty()) {
            launchedPayments.removeAll(paid.toSet())
            IpcTip.INSTANCE.show(activity, R.string.ipc_pay_success)
            // Started in its own coroutine and not awaited, so this method returns without waiting
            // for the sync.
            viewLifecycleOwner.lifecycleScope.launch { PayFlow.syncAfterPaid() }
        }
    }

    /**
     * Server-check every launched trade. A failed check is skipped and
     * retried on the next pass. Statuses 1-4 take the trade out of the set;
     * 1 and 3 count as paid.
     */
    private suspend fun pollOnce() {
        var sawPaid = false
        // A snapshot is iterated because the loop removes entries from the set.
        for (trade in launchedPayments.toList()) {
            val status = try {
                withContext(Dispatchers.IO) { XboardApi.orderCheck(trade) }
            } catch (e: Exception) {
                // An invalid session ends the poll as `load` does; any other failure keeps the
                // trade in the set, so the next pass retries it.
                if (e is XboardApi.ApiException && e.authInvalid) {
                    onSessionExpired()
                    return
                }
                Logs.w(e)
                continue
            }
            // Stops if the fragment was detached during the network call; the remaining trades are
            // checked on a later pass.
            if (!isAdded) return
            when (status) {
                1, 3 -> {
                    launchedPayments.remove(trade)
                    sawPaid = true
                }
                2, 4 -> launchedPayments.remove(trade)
            }
        }
        // However many trades settle as paid in one pass, the tip and the sync happen only once.
        if (!sawPaid || !isAdded) return
        IpcTip.INSTANCE.show(activity, R.string.ipc_pay_success)
        PayFlow.syncAfterPaid()
        // The reload refreshes the rows; its settle pass finds these trades already removed, so it
        // does not show the tip again.
        if (isAdded) load()
    }

    /** Panel session is no longer valid: clear it and close this screen. */
    private fun onSessionExpired() {
        IpcStore.INSTANCE.clear()
        IpcTip.INSTANCE.show(activity, R.string.ipc_session_expired)
        // Guarded because the fragment may already be detached when this runs from a coroutine.
        if (isAdded) requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    private fun onPay(order: JSONObject) {
        // The guard is taken before the blank check, so a row without a trade number still uses up
        // the tap.
        if (!payGuard.tryAcquire()) return
        val trade = order.optString("trade_no")
        if (trade.isBlank()) return
        // Tracked so the poll and the next load can settle it.
        launchedPayments.add(trade)
        // The trade is tracked before the flow starts, so even if the flow fails at once, the
        // trade stays tracked until a load or poll settles it.
        PayFlow(this).start(
            trade,
            order.optLong("total_amount", -1L) == 0L,
            payListener
        )
    }

    private fun onCancel(order: JSONObject) {
        val trade = order.optString("trade_no")
        if (trade.isBlank()) return
        // Cancelling needs a confirmation, and the server call runs only from the positive button.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.ipc_cancel_order)
            .setMessage(R.string.ipc_order_cancel_confirm)
            .setPositiveButton(R.string.ipc_cancel_order) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) { XboardApi.orderCancel(trade) }
                        if (!isAdded) return@launch
                        IpcTip.INSTANCE.show(activity, R.string.ipc_order_cancelled)
                        // The reload shows the cancelled status.
                        load()
                    } catch (e: XboardApi.ApiException) {
                        if (!isAdded) return@launch
                        if (e.authInvalid) onSessionExpired()
                        else snackbar(e.displayText(requireContext()))
                    } catch (e: Exception) {
                        Logs.w(e)
                        if (isAdded) snackbar(getString(R.string.ipc_network_error))
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun onDetail(order: JSONObject) {
        val trade = order.optString("trade_no")
        if (trade.isBlank()) return
        // The detail is fetched fresh from the server rather than taken from the row's
        // `JSONObject`.
        viewLifecycleOwner.lifecycleScope.launch {
            val detail = try {
                withContext(Dispatchers.IO) { XboardApi.orderDetail(trade) }
            } catch (e: XboardApi.ApiException) {
                if (!isAdded) return@launch
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
                return@launch
            } catch (e: Exception) {
                Logs.w(e)
                if (isAdded) snackbar(getString(R.string.ipc_network_error))
                return@launch
            }
            if (!isAdded) return@launch
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ipc_order_detail_title)
                .setMessage(detailText(detail))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * Builds one line per field and joins them with newlines. Plan, period, time, coupon, balance,
     * fee and payment appear only when present and non-blank or above zero; order number, status
     * and amount due are always included. For example, a `discount_amount` of 0 adds no coupon
     * line.
     */
    private fun detailText(o: JSONObject): String = buildList {
        add(getString(R.string.ipc_order_no, o.optString("trade_no")))
        o.optJSONObject("plan")?.optString("name")?.takeIf { it.isNotBlank() }?.let {
            add(getString(R.string.ipc_pay_success_plan, it))
        }
        add(getString(R.string.ipc_order_status_line, getString(StoreUi.statusText(o.optInt("status", -1)))))
        o.optString("period").takeIf { it.isNotBlank() }?.let {
            add(getString(R.string.ipc_order_period_line, StoreUi.periodLabel(requireContext(), it)))
        }
        o.optLong("created_at", 0).takeIf { it > 0 }?.let {
            add(getString(R.string.ipc_order_time_line, StoreUi.formatTime(it)))
        }
        // A missing `total_amount` is formatted as 0.
        add(getString(R.string.ipc_amount_due, StoreUi.yuan(o.optLong("total_amount", 0))))
        o.optLong("discount_amount", 0).takeIf { it > 0 }?.let {
            add(getString(R.string.ipc_detail_coupon_line, StoreUi.yuan(it)))
        }
        o.optLong("balance_amount", 0).takeIf { it > 0 }?.let {
            add(getString(R.string.ipc_detail_balance_line, StoreUi.yuan(it)))
        }
        o.optLong("handling_amount", 0).takeIf { it > 0 }?.let {
            add(getString(R.string.ipc_detail_fee_line, StoreUi.yuan(it)))
        }
        o.optJSONObject("payment")?.optString("name")?.takeIf { it.isNotBlank() }?.let {
            add(getString(R.string.ipc_detail_payment_line, it))
        }
    }.joinToString("\n")

    private fun snackbar(message: String) {
        IpcTip.INSTANCE.show(activity, message)
    }

    inner class OrderAdapter : RecyclerView.Adapter<OrderAdapter.Holder>() {

        private val items = ArrayList<JSONObject>()

        @SuppressLint("NotifyDataSetChanged")
        fun submit(arr: JSONArray) {
            items.clear()
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { items += it }
            }
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.ipc_row_order, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            private val title: TextView = view.findViewById(R.id.ipc_order_title)
            private val status: TextView = view.findViewById(R.id.ipc_order_status)
            private val time: TextView = view.findViewById(R.id.ipc_order_time)
            private val amount: TextView = view.findViewById(R.id.ipc_order_amount)
            private val actions: View = view.findViewById(R.id.ipc_order_actions)
            private val payBtn: View = view.findViewById(R.id.ipc_order_pay_btn)
            private val cancelBtn: View = view.findViewById(R.id.ipc_order_cancel)

            fun bind(o: JSONObject) {
                val c = itemView.context
                title.text = buildString {
                    append(o.optJSONObject("plan")?.optString("name")?.takeIf { it.isNotBlank() }
                        ?: c.getString(R.string.ipc_no_plan))
                    o.optString("period").takeIf { it.isNotBlank() }?.let {
                        append(" · ").append(StoreUi.periodLabel(c, it))
                    }
                }
                val st = o.optInt("status", -1)
                status.setText(StoreUi.statusText(st))
                status.setTextColor(ContextCompat.getColor(c, StoreUi.statusColor(st)))
                val created = o.optLong("created_at", 0)
                // A missing or non-positive `created_at` leaves the time blank instead of
                // formatting 0.
                time.text = if (created > 0) StoreUi.formatTime(created) else ""
                amount.text = "¥" + StoreUi.yuan(o.optLong("total_amount", 0))

                // Pay and cancel listeners are set only for status 0. A recycled holder may keep
                // earlier listeners, but the actions view is hidden, so they cannot be tapped.
                actions.isVisible = st == 0
                if (st == 0) {
                    payBtn.setOnClickListener { onPay(o) }
                    cancelBtn.setOnClickListener { onCancel(o) }
                }
                // Set on every bind, so each row opens the detail of the order it currently shows.
                itemView.setOnClickListener { onDetail(o) }
            }
        }
    }

    companion object {
        /**
         * Key under which `onSaveInstanceState` stores the tracked trades and `onViewCreated`
         * reads them back.
         */
        private const val STATE_LAUNCHED = "ipc:launchedPayments"
        /**
         * Wait between poll passes, and also before the first pass.
         */
        private const val POLL_INTERVAL_MS = 4_000L
    }
}
