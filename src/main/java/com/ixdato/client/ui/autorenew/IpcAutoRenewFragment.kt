/*
 * Shows the auto-renew and auto-reset settings screen: two switches, a paged list of records and a
 * list of renewal failures. Each onResume starts three independent coroutines on the view
 * lifecycle scope. Each one calls XboardApi on the IO dispatcher, then checks isAdded before it
 * touches views. The suppressSwitch flag lets code set the switches without the change listeners
 * sending another update. recordsPage and recordsLastPage carry the paging state between the
 * "more" button and renderRecords.
 */
package com.ixdato.client.ui.autorenew

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.bestssr.client.R
import com.ixdato.client.panel.IpcCapabilities
import com.ixdato.client.panel.IpcMoney
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.store.StoreUi
import com.ixdato.client.ui.store.displayText
import com.ixdato.client.ui.util.IpcTip
import com.ixdato.client.ui.wallet.WalletFragment
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.ToolbarFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自动续费 / 自动重置流量设置页。
 *
 * 两个独立开关（auto_renew / auto_reset）；
 * 续费/重置记录（仅显示 status=3，分页追加）；
 * 续费失败历史（接口 404 时显示空态，不弹错误）。
 */
class IpcAutoRenewFragment : ToolbarFragment(R.layout.ipc_fragment_autorenew) {

    /**
     * View references are set in onViewCreated, and every use goes through a safe call.
     */
    private var switchRenew: SwitchCompat? = null
    private var switchReset: SwitchCompat? = null
    private var recordsBox: LinearLayout? = null
    private var recordsEmpty: TextView? = null
    private var recordsMore: TextView? = null
    private var failuresBox: LinearLayout? = null
    private var failuresEmpty: TextView? = null

