/*
 * Drives the home screen from two LiveData values on the hosting MainActivity, vpnState and
 * autoTesting; every emission calls render, which restyles the connect button, pulses the halo on
 * transitions, restarts the one-second timer chain and refreshes the node row. While the fragment
 * is resumed, it listens to the configuration store so that a change of selected profile redraws
 * the node row. A route-mode toggle is saved to IpcUiStore and shown at once, then
 * IpcRoute.ensureRouteMode runs in the background and a connected service is asked to reload. The
 * notice banner is drawn from cached JSON when the view is created, then fetched once per fragment
 * instance. Tapping the banner opens a WebView drawer whose height animates between 0 and a target
 * taken from the measured content height and the space above the node row.
 */
package com.ixdato.client.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDataStore
import com.bestssr.client.R
import com.ixdato.client.panel.IpcNodeTags
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.route.IpcRoute
import com.ixdato.client.ui.util.BannerImageLoader
import com.ixdato.client.ui.util.IpcTapGuard
import com.ixdato.client.ui.util.IpcTip
import com.ixdato.client.ui.util.MarkdownRenderer
import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ui.MainActivity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 首页：连接按钮、连接状态与计时、节点行、路由模式切换、公告 banner 与公告抽屉。 */
class HomeFragment : Fragment(R.layout.ipc_fragment_home), OnPreferenceDataStoreChangeListener {

