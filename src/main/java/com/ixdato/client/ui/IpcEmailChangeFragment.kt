/*
 * Lets a logged-in user change the account email. A new address is either typed in full or built
 * from a local part plus a whitelisted suffix. The user can request a verification code, which
 * starts a 60-second resend cooldown, and then submits through XboardApi.changeEmail, after which
 * the screen goes back. The fields cfg, balanceFen, cooldownUntilMs, sendingCode and busy are
 * shared state, and applyState re-derives every enabled flag, the banner and both button texts
 * from them, so it is called after each change. An auth-invalid API error on any request clears
 * the stored session and navigates back.
 */
package com.ixdato.client.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.InputFilter
import android.util.Patterns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bestssr.client.R
import com.google.android.material.button.MaterialButton
import com.ixdato.client.panel.IpcCapabilities
import com.ixdato.client.panel.IpcMoney
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.store.displayText
import com.ixdato.client.ui.util.IpcTip
import com.ixdato.client.ui.wallet.WalletFragment
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.ToolbarFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Change email. Visibility of every conditional row is driven by the dynamic config, never
 * hardcoded. The countdown only starts after a code is actually sent, and a previously granted
 * countdown is restored when the view is recreated from a saved monotonic deadline (survives
 * screen rotation). Insufficient balance shows an error banner and replaces the submit button
 * text — no error toast.
 */
class IpcEmailChangeFragment : ToolbarFragment(R.layout.ipc_fragment_email_change) {

    /**
     * Starts from the cached config and is replaced once by the refreshOnNavigate result; every
     * visibility, fee and input-mode decision reads this field.
     */
    private var cfg: IpcCapabilities.Config = IpcCapabilities.current()
    /**
     * Null means the balance is unknown: not loaded yet, the load failed, or the server sent a
     * JSON null. applyState only reports an insufficient balance when this value is known.
     */
    private var balanceFen: Long? = null

    // Countdown deadline on the elapsedRealtime clock; granted only after a successful send.
    private var cooldownUntilMs: Long = 0L
    /**
     * True only while sendEmailChangeCode is in flight; the finally block in sendCode resets it on
     * every outcome.
     */
    private var sendingCode = false
    /**
     * True while changeEmail is in flight; it disables every input. Each exit path of submitChange
     * resets it before checking isAdded, so it is reset even when the view is already gone.
     */
    private var busy = false

    private var currentEmail: TextView? = null
    private var newEmailInput: EditText? = null
    private var localRow: View? = null
    private var localInput: EditText? = null
    private var suffixSpinner: Spinner? = null
    private var codeRow: View? = null
    private var codeInput: EditText? = null
    private var sendButton: MaterialButton? = null
    private var passwordInput: EditText? = null
    private var banner: TextView? = null
    private var goRecharge: TextView? = null
    private var submit: MaterialButton? = null

    // null/empty whitelist → free single full-email input; otherwise local@suffix composition.
    private var suffixes: List<String> = emptyList()
    /**
     * Computed on every read, so it follows the latest suffixes assigned by bindEmailInputMode.
     */
    private val whitelistMode get() = suffixes.isNotEmpty()

