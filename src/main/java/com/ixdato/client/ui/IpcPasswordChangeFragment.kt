/*
 * Collects the old, new and confirmation passwords, checks them locally, then runs the change
 * request on the IO dispatcher inside the view lifecycle scope. The busy flag and the disabled
 * form keep a second request from starting while one is in flight. Every outcome of the request
 * clears busy and then, only if the fragment is still added, re-enables the form and reports back:
 * auth-invalid errors end the session, other API errors show their own text, anything else is
 * logged as a network error. The lateinit views are bound in onViewCreated, which must run before
 * submitChange can.
 */
package com.ixdato.client.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.lifecycle.lifecycleScope

import com.bestssr.client.R
import com.google.android.material.button.MaterialButton
import com.ixdato.client.panel.IpcStore
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.store.displayText
import com.ixdato.client.ui.util.IpcTip

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.ToolbarFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Password change sub-page: old password + new password + confirmation, submitted
 * through XboardApi.changePassword.
 *
 * After a successful change the current session is kept: confirm success, clear the
 * three inputs and go back. An invalid-authorization error from the server is mapped
 * to onSessionExpired().
 */
class IpcPasswordChangeFragment : ToolbarFragment(R.layout.ipc_fragment_password_change) {

    /**
     * Assigned in onViewCreated; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var oldPasswordInput: EditText
    private lateinit var newPasswordInput: EditText
    private lateinit var confirmPasswordInput: EditText
    private lateinit var submit: MaterialButton

    /**
     * True from just before the launch until the coroutine finishes on any path, so repeated taps
     * are ignored.
     */
    private var busy = false

    private fun onSessionExpired() {
        IpcStore.INSTANCE.clear()
        IpcTip.INSTANCE.show(activity, R.string.ipc_session_expired)
        if (isAdded) {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun setFormEnabled(enabled: Boolean) {
        oldPasswordInput.isEnabled = enabled
        newPasswordInput.isEnabled = enabled
        confirmPasswordInput.isEnabled = enabled
        submit.isEnabled = enabled
    }

    private fun snackbar(message: String) {
        IpcTip.INSTANCE.show(activity, message)
    }

    /**
     * Checks run in a fixed order and stop at the first failure: with new "abc123" and confirm
     * "xyz", the length message is shown, not the mismatch.
     */
    private fun submitChange() {
        if (busy) {
            return
        }
        val oldPassword = oldPasswordInput.text.toString()
        val newPassword = newPasswordInput.text.toString()
        val confirmPassword = confirmPasswordInput.text.toString()
        // Validate locally before calling the server.
        if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            snackbar(getString(R.string.ipc_accset_input_required)); return
        }
        // Length counts UTF-16 chars: "password" (8) passes, "passwd1" (7) is rejected.
        if (newPassword.length < MIN_PASSWORD_LENGTH) {
            snackbar(getString(R.string.ipc_accset_password_too_short)); return
        }
        if (newPassword != confirmPassword) {
            snackbar(getString(R.string.ipc_accset_password_mismatch)); return
        }

        // Both are set before launching, so the form stays locked until the coroutine clears them.
        busy = true
        setFormEnabled(false)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    XboardApi.changePassword(oldPassword, newPassword)
                }
            } catch (e: XboardApi.ApiException) {
                // busy is reset before the isAdded check, so it is cleared even when the fragment
                // has left.
                busy = false
                if (!isAdded) return@launch
                setFormEnabled(true)
                if (e.authInvalid) onSessionExpired() else snackbar(e.displayText(requireContext()))
                return@launch
            } catch (e: Exception) {
                Logs.w(e)
                busy = false
                if (!isAdded) return@launch
                setFormEnabled(true)
                snackbar(getString(R.string.ipc_network_error))
                return@launch
            }

            busy = false
            if (!isAdded) return@launch
            // The session is kept: clear the fields and go back.
            oldPasswordInput.setText("")
            newPasswordInput.setText("")
            confirmPasswordInput.setText("")
            IpcTip.INSTANCE.show(activity, R.string.ipc_accset_password_success)
            // The form is re-enabled before leaving, matching the state the error branches
            // restore.
            setFormEnabled(true)
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.ipc_accset_row_password)
        oldPasswordInput = view.findViewById(R.id.ipc_accset_old_password)
        newPasswordInput = view.findViewById(R.id.ipc_accset_new_password)
        confirmPasswordInput = view.findViewById(R.id.ipc_accset_confirm_password)
        submit = view.findViewById(R.id.ipc_accset_password_submit)
        submit.setOnClickListener { submitChange() }
    }

    companion object {
        /**
         * Minimum length of a new password, checked locally before submitting.
         */
        private const val MIN_PASSWORD_LENGTH = 8

        /**
         * Whether a successful password change invalidates the current session. The
         * success path keeps the session.
         */
        private const val SESSION_INVALIDATED_AFTER_CHANGE = false
    }
}
