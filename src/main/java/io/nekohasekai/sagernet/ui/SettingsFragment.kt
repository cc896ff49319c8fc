/*
 * Builds the settings screen in code: three text entries, each showing the current DataStore value
 * and saving through its check. isPersistent is off, so the framework stores nothing itself. A
 * change is kept only if the check writes it, and the summary follows only accepted values.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore

/** The settings the app reads from DataStore: mixed port, connection test URL and concurrency. */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        screen.addPreference(entry(R.string.mixed_port, DataStore.mixedPort.toString()) {
            // Example: "1080" is saved; "0", "70000" or "abc" give null, so the change is refused.
            it.toIntOrNull()?.takeIf { port -> port in 1..65535 }?.also { port -> DataStore.mixedPort = port }
        })
        screen.addPreference(entry(R.string.connection_test_url, DataStore.connectionTestURL) {
            it.takeIf { url -> url.isNotBlank() }?.also { url -> DataStore.connectionTestURL = url }
        })
        screen.addPreference(entry(R.string.connection_test_concurrent, DataStore.connectionTestConcurrent.toString()) {
            it.toIntOrNull()?.takeIf { n -> n > 0 }?.also { n -> DataStore.connectionTestConcurrent = n }
        })
        preferenceScreen = screen
    }

    /** A text entry whose accepted value [save] writes to DataStore (null refuses it). */
    private fun entry(@StringRes title: Int, value: String, save: (String) -> Any?) =
        EditTextPreference(requireContext()).apply {
            // The title string serves as the key, since nothing is stored under it.
            key = getString(title)
            isPersistent = false
            setTitle(title)
            setDialogTitle(title)
            text = value
            summary = value
            // Returning false makes the framework reject the new text, so the entry keeps its old
            // text and summary.
            setOnPreferenceChangeListener { _, newValue ->
                (save(newValue.toString()) != null).also { if (it) summary = newValue.toString() }
            }
        }
}