    /**
     * The refresh coroutine only runs until its withContext suspends, so the synchronous bind and
     * applyState calls below render the cached config first. The coroutine rebinds once the
     * refreshed config arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.ipc_accset_row_email)

        currentEmail = view.findViewById(R.id.ipc_accset_current_email)
        newEmailInput = view.findViewById(R.id.ipc_accset_new_email)
        localRow = view.findViewById(R.id.ipc_accset_local_row)
        localInput = view.findViewById(R.id.ipc_accset_email_local)
        suffixSpinner = view.findViewById(R.id.ipc_accset_suffix_spinner)
        codeRow = view.findViewById(R.id.ipc_accset_code_row)
        codeInput = view.findViewById(R.id.ipc_accset_code)
        sendButton = view.findViewById(R.id.ipc_accset_send_code)
        passwordInput = view.findViewById(R.id.ipc_accset_current_password)
        banner = view.findViewById(R.id.ipc_accset_banner)
        goRecharge = view.findViewById(R.id.ipc_accset_go_recharge)
        submit = view.findViewById(R.id.ipc_accset_submit)

        // Falls back to the balance-unknown string when no email is cached; reloadBalance later
        // replaces it with a non-blank server email.
        currentEmail?.text = IpcStore.INSTANCE.email ?: getString(R.string.ipc_accset_balance_unknown)
        sendButton?.setOnClickListener { sendCode() }
        submit?.setOnClickListener { submitChange() }
        goRecharge?.setOnClickListener { (requireActivity() as MainActivity).displayFragment(WalletFragment()) }
        // Strip any '@' typed or pasted into the local part and show a tip.
        localInput?.filters = arrayOf(InputFilter { source, start, end, dest, _, _ ->
            var out: StringBuilder? = null
            // Returning null from an InputFilter accepts the input unchanged, so a copy is built
            // only once an '@' is seen. Example: pasting "ab@c" starts the copy as "ab", then
            // appends "c", giving "abc".
            for (i in start until end) {
                if (source[i] == '@') {
                    if (out == null) out = StringBuilder(source.subSequence(start, i))
                } else {
                    out?.append(source[i])
                }
            }
            // The tip fires once per filtered edit, not once per removed '@'.
            if (out != null) snackbar(getString(R.string.ipc_accset_local_no_at))
            out
        })

        if (savedInstanceState != null) {
            // Caps the restored deadline at one full cooldown from now. Example: a saved deadline
            // 40 s ahead stays as is, while anything beyond now + 60000 ms is clamped to 60 s.
            cooldownUntilMs = savedInstanceState.getLong(STATE_CODE_COOLDOWN_UNTIL, cooldownUntilMs)
                .coerceAtMost(SystemClock.elapsedRealtime() + CODE_COOLDOWN_SECONDS * 1000L)
        }

        // Refresh the config on navigate-in; the current config is rendered first and rebound once the refresh arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            val fresh = withContext(Dispatchers.IO) { IpcCapabilities.refreshOnNavigate() }
            // The fragment may have been detached while the request ran; rebinding then would call
            // requireContext and getString on a detached fragment.
            if (!isAdded) return@launch
            cfg = fresh
            bindConditionalRows()
            bindEmailInputMode()
            applyState()
        }
        bindConditionalRows()
        bindEmailInputMode()
        applyState()
        // The ticker is restarted only when a restored cooldown still has time left.
        if (cooldownLeft() > 0) startTicker()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the balance is refreshed when returning from the wallet screen.
        reloadBalance()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // An elapsedRealtime deadline stays valid across rotation because that clock does not
        // depend on wall-clock changes.
        outState.putLong(STATE_CODE_COOLDOWN_UNTIL, cooldownUntilMs)
    }

    override fun onDestroyView() {
        // Cancelling stops tick callbacks from touching views of a destroyed view hierarchy.
        ticker?.cancel()
        ticker = null
        super.onDestroyView()
    }

    /**
     * Rounds the remaining time up to whole seconds. 1500 ms gives (1500+999)/1000 = 2, 1 ms gives
     * 1, and -5000 ms gives -4, which is coerced to 0.
     */
    private fun cooldownLeft(): Int =
        (((cooldownUntilMs - SystemClock.elapsedRealtime()) + 999) / 1000).toInt().coerceAtLeast(0)

    private var ticker: CountDownTimer? = null
    /**
     * Cancels any earlier timer so only one ticks. Each tick redraws the seconds left, and
     * onFinish re-enables the send button through applyState.
     */
    private fun startTicker() {
        ticker?.cancel()
        val ms = cooldownUntilMs - SystemClock.elapsedRealtime()
        if (ms <= 0) return
        ticker = object : CountDownTimer(ms, 1000) {
            override fun onTick(millisUntilFinished: Long) { if (isAdded) applyState() }
            override fun onFinish() { if (isAdded) applyState() }
        }.start()
    }

    private fun bindConditionalRows() {
        codeRow?.visibility = if (cfg.emailChangeRequireVerify) View.VISIBLE else View.GONE
        passwordInput?.visibility = if (cfg.emailChangeRequirePassword) View.VISIBLE else View.GONE
    }

