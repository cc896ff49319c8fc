/*
 * Puts a PreferenceDataStore face on SharedPreferences. Reads pass straight through. Every put
 * writes with apply and then tells each registered listener the key. The listener set is guarded
 * by its own lock, and notification works on a copy of it.
 */
package io.nekohasekai.sagernet.database.preference

import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore

/** A [PreferenceDataStore] over [prefs] that tells its listeners of each value written. */
class SharedPreferencesDataStore(private val prefs: SharedPreferences) : PreferenceDataStore() {

    /**
     * Insertion-ordered, so listeners are called in the order they registered; registering the
     * same listener twice keeps one entry.
     */
    private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private fun changed(key: String) {
        // The copy is taken under the lock and the calls run outside it, so a listener that
        // unregisters itself in its callback does not disturb the loop.
        for (listener in synchronized(listeners) { listeners.toList() }) {
            listener.onPreferenceDataStoreChanged(this, key)
        }
    }

    override fun getString(key: String, defValue: String?) = prefs.getString(key, defValue)
    override fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)
    override fun getInt(key: String, defValue: Int) = prefs.getInt(key, defValue)
    override fun getLong(key: String, defValue: Long) = prefs.getLong(key, defValue)

    override fun putString(key: String, value: String?) {
        // apply changes the in-memory value before returning and writes to disk later, so a
        // listener reading this key in its callback already sees the new value.
        prefs.edit().putString(key, value).apply()
        changed(key)
    }

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
        changed(key)
    }

    override fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
        changed(key)
    }

    override fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
        changed(key)
    }
}