    /** 开关程序化回写（接口失败回滚 / 接口回执覆盖）时抑制，防 CompoundButton 监听形成递归 POST 风暴 */
    private var suppressSwitch = false
    /**
     * Holds the current page and last page as the server reports them. For example, current 1 and
     * last 3 show the "more" button, and after page 3 loads the button is hidden.
     */
    private var recordsPage = 1
    private var recordsLastPage = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.ipc_ar_title)

        switchRenew = view.findViewById(R.id.ipc_ar_switch_renew)
        switchReset = view.findViewById(R.id.ipc_ar_switch_reset)
        recordsBox = view.findViewById(R.id.ipc_ar_records)
        recordsEmpty = view.findViewById(R.id.ipc_ar_records_empty)
        recordsMore = view.findViewById(R.id.ipc_ar_records_more)
        failuresBox = view.findViewById(R.id.ipc_ar_failures)
        failuresEmpty = view.findViewById(R.id.ipc_ar_failures_empty)

        // 禁用态直到设置回来（避免上一次进来的陈旧开关值在加载前可点）
        switchRenew?.isEnabled = false
        switchReset?.isEnabled = false
        // The listeners fire on user taps and also on programmatic isChecked writes; onToggle
        // returns early for the latter while suppressSwitch is set.
        switchRenew?.setOnCheckedChangeListener { _, checked -> onToggle("auto_renew", checked, switchRenew) }
        switchReset?.setOnCheckedChangeListener { _, checked -> onToggle("auto_reset", checked, switchReset) }

        // Asks for the page after the last one the server confirmed and keeps the rows already
        // shown.
        recordsMore?.setOnClickListener { loadRecords(recordsPage + 1, append = true) }
    }

    override fun onResume() {
        super.onResume()
        loadSettings()
        // Each resume reloads page 1 with append=false, so rows from an earlier visit are cleared
        // and not duplicated.
        loadRecords(page = 1, append = false)
        loadFailures()
    }

    // ---------- settings（用户设置）----------

    private fun loadSettings() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val o = withContext(Dispatchers.IO) { XboardApi.autoRenewSettings() }
                // The fragment may have detached while the request was suspended, so the views are
                // left alone in that case.
                if (!isAdded) return@launch
                applySettings(o)
                switchRenew?.isEnabled = true
                switchReset?.isEnabled = true
            } catch (e: XboardApi.ApiException) {
                if (!isAdded) return@launch
                // On failure the switches stay disabled, so the user cannot toggle from a state
                // that was never loaded.
                switchRenew?.isEnabled = false
                switchReset?.isEnabled = false
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
            } catch (e: Exception) {
                Logs.w(e)
                if (!isAdded) return@launch
                switchRenew?.isEnabled = false
                switchReset?.isEnabled = false
                snackbar(getString(R.string.ipc_network_error))
            }
        }
    }

    /**
     * A missing key passes null to looseBool. The try/finally clears the flag even if a write
     * throws, so later user taps are not ignored.
     */
    private fun applySettings(o: JSONObject) {
        suppressSwitch = true
        try {
            switchRenew?.isChecked =
                IpcCapabilities.looseBool(if (o.has("auto_renew")) o.opt("auto_renew") else null)
            switchReset?.isChecked =
                IpcCapabilities.looseBool(if (o.has("auto_reset")) o.opt("auto_reset") else null)
        } finally {
            suppressSwitch = false
        }
    }

    // ---------- toggle（切换 + 乐观回滚）----------

    /**
     * 开关切换：监听器已把开关置成新值 → 提交 settings → 以接口回执覆盖开关。
     * 失败时回滚开关并把错误显示进 snackbar（会话失效则走过期处理）。
     */
    private fun onToggle(key: String, checked: Boolean, switchRef: SwitchCompat?) {
        // This is how applySettings and the rollback writes avoid sending a POST.
        if (suppressSwitch) return
        // Both switches are locked while the request runs, so a second toggle cannot overlap the
        // first.
        switchRenew?.isEnabled = false
        switchReset?.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val o = withContext(Dispatchers.IO) { XboardApi.autoRenewSettingsUpdate(key, checked) }
                if (!isAdded) return@launch
                // The server response overwrites both switches, not only the one that was toggled.
                applySettings(o)
            } catch (e: XboardApi.ApiException) {
                if (!isAdded) return@launch
                suppressed { switchRef?.isChecked = !checked } // 回滚乐观位
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
            } catch (e: Exception) {
                Logs.w(e)
                if (!isAdded) return@launch
                suppressed { switchRef?.isChecked = !checked }
                snackbar(getString(R.string.ipc_network_error))
            } finally {
                // Unlike a failed loadSettings, a failed toggle re-enables the switches after the
                // rollback.
                if (isAdded) {
                    switchRenew?.isEnabled = true
                    switchReset?.isEnabled = true
                }
            }
        }
    }

    // ---------- records（续费/重置记录）----------

    private fun loadRecords(page: Int, append: Boolean) {
        // Disabled during the load so repeated taps cannot request the same page twice. Its
        // visibility is decided separately in renderRecords.
        recordsMore?.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val p = withContext(Dispatchers.IO) { XboardApi.autoRenewRecords(page, PER_PAGE) }
                if (!isAdded) return@launch
                // A missing current_page falls back to the requested page. A missing last_page
                // equals the current page, which hides the "more" button.
                recordsPage = p.optInt("current_page", page)
                recordsLastPage = p.optInt("last_page", recordsPage)
                // Existing rows are cleared only after a successful response; on failure both the
                // rows and the page counters stay as they were.
                if (!append) recordsBox?.removeAllViews()
                renderRecords(p.optJSONArray("data"))
            } catch (e: XboardApi.ApiException) {
                if (!isAdded) return@launch
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
            } catch (e: Exception) {
                Logs.w(e)
                if (!isAdded) return@launch
                snackbar(getString(R.string.ipc_network_error))
            } finally {
                if (isAdded) recordsMore?.isEnabled = true
            }
        }
    }

    private fun renderRecords(rows: JSONArray?) {
        if (rows != null) {
            for (i in 0 until rows.length()) {
                val o = rows.optJSONObject(i) ?: continue
                // 只显示 status=3 的记录
                if (o.optInt("status", -1) != 3) continue
                addRecordRow(o)
            }
        }
        // The empty state depends on the total number of rows in the box, not on this page alone.
        // If page 2 has no status-3 rows but page 1 added five, the empty text stays hidden.
        recordsEmpty?.visibility =
            if ((recordsBox?.childCount ?: 0) == 0) View.VISIBLE else View.GONE
        recordsMore?.visibility =
            if (recordsLastPage > recordsPage) View.VISIBLE else View.GONE
    }

    private fun addRecordRow(o: JSONObject) {
        val row = layoutInflater.inflate(R.layout.ipc_row_ar_record, recordsBox, false)
        row.findViewById<TextView>(R.id.ipc_ar_rec_kind).setText(kindName(o.optString("kind")))
        row.findViewById<TextView>(R.id.ipc_ar_rec_amount).text =
            getString(R.string.ipc_ar_amount, IpcMoney.yuan(o.optLong("amount_fen", 0L)))
        // A missing or non-positive created_at leaves the time text blank.
        val time = o.optLong("created_at", 0L)
        row.findViewById<TextView>(R.id.ipc_ar_rec_time).text =
            if (time > 0L) StoreUi.formatTime(time) else ""
        recordsBox?.addView(row)
    }

    /**
     * Any kind other than KIND_RESET, including an empty string, is labelled as renew.
     */
    private fun kindName(kind: String) =
        if (kind == AutoRenewEvents.KIND_RESET) R.string.ipc_ar_kind_reset else R.string.ipc_ar_kind_renew

    // ---------- failures（续费失败历史）----------

    private fun loadFailures() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Only the first page of failures is fetched; this list has no paging.
                val p = withContext(Dispatchers.IO) { XboardApi.autoRenewFailures(1, PER_PAGE) }
                if (!isAdded) return@launch
                renderFailures(p.optJSONArray("data"))
            } catch (e: XboardApi.ApiException) {
                if (!isAdded) return@launch
                // The 404 check comes before the auth check, so a 404 always shows the empty
                // state.
                if (e.httpStatus == 404) {
                    renderFailures(null) // 404 → 空态，不弹错误
                    return@launch
                }
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
            } catch (e: Exception) {
                Logs.w(e)
                if (!isAdded) return@launch
                snackbar(getString(R.string.ipc_network_error))
            }
        }
    }

    private fun renderFailures(rows: JSONArray?) {
        // The list is rebuilt from scratch on every load, unlike the records list, which can
        // append.
        failuresBox?.removeAllViews()
        if (rows != null) {
            for (i in 0 until rows.length()) {
                val o = rows.optJSONObject(i) ?: continue
                addFailureRow(o)
            }
        }
        failuresEmpty?.visibility =
            if ((failuresBox?.childCount ?: 0) == 0) View.VISIBLE else View.GONE
    }

    private fun addFailureRow(o: JSONObject) {
        val row = layoutInflater.inflate(R.layout.ipc_row_ar_failure, failuresBox, false)
        val rawReason = o.optString("reason")
        row.findViewById<TextView>(R.id.ipc_ar_fail_reason).text =
            if (rawReason == "insufficient_balance" || rawReason.isBlank()) {
                getString(R.string.ipc_ar_reason_balance)
            } else {
                rawReason
            }
        row.findViewById<TextView>(R.id.ipc_ar_fail_kind).setText(kindName(o.optString("kind")))
        val time = o.optLong("created_at", 0L)
        row.findViewById<TextView>(R.id.ipc_ar_fail_time).text =
            if (time > 0L) StoreUi.formatTime(time) else ""
        // 去充值 → 钱包
        row.findViewById<View>(R.id.ipc_ar_fail_recharge).setOnClickListener {
            (requireActivity() as MainActivity).displayFragment(WalletFragment())
        }
        failuresBox?.addView(row)
    }

    // ---------- helpers ----------

    private fun onSessionExpired() {
        // The stored session is cleared before the tip is shown and the screen is popped.
        IpcStore.INSTANCE.clear()
        IpcTip.INSTANCE.show(activity, R.string.ipc_session_expired)
        // The isAdded check keeps requireActivity from throwing after the fragment has detached.
        if (isAdded) requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Sets the flag around a programmatic switch write, and finally clears it even if the block
     * throws.
     */
    private fun suppressed(block: () -> Unit) {
        suppressSwitch = true
        try {
            block()
        } finally {
            suppressSwitch = false
        }
    }

    /**
     * Messages go through IpcTip with the current activity, not through a Material Snackbar.
     */
    private fun snackbar(msg: String) = IpcTip.INSTANCE.show(activity, msg)

    companion object {
        // Used as the page size for both the records request and the failures request.
        private const val PER_PAGE = 20 // 记录/失败接口每页条数
    }
}