    private fun bindEmailInputMode() {
        // Reassigned on every bind, so a refreshed config can switch between the free-input and
        // whitelist layouts.
        suffixes = cfg.emailWhitelistSuffix
        localRow?.visibility = if (whitelistMode) View.VISIBLE else View.GONE
        newEmailInput?.visibility = if (whitelistMode) View.GONE else View.VISIBLE
        if (whitelistMode) {
            // The spinner shows formatted labels, but its positions index the raw suffixes list,
            // which composeNewEmail reads back by position.
            val items = suffixes.map { getString(R.string.ipc_accset_suffix_fmt, it) }
            val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, items)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            suffixSpinner?.adapter = adapter
            // Preselect the current email's domain if present in the list.
            val cur = IpcStore.INSTANCE.email.orEmpty()
            val dom = cur.substringAfter('@', "").trim().lowercase()
            val idx = suffixes.indexOf(dom)
            if (idx >= 0) suffixSpinner?.setSelection(idx)
        }
    }

    /** Composed new email (whitelist mode = local@suffix, else raw trimmed lowercase). */
    private fun composeNewEmail(): String =
        if (whitelistMode) {
            val local = localInput!!.text.toString().trim().lowercase()
            val sfx = suffixes.getOrNull(suffixSpinner!!.selectedItemPosition) ?: suffixes.first()
            "$local@$sfx"
        } else {
            newEmailInput!!.text.toString().trim().lowercase()
        }

    private fun applyState() {
        val feeFen = cfg.emailChangeFeeFen
        val bal = balanceFen
        // A zero fee never blocks. With fee 500 and balance 300 the form is blocked. With an
        // unknown balance the warning banner shows instead, using the balance-unknown text.
        val insufficient = feeFen > 0L && bal != null && bal < feeFen
        val cd = cooldownLeft()

        if (feeFen <= 0L) {
            banner?.visibility = View.GONE
            goRecharge?.visibility = View.GONE
            submit?.setText(R.string.ipc_accset_confirm)
        } else if (insufficient) {
            banner?.visibility = View.VISIBLE
            banner?.setBackgroundResource(R.drawable.ipc_accset_bg_error)
            banner?.setTextColor(requireContext().getColor(R.color.ipc_my2_red))
            banner?.text = getString(R.string.ipc_accset_banner_insufficient,
                IpcMoney.yuan(feeFen), IpcMoney.yuan(bal!!))
            goRecharge?.visibility = if (cfg.rechargeEnabled) View.VISIBLE else View.GONE
            submit?.setText(R.string.ipc_accset_insufficient) // replaces "confirm"
        } else {
            banner?.visibility = View.VISIBLE
            banner?.setBackgroundResource(R.drawable.ipc_accset_bg_warn)
            banner?.setTextColor(requireContext().getColor(R.color.ipc_accset_warn_text))
            val bStr = if (bal == null) getString(R.string.ipc_accset_balance_unknown) else IpcMoney.yuan(bal)
            banner?.text = getString(R.string.ipc_accset_banner_fee, IpcMoney.yuan(feeFen), bStr)
            goRecharge?.visibility = View.GONE
            submit?.setText(R.string.ipc_accset_confirm_pay)
        }

        // Only an insufficient balance or a running submit disables the whole form; sendingCode
        // and the cooldown affect only the send button.
        val blocked = insufficient
        newEmailInput?.isEnabled = !blocked && !busy
        localInput?.isEnabled = !blocked && !busy
        suffixSpinner?.isEnabled = !blocked && !busy
        codeInput?.isEnabled = !blocked && !busy
        passwordInput?.isEnabled = !blocked && !busy
        submit?.isEnabled = !blocked && !busy
        // Disable the send button and show the remaining seconds while cooling down.
        sendButton?.isEnabled = !blocked && !busy && cd == 0 && !sendingCode
        // Example: 37 seconds left shows the resend text with 37 and keeps the button disabled.
        sendButton?.text = if (cd > 0) getString(R.string.ipc_accset_resend_in, cd)
        else getString(R.string.ipc_accset_send_code)
    }

    private fun reloadBalance() {
        // When logged out no request is made and the balance stays unknown.
        if (!IpcStore.INSTANCE.loggedIn) return
        viewLifecycleOwner.lifecycleScope.launch {
            val info = try {
                withContext(Dispatchers.IO) { XboardApi.userInfo() }
            } catch (e: XboardApi.ApiException) {
                if (e.authInvalid) {
                    if (isAdded) onSessionExpired()
                    return@launch
                }
                // Fields stay editable; the balance check just can't run.
                null
            } catch (_: Exception) {
                null
            }
            if (!isAdded || info == null) return@launch
            // A JSON null keeps the balance unknown, a negative value is clamped to 0, and a
            // missing key reads as 0.
            balanceFen = if (info.isNull("balance")) null else info.optLong("balance", 0L).coerceAtLeast(0L)
            // Only the displayed text is updated; the cached IpcStore email is left unchanged.
            info.optString("email").takeIf { it.isNotBlank() }?.let { currentEmail?.text = it }
            applyState()
        }
    }

    private fun onSessionExpired() {
        // Clears the stored session before showing the tip and leaving the screen.
        IpcStore.INSTANCE.clear()
        IpcTip.INSTANCE.show(activity, R.string.ipc_session_expired)
        if (isAdded) requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Send the verification code. The cooldown is granted only here, after a send, via
     * [startCooldown]; sending is blocked while it runs. A request in flight is guarded by
     * [sendingCode] to prevent double-click duplicate sends.
     */
    private fun sendCode() {
        // Validation runs before the flag is set, so an invalid address never disables the send
        // button.
        if (sendingCode || cooldownLeft() > 0) return
        val target = validNewEmail() ?: return
        sendingCode = true
        applyState()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { XboardApi.sendEmailChangeCode(target) }
                if (!isAdded) return@launch
                IpcTip.INSTANCE.show(activity, R.string.ipc_accset_code_sent)
                // The cooldown starts only after a successful send; a failed request leaves it
                // untouched so the user can retry at once.
                startCooldown()
            } catch (e: XboardApi.ApiException) {
                if (!isAdded) return@launch
                if (e.authInvalid) onSessionExpired()
                else snackbar(e.displayText(requireContext()))
            } catch (e: Exception) {
                Logs.w(e)
                if (isAdded) snackbar(getString(R.string.ipc_network_error))
            } finally {
                sendingCode = false
                if (isAdded) applyState()
            }
        }
    }

    /** Starts the countdown after a successful send. */
    private fun startCooldown() {
        // 60 × 1000 = 60000 ms on the elapsedRealtime clock.
        cooldownUntilMs = SystemClock.elapsedRealtime() + CODE_COOLDOWN_SECONDS * 1000L
        startTicker()
        applyState()
    }

    private fun submitChange() {
        if (busy) return
        val newEmail = validNewEmail() ?: return
        val code: String? = if (cfg.emailChangeRequireVerify) {
            // The code is trimmed, but the password below is sent exactly as typed.
            val c = codeInput!!.text.toString().trim()
            if (c.isEmpty()) { snackbar(getString(R.string.ipc_accset_code_required)); return }
            c
        } else null
        val currentPassword: String? = if (cfg.emailChangeRequirePassword) {
            val pwd = passwordInput!!.text.toString()
            if (pwd.isEmpty()) { snackbar(getString(R.string.ipc_accset_password_required)); return }
            pwd
        } else null

        // Set before launching so a second tap returns at the busy guard above.
        busy = true
        applyState()
        viewLifecycleOwner.lifecycleScope.launch {
            val result = try {
                withContext(Dispatchers.IO) { XboardApi.changeEmail(newEmail, code, currentPassword) }
            } catch (e: XboardApi.ApiException) {
                busy = false
                if (!isAdded) return@launch
                applyState()
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
                return@launch
            } catch (e: Exception) {
                Logs.w(e)
                busy = false
                if (isAdded) { applyState(); snackbar(getString(R.string.ipc_network_error)) }
                return@launch
            }
            busy = false
            if (!isAdded) return@launch
            // A positive fee_fen in the response selects the success message that shows the amount
            // charged.
            val fee = result.optLong("fee_fen", 0L)
            IpcTip.INSTANCE.show(activity, if (fee > 0L) getString(R.string.ipc_accset_email_success_fee,
                IpcMoney.yuan(fee)) else getString(R.string.ipc_accset_email_success))
            // Update the cached email and leave the screen.
            IpcStore.INSTANCE.email = newEmail
            // Clears the code and password fields before leaving the screen.
            codeInput?.setText("")
            passwordInput?.setText("")
            if (isAdded) requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    /** Reject a '@' typed in the local part (whitelist mode), then validate the composed address. */
    private fun validNewEmail(): String? {
        // The input filter normally strips '@' already; this check still rejects any '@' left in
        // the local part before composing the address.
        if (whitelistMode && localInput!!.text.toString().contains('@')) {
            snackbar(getString(R.string.ipc_accset_local_no_at)); return null
        }
        val e = composeNewEmail()
        // Example: an empty local part gives "@mail.com", which fails the pattern and shows the
        // invalid-email tip.
        if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) {
            snackbar(getString(R.string.ipc_email_invalid)); return null
        }
        return e
    }

    private fun snackbar(msg: String) { IpcTip.INSTANCE.show(activity, msg) }

    companion object {
        /**
         * Length of the resend cooldown; it is also the cap applied when a saved deadline is
         * restored.
         */
        private const val CODE_COOLDOWN_SECONDS = 60
        /**
         * Bundle key holding the elapsedRealtime deadline across view recreation.
         */
        private const val STATE_CODE_COOLDOWN_UNTIL = "ipc:codeCooldownUntil"
    }
}