    /** 选中的 profileId 变化时刷新节点行。 */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        // Only the profile-id key matters here; every other key change is ignored.
        if (key == Key.PROFILE_ID) refreshNode()
    }

    /**
     * View references are assigned in onViewCreated and always used through ?., so an id missing
     * from the layout leaves that part of the UI inert rather than crashing.
     */
    private var connectButton: View? = null
    private var statusText: TextView? = null
    private var timerText: TextView? = null
    private var smartModeText: TextView? = null
    private var nodeName: TextView? = null
    private var nodeSwitchAuto: TextView? = null

    private var banner: View? = null
    private var bannerImage: ImageView? = null
    private var bannerText: TextView? = null
    private var bannerArrow: ImageView? = null

    /** 公告抽屉：banner 下方展开的 WebView。 */
    private var noticeDrawer: View? = null
    private var noticeWeb: WebView? = null
    /**
     * This is the intended drawer state. It is flipped before the height animation starts, so
     * onAnimationEnd and captureContentHeight check this flag rather than the current height.
     */
    private var drawerOpen = false
    private var drawerAnimator: ValueAnimator? = null
    private var noticeLoadedKey: String? = null   // title+content 变化才重载，抽屉开合不反复 reload
    /** WebView 渲染后的内容实际高度（px）。 */
    private var noticeContentHeightPx = 0
    /** 节点行，用于计算抽屉的最大高度。 */
    private var nodeRowView: View? = null

    private var glowWrap: View? = null
    private var halo: View? = null
    private var haloAnimator: ValueAnimator? = null
    private var powerIcon: ImageView? = null
    /** 上次渲染的 state —— 用于检测状态转换触发 halo 脉冲。 */
    private var lastRenderedState: BaseService.State? = null

    private var nodeIconWrap: View? = null
    private var nodeGlobe: ImageView? = null
    private var nodeFlag: TextView? = null
    private var modeTip: TextView? = null
    private var modeTipAnimator: AnimatorSet? = null
    /** 模式切换防连点。 */
    private val modeGuard = IpcTapGuard(MODE_TAP_GUARD_MS)

    /**
     * Each run updates the timer and reposts itself 1000 ms later on the fragment view. render
     * removes pending callbacks before calling run, so only one chain is ever queued. onPause and
     * onDestroyView stop it, and a null view ends the chain.
     */
    private val tick = object : Runnable {
        override fun run() {
            updateTimer()
            view?.postDelayed(this, 1000)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener pads the root by the status bar height and returns the insets unconsumed,
        // so child views can still read them.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            v.setPadding(v.paddingLeft, sb, v.paddingRight, v.paddingBottom)   // 顶部留出系统栏高度
            insets
        }
        connectButton = view.findViewById(R.id.ipc_connect_button)
        statusText = view.findViewById(R.id.ipc_status_text)
        timerText = view.findViewById(R.id.ipc_timer_text)
        smartModeText = view.findViewById(R.id.ipc_smart_mode)
        nodeName = view.findViewById(R.id.ipc_node_name)
        nodeSwitchAuto = view.findViewById(R.id.ipc_node_switch_auto)
        banner = view.findViewById(R.id.ipc_banner)
        bannerImage = view.findViewById(R.id.ipc_banner_image)
        bannerText = view.findViewById(R.id.ipc_banner_text)
        bannerArrow = view.findViewById(R.id.ipc_banner_arrow)
        noticeDrawer = view.findViewById(R.id.ipc_notice_drawer)
        noticeWeb = view.findViewById(R.id.ipc_notice_web)
        // Must run after noticeDrawer and noticeWeb are looked up, because it changes their layout
        // params and sets the WebView client.
        setupNoticeDrawer()
        glowWrap = view.findViewById(R.id.ipc_home2_glow)
        halo = view.findViewById(R.id.ipc_home2_halo)
        powerIcon = view.findViewById(R.id.ipc_home2_power_icon)
        nodeIconWrap = view.findViewById(R.id.ipc_home2_node_icon)
        nodeGlobe = view.findViewById(R.id.ipc_home2_node_globe)
        nodeFlag = view.findViewById(R.id.ipc_home2_node_flag)
        modeTip = view.findViewById(R.id.ipc_home2_mode_tip)

        // The click handlers and observers below assume the host is MainActivity; any other host
        // fails this cast.
        val main = requireActivity() as MainActivity
        connectButton?.setOnClickListener {
            // 已运行 → 直接断开；未运行 → 先在 IO 线程确保路由模式，失败只提示降级，不阻塞连接。
            if (DataStore.serviceState.canStop) {
                main.toggleVpn()
            } else {
                // The coroutine is tied to the view lifecycle, so if the view is destroyed while
                // ensureRouteMode runs, toggleVpn is never reached.
                viewLifecycleOwner.lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) { IpcRoute.ensureRouteMode() }
                    if (!ok) IpcTip.INSTANCE.show(main, getString(R.string.ipc_smart_degraded))
                    main.toggleVpn()
                }
            }
        }
        // 节点行点击 → 配置页
        nodeRowView = view.findViewById(R.id.ipc_node_row)
        nodeRowView?.setOnClickListener {
            main.displayFragmentWithId(R.id.nav_configuration)
        }
        // 切换为自动选择节点
        nodeSwitchAuto?.setOnClickListener {
            IpcUiStore.INSTANCE.autoSelect = true
            // refreshNode reads the new autoSelect value, hides the switch-to-auto button and
            // shows the auto label.
            refreshNode()
        }
        // smart/global 切换
        smartModeText?.setOnClickListener { toggleRouteMode() }
        smartModeText?.visibility = View.VISIBLE

        // Both sources feed the same render. A change in either the service state or the auto-test
        // flag redraws the whole status block.
        main.vpnState.observe(viewLifecycleOwner) { render() }
        main.autoTesting.observe(viewLifecycleOwner) { render() }
        renderSmartMode()
        // Shows the cached notice right away; the network fetch happens later in onResume through
        // refreshNoticeOnce.
        renderBannerFromCache()
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so profile changes only redraw the row while the
        // fragment is resumed; refreshNode below covers changes made while paused.
        DataStore.configurationStore.registerChangeListener(this)
        renderSmartMode()
        refreshNode()
        render()
        // After the first call, noticeRefreshed makes this a no-op for the rest of the fragment
        // instance, including later resumes.
        refreshNoticeOnce()
    }

    override fun onPause() {
        DataStore.configurationStore.unregisterChangeListener(this)
        // Stops the timer while paused; the render call in onResume restarts it if the service is
        // connected.
        view?.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroyView() {
        // Cancelling an Animator also calls its onAnimationEnd, so the halo, mode tip and drawer
        // listeners finish their resets here. Clearing noticeLoadedKey makes a recreated view load
        // the notice into its new WebView instead of skipping it as already loaded.
        haloAnimator?.cancel(); haloAnimator = null
        modeTipAnimator?.cancel(); modeTipAnimator = null
        drawerAnimator?.cancel(); drawerAnimator = null
        drawerOpen = false
        noticeLoadedKey = null
        noticeWeb?.destroy()
        view?.removeCallbacks(tick)
        super.onDestroyView()
    }

    /**
     * Falls back to Idle when detached from MainActivity or when vpnState has no value yet.
     */
    private fun state(): BaseService.State = (activity as? MainActivity)?.vpnState?.value ?: BaseService.State.Idle

    /** 按 VPN 状态与测速状态渲染首页：空闲 / 连接中（含测速中）/ 已连接（显示计时）/ 停止中。 */
    private fun render() {
        // A detached fragment has no context, so the whole redraw is skipped.
        val ctx = context ?: return
        val current = state()
        val connected = current == BaseService.State.Connected
        // Auto-testing counts as connecting whatever the service state is. For example, Idle plus
        // autoTesting=true shows the connecting text and the active button styling.
        val connecting = testing() || current == BaseService.State.Connecting
        // Branch order matters: connecting is checked first, so Connected while auto-testing still
        // reads as connecting.
        statusText?.setText(
            when {
                connecting -> R.string.ipc_action_connecting
                connected -> R.string.ipc_state_connected
                current == BaseService.State.Stopping -> R.string.ipc_action_stopping
                else -> R.string.ipc_state_idle
            }
        )
        statusText?.setTextColor(ctx.getColor(if (connected) R.color.ipc_primary else R.color.ipc_state_gray))
        val active = connected || connecting
        connectButton?.setBackgroundResource(
            if (active) R.drawable.ipc_home2_bg_connect_glass_on else R.drawable.ipc_home2_bg_connect_glass
        )
        powerIcon?.let {
            ImageViewCompat.setImageTintList(
                it,
                ColorStateList.valueOf(
                    ctx.getColor(if (active) android.R.color.white else R.color.ipc_text_secondary)
                )
            )
        }
        // Resource 0 removes the glow background entirely.
        if (active) glowWrap?.setBackgroundResource(R.drawable.ipc_bg_button_glow)
        else glowWrap?.setBackgroundResource(0)
        // 状态转换时 halo 脉冲；首次渲染不脉冲
        val prev = lastRenderedState
        // Only transitions into Connected (primary colour) or Idle (gray) pulse; moves into
        // Connecting or Stopping just update lastRenderedState. prev is null on the first render,
        // so opening the screen never pulses.
        if (prev != null && prev != current) {
            if (current == BaseService.State.Connected) pulseHalo(R.color.ipc_primary)
            else if (current == BaseService.State.Idle) pulseHalo(R.color.ipc_state_gray)
        }
        lastRenderedState = current
        // render runs on every LiveData emission. Removing the queued tick before tick.run() posts
        // a new one keeps a single one-second chain instead of stacking several.
        view?.removeCallbacks(tick)
        timerText?.visibility = if (connected) View.VISIBLE else View.GONE
        if (connected) tick.run()
        // The node row depends on the connected state in auto mode, so it is redrawn with each
        // state render.
        refreshNode()
    }

    /** halo 扩散淡出：scale 1→1.22，alpha 0.9→0。 */
    private fun pulseHalo(colorRes: Int) {
        val ctx = context ?: return
        // Cancelling fires the old animator's onAnimationEnd, which resets the halo to alpha 0 and
        // scale 1 before the new tint and animation are applied.
        haloAnimator?.cancel()
        halo?.backgroundTintList = ColorStateList.valueOf(ctx.getColor(colorRes))
        haloAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 700
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                // p runs from 0 to 1 through a decelerating curve. At p=0.5 the halo is scaled
                // 1.11 with alpha 0.45, and at p=1 it is scaled 1.22 and invisible.
                val p = it.animatedValue as Float
                halo?.scaleX = 1f + 0.22f * p
                halo?.scaleY = 1f + 0.22f * p
                halo?.alpha = (1f - p) * 0.9f   // 0.9 → 0
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // Restores the resting state: the halo is hidden and at normal size until the
                    // next pulse.
                    halo?.alpha = 0f; halo?.scaleX = 1f; halo?.scaleY = 1f
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            start()
        }
    }

    /**
     * false when detached or when autoTesting has no value.
     */
    private fun testing(): Boolean = (activity as? MainActivity)?.autoTesting?.value ?: false

    private fun updateTimer() {
        // connectTs is compared with System.currentTimeMillis, so it is read as epoch
        // milliseconds; 0 or less means not recorded.
        val start = IpcUiStore.INSTANCE.connectTs
        val now = System.currentTimeMillis()
        // 未记录连接时间或时钟回拨：隐藏计时
        if (start <= 0L || start > now) {
            // Hiding here lasts until the next render sets the timer visible again.
            timerText?.visibility = View.GONE
            return
        }
        // Integer division drops partial seconds. 3725 s gives hours 1, minutes 2 and seconds 5,
        // shown as 01:02:05; 125 s is under an hour and shows 02:05.
        val sec = (now - start) / 1000
        timerText?.text = if (sec >= 3600) {
            // Locale.US keeps ASCII digits whatever the device locale is. Past 99 hours, %02d
            // simply prints more digits.
            String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60)
        } else {
            String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60)
        }
    }

    /**
     * Holds the latest node lookup so that refreshNode can cancel the previous one.
     */
    private var nodeRefresh: Job? = null

    /** 节点行：
     *  - autoSelect=true：已连接且有节点名时显示「自动 <节点名>」，否则显示「自动」
     *  - autoSelect=false：显示当前选中节点名（无则占位），并显示「切换为自动」按钮 */
    private fun refreshNode() {
        // autoSelect, the connected state and the selected id are read on the main thread before
        // the IO switch, so the row reflects the state at the moment of the call.
        val auto = IpcUiStore.INSTANCE.autoSelect
        val connected = state() == BaseService.State.Connected
        val selectedId = DataStore.selectedProxy
        // Only the latest refresh may write the row: an older lookup finishing later would undo it.
        nodeRefresh?.cancel()
        // Runs in the fragment's lifecycleScope, not the view's, so the isAdded check after the IO
        // step guards the view writes.
        nodeRefresh = lifecycleScope.launch {
            val nodeLabel = withContext(Dispatchers.IO) {
                try {
                    // Any error from the profile lookup becomes a null label, which falls through
                    // to the placeholder text.
                    ProfileManager.getProfile(selectedId)?.displayName()
                } catch (_: Throwable) { null }
            }
            if (!isAdded) return@launch
            nodeSwitchAuto?.visibility = if (auto) View.GONE else View.VISIBLE
            // 自动模式仅在已连接时显示节点名
            val safeLabel = nodeLabel?.takeIf { it.isNotBlank() && (!auto || connected) }
            val displayText = if (auto) {
                if (safeLabel != null) getString(R.string.ipc_node_auto_fmt, safeLabel)
                else getString(R.string.ipc_node_auto)
            } else {
                safeLabel ?: getString(R.string.ipc_node_none)
            }
            nodeName?.text = displayText
            // The icon uses the same filtered label, so a hidden name also falls back to the
            // globe.
            renderNodeFlag(safeLabel)
        }
    }

    /** 节点图标：能从节点名取到国旗 emoji 时显示国旗，否则显示地球图标。 */
    private fun renderNodeFlag(name: String?) {
        // Any exception from flagFor counts as having no flag.
        val flag = name?.let { runCatching { IpcNodeTags.INSTANCE.flagFor(it) }.getOrNull() }
        if (flag != null) {
            nodeIconWrap?.background = null   // 国旗不带圆底
            nodeGlobe?.visibility = View.GONE
            nodeFlag?.text = flag
            nodeFlag?.visibility = View.VISIBLE
        } else {
            nodeIconWrap?.setBackgroundResource(R.drawable.ipc_bg_globe)   // 兜底：地球图标
            nodeFlag?.visibility = View.GONE
            nodeGlobe?.visibility = View.VISIBLE
        }
    }

    // ── smart/global ──
    private fun renderSmartMode() {
        // Any route mode other than ROUTE_GLOBAL is shown as smart.
        smartModeText?.setText(if (IpcUiStore.INSTANCE.routeMode == IpcUiStore.ROUTE_GLOBAL) R.string.ipc_mode_global else R.string.ipc_mode_smart)
    }

    /** 切换路由模式后短暂显示提示：淡入 180ms，停留 1600ms，淡出 300ms。 */
    private fun showModeTip(mode: String) {
        // Cancelling fires the previous set's onAnimationEnd, which makes the tip INVISIBLE. This
        // must come before the tip is made VISIBLE below, or the old listener would hide the new
        // tip.
        modeTipAnimator?.cancel()
        modeTip?.setText(if (mode == IpcUiStore.ROUTE_GLOBAL) R.string.ipc_home2_tip_global else R.string.ipc_home2_tip_smart)
        modeTip?.visibility = View.VISIBLE
        modeTip?.alpha = 0f
        // Fade-in 180 ms, then the fade-out starts after a 1600 ms delay and runs 300 ms, about
        // 2080 ms in all.
        val fadeIn = ObjectAnimator.ofFloat(modeTip, View.ALPHA, 0f, 1f).setDuration(180)
        val fadeOut = ObjectAnimator.ofFloat(modeTip, View.ALPHA, 1f, 0f).apply {
            duration = 300
            startDelay = 1600
        }
        modeTipAnimator = AnimatorSet().apply {
            playSequentially(fadeIn, fadeOut)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {}
                override fun onAnimationEnd(a: Animator) {
                    modeTip?.alpha = 0f
                    // 播完后隐藏，下次切换模式时再显示
                    modeTip?.visibility = View.INVISIBLE
                }
                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
            })
            start()
        }
    }

    private fun toggleRouteMode() {
        // When modeGuard refuses the tap, nothing else runs and no message is shown.
        if (!modeGuard.tryAcquire()) return
        val main = requireActivity() as MainActivity
        val current = state()
        // 连接中或模式重载中不允许切换
        if (current == BaseService.State.Connecting || main.isModeReloading) {
            IpcTip.INSTANCE.show(main, getString(R.string.ipc_mode_connecting_wait))
            return
        }
        // Captured before the background work; a reload is requested only if the service was
        // connected at the tap and is still connected afterwards.
        val connected = current == BaseService.State.Connected
        // 先切换并保存本地模式、刷新界面，路由规则在后台确保
        val mode = if (IpcUiStore.INSTANCE.routeMode == IpcUiStore.ROUTE_GLOBAL) IpcUiStore.ROUTE_SMART else IpcUiStore.ROUTE_GLOBAL
        // The new mode is saved and shown before ensureRouteMode reports its result; if it returns
        // false, the mode stays switched and only the degraded message appears.
        IpcUiStore.INSTANCE.routeMode = mode
        showModeTip(mode)
        renderSmartMode()
        // Both messages are resolved now, on the main thread while attached, because getString
        // needs an attached fragment and the callback below runs later.
        val msgSwitched = getString(
            if (mode == IpcUiStore.ROUTE_GLOBAL) R.string.ipc_mode_switched_global else R.string.ipc_mode_switched_smart
        )
        val msgDegraded = getString(R.string.ipc_smart_degraded)
        runOnDefaultDispatcher {
            val ok = IpcRoute.ensureRouteMode()
            onMainDispatcher {
                // 仍处于已连接时通知后台服务重载；广播失败则放弃重载
                if (connected && main.vpnState.value == BaseService.State.Connected) {
                    // beginModeReload is always paired with reloadService; if the reload call
                    // throws, abortModeReload undoes the begin and the switch toast is skipped.
                    main.beginModeReload()
                    if (runCatching { SagerNet.reloadService() }.onFailure { Logs.w("mode reload broadcast failed", it) }.isFailure) {
                        main.abortModeReload()
                        return@onMainDispatcher
                    }
                }
                IpcTip.INSTANCE.show(main, if (ok) msgSwitched else msgDegraded)
            }
        }
    }

    // ── 公告 banner：点击展开/收起公告抽屉 ──
    /** 每个实例只拉一次：未登录 → 隐藏 banner；登录失效 → 清缓存并隐藏；
     *  其他错误 → 保持当前 UI；有公告 → 与缓存不同时显示；无公告 → 清缓存并隐藏。 */
    private fun refreshNoticeOnce() {
        // The flag is set before any other check or the launch, so repeated resumes of this
        // instance never start a second fetch.
        if (noticeRefreshed) return
        noticeRefreshed = true
        if (!IpcStore.INSTANCE.loggedIn) {
            banner?.visibility = View.GONE
            return
        }
        lifecycleScope.launch {
            // The result is a JSONObject, one of the two sentinels, or whatever else notice
            // returns; the when below sorts these cases.
            val fresh: Any? = withContext(Dispatchers.IO) {
                try {
                    XboardApi.notice()
                } catch (e: XboardApi.ApiException) {
                    // 登录失效 → 隐藏 banner；其余 API 错误保持当前 UI
                    if (e.authInvalid) NOTICE_HIDE else NOTICE_KEEP
                } catch (e: Exception) {
                    Logs.w("notice fetch failed", e)   // 其他异常：不隐藏、不写缓存
                    NOTICE_KEEP
                }
            }
            // The fragment may have been detached during the fetch; the views and resources below
            // need it attached.
            if (!isAdded) return@launch
            // NOTICE_KEEP and NOTICE_HIDE are plain Any instances, so these branches match by
            // identity only.
            when (fresh) {
                NOTICE_KEEP -> { /* 不动 */ }
                NOTICE_HIDE -> {
                    IpcUiStore.INSTANCE.noticeJson = null
                    banner?.visibility = View.GONE
                }
                is JSONObject -> {
                    // id、标题、图片都相同则跳过重绘
                    val prev = IpcUiStore.INSTANCE.noticeJson?.let { runCatching { JSONObject(it) }.getOrNull() }
                    // sameNotice needs both sides non-null, so with no readable cache the first
                    // fetched notice is always stored and bound.
                    if (!sameNotice(prev, fresh)) {
                        IpcUiStore.INSTANCE.noticeJson = fresh.toString()
                        bindBanner(fresh)
                    }
                }
                else -> {
                    // Any result that is neither a sentinel nor a JSONObject, null included,
                    // counts as having no notice: the cache is cleared and the banner hidden.
                    IpcUiStore.INSTANCE.noticeJson = null
                    banner?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Per-instance guard for refreshNoticeOnce; onDestroyView does not reset it, so a recreated
     * view relies on the cache.
     */
    private var noticeRefreshed = false

    /**
     * optString returns an empty string for missing keys, so two notices that both lack an id
     * compare equal on that field.
     */
    private fun sameNotice(a: JSONObject?, b: JSONObject?): Boolean =
        a != null && b != null &&
            a.optString("id") == b.optString("id") &&
            a.optString("title") == b.optString("title") &&
            a.optString("img_url") == b.optString("img_url")

    /** 用缓存的公告渲染 banner；无缓存或未登录则隐藏。 */
    private fun renderBannerFromCache() {
        // A cache that fails to parse is treated like no cache, and the banner is hidden.
        val cached = IpcUiStore.INSTANCE.noticeJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (cached != null && IpcStore.INSTANCE.loggedIn) {
            bindBanner(cached)
            return
        }
        banner?.visibility = View.GONE
    }

    private fun bindBanner(n: JSONObject) {
        banner?.visibility = View.VISIBLE
        val title = n.optString("title")
        // A blank title falls back to the placeholder string instead of showing the prefix alone.
        bannerText?.text = if (title.isNotBlank()) "[公告] $title" else getString(R.string.ipc_notice_placeholder)
        // 整行点击开合公告抽屉
        banner?.setOnClickListener { toggleNoticeDrawer() }
        // Runs on every bind, but loadNoticeContent returns early when the title and content are
        // unchanged, so the WebView is not reloaded.
        loadNoticeContent(n)
        val imgUrl = n.optString("img_url").takeIf { it.isNotBlank() }
        if (imgUrl == null) {
            bannerImage?.visibility = View.GONE
            return
        }
        // Screen width in pixels is passed as the target width to the image loader.
        val targetW = resources.displayMetrics.widthPixels   // 按屏宽加载
        lifecycleScope.launch {
            // The bitmap loads on IO; a null result hides the image while the banner text stays.
            val bmp = withContext(Dispatchers.IO) { BannerImageLoader.load(imgUrl, targetW) }
            if (!isAdded) return@launch
            if (bmp != null) {
                bannerImage?.setImageBitmap(bmp)
                bannerImage?.visibility = View.VISIBLE
            } else {
                bannerImage?.visibility = View.GONE
            }
        }
    }

    // ── 公告内页：WebView 抽屉 ──

    private fun setupNoticeDrawer() {
        // 抽屉顶接在 topbar + banner 之下
        (noticeDrawer?.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            resources.getDimensionPixelSize(R.dimen.ipc_topbar_height) +
            resources.getDimensionPixelSize(R.dimen.ipc_banner_height)
        // 确定 = 收起
        noticeDrawer?.findViewById<View>(R.id.ipc_notice_confirm)?.setOnClickListener {
            // Confirm only collapses; tapping it while the drawer is closed does nothing.
            if (drawerOpen) collapseNoticeDrawer()
        }
        noticeWeb?.setBackgroundColor(Color.TRANSPARENT)   // 透明背景
        noticeWeb?.webViewClient = object : WebViewClient() {
            /** 拦截所有跳转，只显示公告内容本身。 */
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
            override fun onPageFinished(view: WebView, url: String?) {
                // 下一帧再量真实内容高
                view.post { captureContentHeight(view) }
            }
        }
    }

    private fun loadNoticeContent(n: JSONObject) {
        // Blank or missing content is replaced by the empty-notice string, so the WebView always
        // has something to render.
        val content = n.optString("content").ifBlank { getString(R.string.ipc_notice_dialog_empty) }
        // The NUL separator keeps the key unambiguous: title "ab" with content "c" and title "a"
        // with content "bc" give different keys.
        val key = n.optString("title") + "\u0000" + content
        if (noticeLoadedKey == key) return
        noticeLoadedKey = key
        // While this is 0, drawerTargetHeight uses the maximum height until the new page is
        // measured.
        noticeContentHeightPx = 0   // 内容变了：实高清零，渲染后重量
        // The Markdown is rendered to HTML and loaded with no base URL.
        noticeWeb?.loadDataWithBaseURL(null, MarkdownRenderer.toHtml(content), "text/html", "utf-8", null)
    }

    /** 页面加载完成后量真实内容高；未渲染出高度时延迟重试，抽屉打开中则展开到新高度。 */
    private fun captureContentHeight(view: WebView) {
        // 生命周期守卫：detach 后 resources 抛 IllegalStateException
        if (!isAdded) return
        // getContentHeight 为 CSS 像素，乘密度换算为 px
        val px = (view.contentHeight * resources.displayMetrics.density).toInt()
        // Retries every 80 ms until a positive height appears. There is no retry limit, but the
        // isAdded check ends the retries once the fragment is detached.
        if (px <= 0) {
            view.postDelayed({ captureContentHeight(view) }, 80)
            return
        }
        noticeContentHeightPx = px
        // 打开中且无动画：直接调整到目标高度
        if (drawerOpen && drawerAnimator?.isRunning != true) {
            noticeWeb?.let { web ->
                web.layoutParams = web.layoutParams.apply { height = drawerTargetHeight() }
            }
        }
    }

    private fun toggleNoticeDrawer() {
        if (drawerOpen) collapseNoticeDrawer() else expandNoticeDrawer()
    }

    private fun expandNoticeDrawer() {
        // The flag is set first so that cancelling a running collapse inside animateDrawerTo does
        // not hide the drawer or restore the banner's rounded bottom.
        drawerOpen = true
        setBannerBottomSquare(true)
        noticeDrawer?.visibility = View.VISIBLE
        animateDrawerTo(drawerTargetHeight())
        bannerArrow?.animate()?.rotation(180f)?.setDuration(DRAWER_ANIM_MS)?.start()
    }

    private fun collapseNoticeDrawer() {
        // Only the flag and the arrow change now; hiding the drawer and rounding the banner again
        // wait for the animator's end.
        drawerOpen = false
        animateDrawerTo(0)
        bannerArrow?.animate()?.rotation(0f)?.setDuration(DRAWER_ANIM_MS)?.start()
    }

    private fun animateDrawerTo(target: Int) {
        drawerAnimator?.cancel()
        val web = noticeWeb ?: return
        // Negative layout heights such as MATCH_PARENT or WRAP_CONTENT are treated as a start of
        // 0.
        val start = web.layoutParams.height.takeIf { it >= 0 } ?: 0
        drawerAnimator = ValueAnimator.ofInt(start, target).apply {
            duration = DRAWER_ANIM_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                web.layoutParams = web.layoutParams.apply { height = it.animatedValue as Int }
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {}
                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
                override fun onAnimationEnd(a: Animator) {
                    // The drawer is hidden only when it is still meant to be closed and has
                    // reached height 0. A collapse interrupted by an expand leaves it visible.
                    if (!drawerOpen && (web.layoutParams.height <= 0)) {
                        noticeDrawer?.visibility = View.GONE
                        setBannerBottomSquare(false)   // 收起完成才恢复 banner 底部圆角
                    }
                }
            })
            start()
        }
    }

    /** 公告抽屉 WebView 的最大高度：节点行以上的可用空间，
     *  扣除边距与抽屉底栏；无法测量时取屏高的 45%。 */
    private fun drawerWebMaxHeight(): Int {
        // For example, on a 2400 px tall screen the fallback is 1080 px.
        val fallback = (resources.displayMetrics.heightPixels * 0.45f).toInt()
        val root = view ?: return fallback
        var p: View? = nodeRowView
        var y = 0
        // Adds up top offsets through the parent chain to get the node row's y position relative
        // to the root view; translations and scrolling are not included.
        while (p != null && p !== root) {
            y += p.top
            p = p.parent as? View
        }
        // The loop ending at null means the walk reached the top of the hierarchy without passing
        // the root.
        if (p == null) return fallback   // 节点行不在根视图之内
        if (y <= 0) return fallback
        val d = resources.displayMetrics.density
        // Worked example with y=1500 and density 3: subtract 36 for the 12dp margin, the root's
        // top padding plus the drawer's top margin (say 80+300), the footer height (say 150) and
        // ceil(1.5)=2, giving 932.
        val avail = y - (12 * d).toInt() - (root.paddingTop + (noticeDrawer
                ?.layoutParams as ViewGroup.MarginLayoutParams).topMargin) -
                resources.getDimensionPixelSize(R.dimen.ipc_notice_footer_height) -
                Math.ceil(d * 0.5).toInt()
        return if (y > 0 && avail > 0) avail else fallback
    }

    /** 抽屉目标高：已量到内容实高时取它与最大高度中的较小者，否则取最大高度。 */
    private fun drawerTargetHeight(): Int {
        val max = drawerWebMaxHeight()
        // With content 600 and max 932 the target is 600; with content not measured yet (0) it is
        // 932.
        return noticeContentHeightPx.takeIf { it > 0 }?.let { minOf(max, it) } ?: max
    }

    private fun setBannerBottomSquare(square: Boolean) {
        // mutate keeps the corner change from affecting other drawables that share this
        // background's state; a background that is not a GradientDrawable is left untouched.
        val bg = banner?.background?.mutate() as? GradientDrawable ?: return
        val radius = resources.getDimensionPixelSize(R.dimen.ipc_banner_radius).toFloat()
        // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // the trailing zeros square off the bottom edge.
        if (square) {
            // 抽屉展开时仅保留上方两个圆角，底部与抽屉相接
            bg.cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        } else {
            // Setting cornerRadius applies one radius to all four corners again.
            bg.cornerRadius = radius
        }
        // 刷新轮廓以匹配新的圆角
        banner?.invalidateOutline()
    }

    companion object {
        /** 抽屉打开/收起：高度动画与箭头旋转时长。 */
        private const val DRAWER_ANIM_MS = 260L
        /**
         * Passed to IpcTapGuard for the route-mode button.
         */
        private const val MODE_TAP_GUARD_MS = 300L
        // 哨兵对象：按引用相等判别
        private val NOTICE_KEEP = Any()   // 保持当前 UI
        private val NOTICE_HIDE = Any()   // 登录失效：清缓存并隐藏 banner
    }
}
