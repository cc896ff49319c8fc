package com.ixdato.client.ui

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bestssr.client.R
import com.google.android.material.button.MaterialButton
import com.ixdato.client.panel.DailySubSync
import com.ixdato.client.panel.IpcPanelCache
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.IpcSubscription
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.util.IpcTapGuard
import com.ixdato.client.ui.util.IpcTip
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnLifecycleDispatcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/**
 * "我的" tab card, two states only:
 *  - logged out: panel email/password login.
 *  - logged in: identity row + active-package block
 *    (plan pill + expiry + traffic progress + update-subscription).
 */
class IpcAccountFragment : Fragment(R.layout.ipc_my2_account) {

    companion object {
        private const val PLACEHOLDER = "—"
        private const val SUBSCRIPTION_COOLDOWN_MS = 3000L
    }

    // Login state this view was last bound to; onResume re-binds when it no
    // longer matches IpcStore's state.
    private var lastBoundLoggedIn: Boolean? = null

    private var loginCard: View? = null
    private var accountCard: View? = null
    private var emailInput: EditText? = null
    private var passwordInput: EditText? = null
    internal var loginButton: MaterialButton? = null
    private var emailText: TextView? = null
    private var planPill: TextView? = null
    private var expireText: TextView? = null
    private var trafficUsed: TextView? = null
    private var trafficTotal: TextView? = null
    private var trafficBar: ProgressBar? = null
    private var trafficTip: TextView? = null

    // Per-tap debounce for the subscription sync: rapid taps would each call
    // Xboard getSubscribe.
    private val subscriptionGuard = IpcTapGuard(SUBSCRIPTION_COOLDOWN_MS)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loginCard = view.findViewById(R.id.ipc_my2_login_card)
        accountCard = view.findViewById(R.id.ipc_my2_account_card)
        emailInput = view.findViewById(R.id.ipc_my2_email_input)
        passwordInput = view.findViewById(R.id.ipc_my2_password_input)
        loginButton = view.findViewById(R.id.ipc_my2_login_button)
        emailText = view.findViewById(R.id.ipc_my2_email_text)
        planPill = view.findViewById(R.id.ipc_my2_plan_pill)
        expireText = view.findViewById(R.id.ipc_my2_expire_text)
        trafficUsed = view.findViewById(R.id.ipc_my2_traffic_used)
        trafficTotal = view.findViewById(R.id.ipc_my2_traffic_total)
        trafficBar = view.findViewById(R.id.ipc_my2_traffic_bar)
        trafficTip = view.findViewById(R.id.ipc_my2_traffic_tip)

        loginButton?.setOnClickListener {
            hideKeyboard()
            login()
        }
        view.findViewById<View>(R.id.ipc_my2_update_subscription).setOnClickListener {
            // Debounce per-tap (see SUBSCRIPTION_COOLDOWN_MS).
            if (!subscriptionGuard.tryAcquire()) return@setOnClickListener
            // On top of the tap guard, the button itself stops taking clicks for the same
            // cooldown.
            it.isClickable = false
            it.postDelayed({ it.isClickable = true }, SUBSCRIPTION_COOLDOWN_MS)
            updateSubscription()
        }

