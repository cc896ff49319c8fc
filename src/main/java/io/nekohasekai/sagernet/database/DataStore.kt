/*
 * AppScoped caches a value built from the running Application and rebuilds it whenever app returns
 * a different one. DataStore keeps its two preference files this way and puts typed properties
 * over them, and each property goes through the store on every access. currentGroup also repairs
 * the stored group selection when it points to nothing.
 */
package io.nekohasekai.sagernet.database

import android.content.Context
import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.preference.SharedPreferencesDataStore
import io.nekohasekai.sagernet.ktx.app

/**
 * A value made from the running Application, made afresh when another Application runs (a process
 * has one; each Robolectric test has its own).
 */
internal class AppScoped<T>(private val create: (SagerNet) -> T) {
    /**
     * Compared by identity with app, not by equality.
     */
    private var owner: SagerNet? = null
    private var value: T? = null

    /**
     * For example, the first call under Application A creates the value, and later calls return it
     * unchanged; once app is B, the next call creates a fresh value. The lock keeps two threads
     * from both creating a value for the same Application.
     */
    @Synchronized
    fun get(): T {
        val current = app
        if (owner !== current) {
            value = create(current)
            owner = current
        }
        // The cast holds because value was set by create whenever owner matches; T itself may be
        // nullable.
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}

object DataStore {

    /**
     * Two separate private preference files, named configuration and profile_cache.
     */
    private val configuration = AppScoped {
        SharedPreferencesDataStore(it.getSharedPreferences("configuration", Context.MODE_PRIVATE))
    }
    private val profileCache = AppScoped {
        SharedPreferencesDataStore(it.getSharedPreferences("profile_cache", Context.MODE_PRIVATE))
    }

    /** Settings and selections of the app. */
    val configurationStore: SharedPreferencesDataStore get() = configuration.get()

    /** Values of the profile or group being edited. */
    val profileCacheStore: SharedPreferencesDataStore get() = profileCache.get()

    /** Kept up to date by the tunnel service. */
    @Volatile
    var serviceState = BaseService.State.Idle

    /**
     * 0 when unset. SQLite AUTOINCREMENT ids start at 1, so 0 matches no profile, and ProxyService
     * stops when it finds none.
     */
    var selectedProxy: Long
        get() = configurationStore.getLong(Key.PROFILE_ID, 0L)
        set(value) = configurationStore.putLong(Key.PROFILE_ID, value)

    /** The profile the running tunnel uses. */
    var currentProfile: Long
        get() = configurationStore.getLong(Key.PROFILE_CURRENT, 0L)
        set(value) = configurationStore.putLong(Key.PROFILE_CURRENT, value)

    var selectedGroup: Long
        get() = configurationStore.getLong(Key.SELECTED_GROUP, 0L)
        set(value) = configurationStore.putLong(Key.SELECTED_GROUP, value)

    /**
     * Kept in the profile cache store, not with the app's other selections.
     */
    var editingGroup: Long
        get() = profileCacheStore.getLong(Key.PROFILE_GROUP, 0L)
        set(value) = profileCacheStore.putLong(Key.PROFILE_GROUP, value)

    /**
     * 2080 when unset; ProxyService.buildConfig uses it as the local inbound port.
     */
    var mixedPort: Int
        get() = configurationStore.getInt(Key.MIXED_PORT, 2080)
        set(value) = configurationStore.putInt(Key.MIXED_PORT, value)

    /**
     * An absent value falls back to the built-in default address.
     */
    var connectionTestURL: String
        get() = configurationStore.getString(Key.CONNECTION_TEST_URL, null) ?: "http://cp.cloudflare.com/"
        set(value) = configurationStore.putString(Key.CONNECTION_TEST_URL, value)

    /**
     * 5 when unset.
     */
    var connectionTestConcurrent: Int
        get() = configurationStore.getInt(Key.CONNECTION_TEST_CONCURRENT, 5)
        set(value) = configurationStore.putInt(Key.CONNECTION_TEST_CONCURRENT, value)

    /** The selected group; the first group where that is gone, made ungrouped where none exists. */
    fun currentGroup(): ProxyGroup {
        // If the selected group still exists, it is returned as is. Otherwise the group with the
        // lowest id is used, or a new ungrouped group is created, and its id is saved. For
        // example, if group 7 was deleted and groups 3 and 9 remain, group 3 is selected and
        // stored.
        SagerDatabase.groupDao.getById(selectedGroup)?.let { return it }
        val group = SagerDatabase.groupDao.allGroups().firstOrNull()
            ?: ProxyGroup(ungrouped = true).also { it.id = SagerDatabase.groupDao.createGroup(it) }
        selectedGroup = group.id
        return group
    }
}
