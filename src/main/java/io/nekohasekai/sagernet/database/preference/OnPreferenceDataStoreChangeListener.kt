/*
 * Callback that a data store runs after it writes a key, given the store and that key.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