        bindState()
    }

    override fun onResume() {
        super.onResume()
        // Re-bind when the real auth state has moved away from what we last
        // bound so a retained View can't remain authenticated.
        if (lastBoundLoggedIn != null && lastBoundLoggedIn != IpcStore.INSTANCE.loggedIn) {
            bindState()
        }
        DailySubSync.onMyPageVisible()
    }

    private fun bindState() {
        val loggedIn = IpcStore.INSTANCE.loggedIn
        lastBoundLoggedIn = loggedIn
        loginCard?.visibility = if (loggedIn) View.GONE else View.VISIBLE
        accountCard?.visibility = if (loggedIn) View.VISIBLE else View.GONE
        // Logged out: no account fetch, but the parent still syncs its login UI.
        if (!loggedIn) {
            (parentFragment as? MyFragment)?.syncLoginUi()
            return
        }
        // Shows the stored login email at once; renderAccount replaces it with the one from user
        // info when present.
        renderIdentity(IpcStore.INSTANCE.email.orEmpty())
        // Paint the last cached account snapshot immediately so the screen
        // is ready even if the network refresh below is slow or fails.
        // Then refresh.
        val cached = IpcPanelCache.account()
        if (cached != null) {
            renderAccount(cached.info, cached.subscribe)
        } else {
            planPill?.visibility = View.GONE
            expireText?.text = getString(R.string.ipc_expire_label, PLACEHOLDER)
            trafficUsed?.text = getString(R.string.ipc_my2_traffic_used, PLACEHOLDER)
            trafficTotal?.text = getString(R.string.ipc_my2_traffic_total, PLACEHOLDER)
            trafficBar?.progress = 0
            trafficTip?.visibility = View.GONE
        }
        fetchAccount()
        // Let the parent MyFragment sync its login-dependent UI.
        (parentFragment as? MyFragment)?.syncLoginUi()
    }

    private fun renderIdentity(email: String) {
        emailText?.text = email
    }

    // Fetches user info and subscription in parallel.
    // With a cached account already rendered, non-auth failures are only
    // logged and the cached view is kept. An auth expiry ends the session,
    // and a failed first load (no cache to fall back on) shows the error once.
    private fun fetchAccount() = runOnLifecycleDispatcher {
        // Read before the fetch, because putAccount below fills the cache and would hide a first
        // load.
        val hadCache = IpcPanelCache.account() != null
        try {
            // If either call fails, the other is cancelled and the exception reaches the catches
            // below.
            val (info, subscribe) = coroutineScope {
                val infoDeferred = async(Dispatchers.IO) { XboardApi.userInfo() }
                val subDeferred = async(Dispatchers.IO) { XboardApi.getSubscribe() }
                infoDeferred.await() to subDeferred.await()
            }
            IpcPanelCache.putAccount(info, subscribe)
            onMainDispatcher { renderAccount(info, subscribe) }
        } catch (e: XboardApi.ApiException) {
            if (e.authInvalid) {
                onSessionExpired()
            } else if (hadCache) {
                Logs.w("account refresh failed, cached view kept: ${e.message}")
            } else {
                onMainDispatcher {
                    snackbar(getString(R.string.ipc_request_failed, display(e)))
                }
            }
        } catch (e: Exception) {
            Logs.w(e)
            if (!hadCache) {
                onMainDispatcher {
                    snackbar(getString(R.string.ipc_request_failed, e.readableMessage))
                }
            }
        }
    }

    /**
     * Divides by 2^30. For example, 1610612736 bytes gives "1.50 GB". Locale.US keeps the decimal
     * point as "." whatever the device locale.
     */
    private fun formatGB(bytes: Long) = String.format(Locale.US, "%.2f GB", bytes / 1073741824.0)

    private fun hideKeyboard() {
        val target = activity?.currentFocus ?: view ?: return
        val token = target.windowToken ?: return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(token, 0)
    }

    private fun login() {
        val email = emailInput!!.text.toString().trim()
        val password = passwordInput!!.text.toString().trim()
        if (email.isEmpty() || password.isEmpty()) {
            snackbar(getString(R.string.ipc_input_required))
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            snackbar(getString(R.string.ipc_email_invalid))
            return
        }
        loginButton?.isEnabled = false
        runOnLifecycleDispatcher {
            try {
                val data = XboardApi.login(email, password)
                // isNull is checked first because optString turns a JSON null into the text
                // "null", which would pass the blank check.
                val authData = if (data.isNull("auth_data")) "" else data.optString("auth_data")
                if (authData.isBlank()) {
                    throw Exception("auth_data missing")
                }
                IpcStore.INSTANCE.authData = authData
                IpcStore.INSTANCE.email = email
                // Account isolation: when the login uuid differs from the
                // persisted last-seen one, clear the previous account's
                // scoped data.
                var subFetched = true
                val sub = try {
                    XboardApi.getSubscribe()
                } catch (e: Exception) {
                    Logs.w(e)
                    subFetched = false
                    // If the subscription can't be fetched, login still succeeds. An empty object
                    // gives no uuid, so no account data is cleared and lastAccountUuid is left as
                    // it is.
                    JSONObject()
                }
                // Same null guard as auth_data. A blank or missing uuid counts as unknown.
                val uuid = if (sub.isNull("uuid")) null else sub.optString("uuid").takeIf { s -> s.isNotBlank() }
                val last = IpcStore.INSTANCE.lastAccountUuid
                // Data is cleared only when both uuids are known and differ. A first login, with
                // no stored uuid, never clears anything.
                if (uuid != null && last != null && uuid != last) {
                    Logs.d("login: account switched, clearing previous account data")
                    IpcSubscription.clearAccountScopedData()
                }
                // The uuid is stored only after the comparison above; storing it first would hide
                // a switch.
                if (uuid != null) IpcStore.INSTANCE.lastAccountUuid = uuid
                val hasActivePlan = IpcSubscription.hasActivePlan(sub)
                onMainDispatcher {
                    passwordInput?.setText("")
                    snackbar(getString(R.string.ipc_login_success))
                    // No plan: no auto-import. Tell the user why nodes
                    // aren't being pulled in; an unknown plan (failed fetch) tells nothing.
                    if (!hasActivePlan && subFetched) {
                        snackbar(getString(R.string.ipc_no_active_plan))
                    }
                    // Binds the logged-in state before the subscription import below, so the
                    // account card shows without waiting for the import.
                    bindState()
                }
                // Subscription import is best-effort: failures are only
                // logged, never toasted.
                if (hasActivePlan) {
                    val url = sub.optString("subscribe_url")
                    if (url.isNotBlank()) {
                        val ok = runCatching { IpcSubscription.ensureGroupAwait(url) }
                            .onFailure { Logs.w(it) }
                            .getOrDefault(false)
                        if (!ok) {
                            Logs.w("login: subscription update failed (silent)")
                        }
                    }
                }
            } catch (e: XboardApi.ApiException) {
                onMainDispatcher {
                    snackbar(getString(R.string.ipc_login_failed, display(e)))
                }
            } catch (e: Exception) {
                Logs.w(e)
                onMainDispatcher {
                    snackbar(getString(R.string.ipc_login_failed, e.readableMessage))
                }
            } finally {
                // The button is re-enabled on success and on every failure path.
                onMainDispatcher { loginButton?.isEnabled = true }
            }
        }
    }

    private suspend fun onSessionExpired() {
        IpcStore.INSTANCE.clear()
        onMainDispatcher {
            snackbar(getString(R.string.ipc_session_expired))
            bindState()
        }
    }

    internal fun renderAccount(info: JSONObject, subscribe: JSONObject) {
        // Show the email from user info, falling back to the one stored at
        // login.
        val email = info.optString("email").ifBlank { IpcStore.INSTANCE.email.orEmpty() }
        renderIdentity(email)

        // Plan pill (hidden when there is no plan name) + expiry. The expiry
        // text and color follow the expiry timestamp and the plan state.
        val hasActivePlan = IpcSubscription.hasActivePlan(subscribe)
        val plan = subscribe.optJSONObject("plan")
        // optString gives "" for a missing name, so blank names count as no plan.
        val planName = plan?.optString("name")?.takeIf { !it.isNullOrBlank() }
        planPill?.visibility = if (planName != null) View.VISIBLE else View.GONE
        if (planName != null) planPill?.text = planName

        val expiredAt = subscribe.optLong("expired_at", 0)
        // expired_at is in epoch seconds, and 0 means no expiry date. Only a positive value before
        // the current second counts as expired. For example, 0 is never expired, and any past
        // timestamp is.
        val isExpired = expiredAt in 1 until (System.currentTimeMillis() / 1000)
        // A real expiry date wins. With no date, an active plan reads as never expiring, and
        // anything else shows the placeholder.
        val expireStr = when {
            expiredAt > 0 -> {
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(Date(expiredAt * 1000))
                if (isExpired) getString(R.string.ipc_expire_expired, date) else date
            }

            hasActivePlan -> getString(R.string.ipc_expire_never)

            else -> PLACEHOLDER
        }
        expireText?.text = getString(R.string.ipc_expire_label, expireStr)
        expireText?.setTextColor(
            requireContext().getColor(
                if (isExpired) R.color.ipc_my2_red else R.color.ipc_my2_text_dark,
            ),
        )

        // Used traffic is the sum of upload and download bytes.
        val used = subscribe.optLong("u") + subscribe.optLong("d")
        val total = subscribe.optLong("transfer_enable")
        trafficUsed?.text = getString(R.string.ipc_my2_traffic_used, formatGB(used))
        trafficTotal?.text = getString(R.string.ipc_my2_traffic_total, formatGB(total))
        // Usage as a percentage of the quota. For example, 8 GB used of 10 GB gives 80.0, which
        // shows the warning tip. A zero quota gives 0.0 instead of dividing by zero.
        val ratio = if (total > 0) used * 100.0 / total else 0.0
        // Usage can go past the quota, so the bar is capped at 100. The uncapped ratio still goes
        // to the tip.
        trafficBar?.progress = ratio.toInt().coerceAtMost(100)
        renderTrafficTip(total, ratio)
    }

    // Usage tips: >=70% warn, 100% error; hidden otherwise.
    private fun renderTrafficTip(total: Long, ratio: Double) {
        // With no positive quota the ratio is always 0.0, so no tip is shown.
        if (total <= 0L || ratio < 70.0) {
            trafficTip?.visibility = View.GONE
            return
        }
        // 100% or more uses the error style, and 70–99% uses the warning style.
        val full = ratio >= 100.0
        trafficTip?.visibility = View.VISIBLE
        trafficTip?.setText(if (full) R.string.ipc_traffic_tip_full else R.string.ipc_traffic_tip_high)
        trafficTip?.setBackgroundResource(if (full) R.drawable.ipc_accset_bg_error else R.drawable.ipc_accset_bg_warn)
        trafficTip?.setTextColor(
            requireContext().getColor(if (full) R.color.ipc_my2_red else R.color.ipc_accset_warn_text),
        )
    }

    private fun updateSubscription() = runOnLifecycleDispatcher {
        try {
            val sub = XboardApi.getSubscribe()
            // Keep the cached account data in step and refresh this screen's
            // expiry/traffic too.
            IpcPanelCache.updateSubscribe(sub)?.let { account ->
                onMainDispatcher { if (isAdded) renderAccount(account.info, account.subscribe) }
            }
            if (!IpcSubscription.hasActivePlan(sub)) {
                onMainDispatcher { snackbar(getString(R.string.ipc_no_active_plan)) }
                // With no active plan nothing is imported, so the node group is left untouched.
                return@runOnLifecycleDispatcher
            }
            val url = sub.optString("subscribe_url")
            if (url.isBlank()) {
                throw Exception("subscribe_url empty")
            }
            // Nodes are only counted when the import succeeded; a failed
            // import on an expired account gets the expiry reminder instead.
            val ok = IpcSubscription.ensureGroupAwait(url)
            // A failed import reports 0 nodes, so the message falls through to the expiry or
            // failure branch.
            val nodeCount = if (ok) IpcSubscription.currentNodeCount() else 0L
            val expiredAt = sub.optLong("expired_at", 0)
            val isExpired = expiredAt in 1 until (System.currentTimeMillis() / 1000)
            // An explicit user sync, so the result is always shown.
            // Outcomes: updated+count > updated > expiry reminder > generic
            // failure.
            onMainDispatcher {
                val msg = when {
                    ok && nodeCount > 0 ->
                        getString(R.string.ipc_subscription_updated_count, nodeCount)

                    ok -> getString(R.string.ipc_subscription_updated)

                    isExpired -> getString(R.string.ipc_sub_update_expired)

                    else -> getString(R.string.ipc_subscription_update_failed)
                }
                snackbar(msg)
            }
        } catch (e: XboardApi.ApiException) {
            if (e.authInvalid) {
                onSessionExpired()
            } else {
                onMainDispatcher {
                    snackbar(getString(R.string.ipc_request_failed, display(e)))
                }
            }
        } catch (e: Exception) {
            Logs.w(e)
            onMainDispatcher {
                snackbar(getString(R.string.ipc_subscription_update_failed))
            }
        }
    }

    // Themed bottom tip via IpcTip.
    internal fun snackbar(msg: String) = IpcTip.INSTANCE.show(activity, msg)

    /**
     * ApiException without a server message shows the generic network error text.
     */
    private fun display(e: XboardApi.ApiException): String = e.serverMessage ?: getString(R.string.ipc_network_error)

    // Re-bind the view to the current login state.
    fun rebind() = bindState()
}
