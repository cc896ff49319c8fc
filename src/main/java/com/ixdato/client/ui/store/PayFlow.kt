/*
 * Runs the store checkout for one order and reports the outcome through Listener callbacks. start
 * either checks out at once (a free order or a preselected method) or fetches the payment methods,
 * using a single one directly and otherwise letting the user pick. doCheckout calls the checkout
 * API on the IO dispatcher and branches on the returned type. All work runs in the fragment's view
 * lifecycle scope. Once the fragment is detached after a network call, no callback fires.
 * syncAfterPaid is called separately after payment to refresh the user's subscription state.
 */
package com.ixdato.client.ui.store

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bestssr.client.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ixdato.client.panel.IpcSubscription
import com.ixdato.client.panel.XboardApi
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * 共用收银流程：checkout → 按结果回调。提示与登录失效都由 [Listener] 交还给调用方处理。
 */
class PayFlow(private val fragment: Fragment) {

    interface Listener {
        /** type -1：无需跳转，已直接支付完成。 */
        fun onPaidImmediately()

        /** 已拉起支付页，或已弹出付款信息对话框。 */
        fun onLaunched()

        fun onFailed(message: String)

        fun onAuthInvalid()
    }

    /**
     * checkout。0 元单传 [methodId] = null；付费成单传所选方式的 id。
     */
    private suspend fun doCheckout(tradeNo: String, methodId: Long?, listener: Listener) {
        // With no context the method returns without calling any listener method, so the caller
        // gets no result.
        val c = fragment.context ?: return
        val data = try {
            withContext(Dispatchers.IO) { XboardApi.checkout(tradeNo, methodId) }
        } catch (e: XboardApi.ApiException) {
            // An auth-invalid API error goes only to onAuthInvalid, with no failure message.
            if (e.authInvalid) listener.onAuthInvalid() else listener.onFailed(e.displayText(c))
            return
        } catch (e: Exception) {
            Logs.w("checkout failed", e)
            listener.onFailed(c.getString(R.string.ipc_network_error))
            return
        }
        // The fragment may have been detached during the IO call; returning here skips both the
        // dialogs and the listener.
        if (!fragment.isAdded) return
        // A missing type defaults to -2, which lands in the else branch as an unknown payment
        // type.
        when (data.optInt("type", -2)) {
            -1 -> listener.onPaidImmediately()

            0 -> {
                // 付款信息：展示出来并提供复制，由用户自行去支付。
                val payload = data.optString("data")
                MaterialAlertDialogBuilder(c).setTitle(R.string.ipc_pay_type0_title)
                    .setMessage(c.getString(R.string.ipc_pay_type0_hint, payload))
                    .setPositiveButton(R.string.ipc_copy) { _, _ ->
                        StoreUi.copyToClipboard(c, payload)
                    }.setNegativeButton(android.R.string.cancel, null).show()
                // onLaunched fires as soon as the dialog is shown, not after the user copies or
                // cancels.
                listener.onLaunched()
            }

            1 -> {
                // 支付跳转页，打不开时明确回报失败。
                val url = data.optString("data")
                // A blank URL is reported as an unknown type rather than being passed to
                // openExternal.
                if (url.isBlank()) {
                    listener.onFailed(c.getString(R.string.ipc_pay_unknown_type))
                    return
                }
                // Success is only reported when openExternal returns true.
                if (StoreUi.openExternal(c, url)) listener.onLaunched()
                else listener.onFailed(c.getString(R.string.ipc_cannot_open_app))
            }

            else -> listener.onFailed(c.getString(R.string.ipc_pay_unknown_type))
        }
    }

    /**
     * Builds the chooser label: with a 2.5 percent fee and no fixed fee, the fee part is "2.50%",
     * while 3.0 gives "3%". Both parts are joined with "+", and a method with no fees shows its
     * bare name.
     */
    private fun methodLabel(m: JSONObject): String {
        val c = fragment.requireContext()
        val name = m.optString("name")
        val pct = m.optDouble("handling_fee_percent", 0.0)
        val fixed = m.optLong("handling_fee_fixed", 0L)   // 分
        val fee = buildList {
            if (pct > 0) add(if (pct % 1.0 == 0.0) "${pct.toLong()}%" else "%.2f%%".format(Locale.US, pct))
            if (fixed > 0) add("¥" + StoreUi.yuan(fixed))
        }
        return if (fee.isNotEmpty()) c.getString(R.string.ipc_pay_method_fee, name, fee.joinToString("+"))
        else name
    }

    /**
     * 发起支付。[free] 时直接 checkout；给了 [preselectedMethodId] 时直接复用该方式；
     * 否则拉取付款方式清单，只有一种时直接使用，多种时让用户选择。
     */
    fun start(tradeNo: String, free: Boolean, listener: Listener, preselectedMethodId: Long? = null) {
        // The context is captured before launching, and later failures use this same instance.
        val c = fragment.context ?: return
        // viewLifecycleOwner throws when the fragment has no view, so start must be called while
        // the view exists.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            if (free) {
                doCheckout(tradeNo, null, listener); return@launch
            }
            if (preselectedMethodId != null) {
                doCheckout(tradeNo, preselectedMethodId, listener); return@launch
            }
            val methods = try {
                withContext(Dispatchers.IO) { XboardApi.paymentMethods() }
            } catch (e: XboardApi.ApiException) {
                if (e.authInvalid) listener.onAuthInvalid() else listener.onFailed(e.displayText(c))
                return@launch
            } catch (e: Exception) {
                Logs.w("payment methods fetch failed", e)
                listener.onFailed(c.getString(R.string.ipc_network_error))
                return@launch
            }
            if (!fragment.isAdded) return@launch
            // Entries that are not JSON objects are skipped, so they never count toward the
            // one-method case.
            val list = buildList { for (i in 0 until methods.length()) methods.optJSONObject(i)?.let { add(it) } }
            when {
                list.isEmpty() -> listener.onFailed(c.getString(R.string.ipc_pay_no_method))
                list.size == 1 -> doCheckout(tradeNo, list[0].optLong("id"), listener)
                else -> MaterialAlertDialogBuilder(c).setTitle(R.string.ipc_pay_method_title)
                    .setItems(list.map { methodLabel(it) }.toTypedArray()) { _, i ->
                        fragment.viewLifecycleOwner.lifecycleScope.launch {
                            // The click callback is not suspending, so checkout runs in a new
                            // coroutine, and index i matches the label order built from the same
                            // list.
                            doCheckout(tradeNo, list[i].optLong("id"), listener)
                        }
                    }.setNegativeButton(android.R.string.cancel, null).show()
            }
        }
    }

    companion object {
        /**
         * 付款成功后同步订阅状态：重拉用户信息，若已有有效套餐则确保订阅组存在。
         * 返回 subscribe 端点的 data（拿不到则 null），供调用方渲染状态。异常一律吞掉。
         */
        suspend fun syncAfterPaid(): JSONObject? = withContext(Dispatchers.IO) {
            // The user info result is discarded, and a failure here does not stop the subscribe
            // fetch.
            runCatching { XboardApi.userInfo() }
            val sub = runCatching { XboardApi.getSubscribe() }.getOrNull()
            // The subscription group is only ensured for an active plan with a non-blank
            // subscribe_url.
            if (sub != null && IpcSubscription.hasActivePlan(sub)) {
                sub.optString("subscribe_url").takeIf { it.isNotBlank() }?.let {
                    runCatching { IpcSubscription.ensureGroup(it) }
                }
            }
            // sub is returned even without an active plan, and it is null only when the fetch
            // failed.
            sub
        }
    }
}
