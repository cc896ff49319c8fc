/*
 * Shows the subscription plans in a list that opens at once from a cache kept separately for the
 * guest and logged-in states, then refreshes from the panel API on the IO dispatcher each time the
 * fragment resumes. onResume first aligns the orders entry and guest banner with IpcStore's login
 * flag. It then calls load(), which shows the cached plans, fetches fresh ones, writes them back
 * to the cache and resubmits them only when their contents differ. A logged-in fetch that fails as
 * auth-invalid clears the session and reloads as a guest, and a plan tap leads either to
 * PurchaseFragment or to a login prompt.
 */
package com.ixdato.client.ui.store

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bestssr.client.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ixdato.client.panel.IpcPanelCache
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.util.IpcTip
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.launchCustomTab
import io.nekohasekai.sagernet.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 订阅商店（原生）。
 *
 * 计划拉取于 [Dispatchers.IO]；结果持缓存，有缓存即先秒开、始终后台静默刷新。
 * 游客可浏览计划并被引导登录；已登录用户点任一计划卡 → 换入原生 [PurchaseFragment]（经
 * [MainActivity.displayFragment]）。
 */
class StoreFragment : Fragment(R.layout.ipc_fragment_store_native) {

    /**
     * The adapter is created once per fragment instance rather than per view, so plans submitted
     * earlier stay in it when the view is recreated, and load() reads its itemCount to choose
     * between spinner, error card and snackbar.
     */
    private val adapter = PlanAdapter(::onPlanAction)
    private var listView: RecyclerView? = null
    private var progress: ProgressBar? = null
    private var errorCard: View? = null
    private var ordersEntry: View? = null
    private var guestBanner: View? = null
    /**
     * Guards load() against overlapping fetches, since onResume, the retry button and the
     * session-expired path can all call it.
     */
    private var loading: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 顶部避让系统栏
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            // Only the top padding is adjusted, and the insets are returned unconsumed so child
            // views still receive them.
            v.updatePadding(top = top)
            insets
        }

        ordersEntry = view.findViewById(R.id.ipc_store_orders_entry)
        guestBanner = view.findViewById(R.id.ipc_store_guest_banner)
        listView = view.findViewById(R.id.ipc_store_list)
        progress = view.findViewById(R.id.ipc_store_progress)
        errorCard = view.findViewById(R.id.ipc_store_error_card)

        listView!!.layoutManager = LinearLayoutManager(requireContext())
        listView!!.adapter = adapter

        ordersEntry!!.setOnClickListener {
            (requireActivity() as MainActivity).displayFragment(OrdersFragment())
        }
        guestBanner!!.setOnClickListener { showLoginDialog() }
        view.findViewById<View>(R.id.ipc_store_retry).setOnClickListener { load() }
        view.findViewById<View>(R.id.ipc_store_open_browser).setOnClickListener {
            requireContext().launchCustomTab(XboardApi.PANEL_BASE)
        }
    }

    override fun onResume() {
        super.onResume()
        syncLoginFace()
        load()
    }

    /** 按登录态显隐订单入口与游客引导条。 */
    private fun syncLoginFace() {
        val loggedIn = IpcStore.INSTANCE.loggedIn
        ordersEntry!!.visibility = if (loggedIn) View.VISIBLE else View.GONE
        guestBanner!!.visibility = if (loggedIn) View.GONE else View.VISIBLE
    }

    private fun load() {
        // A call made while a fetch is in flight is simply dropped rather than queued.
        if (loading) return
        loading = true
        errorCard!!.visibility = View.GONE

        // 按当前登录态取该态专属缓存秒开——游客/已登录互不误显，不跨态回填。
        val loggedIn = IpcStore.INSTANCE.loggedIn
        val cached = IpcPanelCache.plans(loggedIn)
        if (cached != null) adapter.submit(cached)
        // The spinner shows only when there is nothing to display, such as a first visit with no
        // cache; a cache hit hides it while the refresh runs silently.
        progress!!.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            var data: JSONArray? = null
            var failure: Exception? = null
            try {
                // 已登录走认证端点；游客走匿名端点（给当前态拉自己的新鲜数据）
                data = withContext(Dispatchers.IO) {
                    if (loggedIn) XboardApi.plans() else XboardApi.guestPlans()
                }
            } catch (e: Exception) {
                failure = e
                // An auth-invalid error for a logged-in user is expected and handled below, so
                // only other failures are logged.
                if (!(loggedIn && e is XboardApi.ApiException && e.authInvalid)) {
                    Logs.w("store plans fetch failed", e)
                }
            }
            // The flag is cleared before the isAdded check, so a fetch that ends after detachment
            // does not block later loads; the recursive load() in the session-expired branch also
            // depends on this.
            loading = false
            if (!isAdded) return@launch
            progress!!.visibility = View.GONE

            // 已登录用户收到鉴权失效 = 会话已失效
            if (loggedIn && failure is XboardApi.ApiException && failure.authInvalid) {
                IpcStore.INSTANCE.clear()
                snackbar(getString(R.string.ipc_session_expired))
                syncLoginFace()
                // The login state is read again inside this call, so after clear() it fetches
                // again as whatever state IpcStore now reports.
                load()                             // 游客再拉一次自己的计划
                return@launch
            }
            val fresh = data
            if (fresh == null) {
                // 拉取失败：有缓存则静默；无缓存时列表为空显示错误卡，否则提示
                if (cached == null) {
                    // With no cache, the adapter may still hold plans from an earlier view, so the
                    // error card appears only when the list is empty; otherwise a snackbar is
                    // shown.
                    if (adapter.itemCount == 0) errorCard!!.visibility = View.VISIBLE
                    else snackbar(getString(R.string.ipc_network_error))
                }
                return@launch
            }
            IpcPanelCache.putPlans(loggedIn, fresh)
            // Comparing serialized JSON avoids a redundant resubmit, so a response identical to
            // the cached array leaves the list untouched.
            if (cached == null || cached.toString() != fresh.toString()) adapter.submit(fresh)
        }
    }

    /** 计划卡动作分流：已登录 → 原生购买页；游客 → 引导登录。 */
    private fun onPlanAction(plan: JSONObject) {
        // The login state is checked at tap time, not taken from the last syncLoginFace() pass.
        if (!IpcStore.INSTANCE.loggedIn) {
            showLoginDialog()
            return
        }
        // 换入原生购买页
        (requireActivity() as MainActivity).displayFragment(PurchaseFragment.create(plan.toString()))
    }

    private fun showLoginDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.ipc_login_required_title)
            .setMessage(R.string.ipc_login_required_msg)
            .setPositiveButton(R.string.ipc_go_login) { _, _ ->
                // 跳转"我的"Tab
                (requireActivity() as MainActivity).selectTab(R.id.nav_ipc_my)
            }
            .setNeutralButton(R.string.ipc_go_register) { _, _ ->
                requireContext().launchCustomTab(XboardApi.PANEL_BASE)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * It passes the nullable activity as is rather than calling requireActivity(), so this line
     * itself does not throw after detachment.
     */
    internal fun snackbar(msg: String) = IpcTip.INSTANCE.show(activity, msg)
}
