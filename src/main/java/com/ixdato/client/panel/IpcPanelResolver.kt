package com.ixdato.client.panel

import android.content.Context
import android.content.SharedPreferences
import io.nekohasekai.sagernet.ktx.app

object IpcPanelResolver {

    private const val FILE_NAME = "ipc_endpoint"
    private const val KEY_LAST_KNOWN_ORIGIN = "last_known_origin"
    private const val KEY_LIST_V = "list_v"
    private const val KEY_LIST_PANELS = "list_panels"
    private const val KEY_LIST_FETCHED_AT = "list_fetched_at"
    private const val PANELS_SEPARATOR = "|"
    private const val SCHEME = "https://"

    private val prefs: SharedPreferences by lazy { app.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE) }

    @Volatile private var stored: String? = null
    @Volatile private var listV: Int = 0
    @Volatile private var listPanels: List<String> = emptyList()
    @Volatile private var listFetchedAt: Long = 0L
    @Volatile private var loaded = false
    @Volatile private var resolved: String? = null

    /**
     * Shape gate for a host the panel has announced: an https origin without a trailing slash,
     * whitespace or the list separator.
     */
    internal fun isValid(origin: String): Boolean {
        if (origin.length <= SCHEME.length || !origin.startsWith(SCHEME)) return false
        if (origin.endsWith("/")) return false
        if (origin.any { it.isWhitespace() }) return false
        // Stored lists are joined with this separator, so an origin containing it would split into
        // two entries on reload.
        if (origin.contains(PANELS_SEPARATOR)) return false
        return true
    }

    /** Loads the stored state once; returns the last-known-good origin the panel announced. */
    private fun load(): String? {
        // This read skips the lock. loaded is volatile and set only after the other fields, so a
        // caller that sees true also sees them filled.
        if (loaded) return stored
        synchronized(this) {
            if (!loaded) {
                try {
                    // Values failing isValid are dropped, so a malformed stored entry reads as
                    // absent rather than as an error.
                    stored = prefs.getString(KEY_LAST_KNOWN_ORIGIN, null)?.trim()?.takeIf(::isValid)
                    listV = prefs.getInt(KEY_LIST_V, 0).coerceAtLeast(0)
                    listPanels = prefs.getString(KEY_LIST_PANELS, null)
                        ?.split(PANELS_SEPARATOR)?.map { it.trim() }?.filter(::isValid) ?: emptyList()
                    listFetchedAt = prefs.getLong(KEY_LIST_FETCHED_AT, 0L)
                } catch (_: Exception) {
                    // A read failure resets everything to the empty state instead of keeping a
                    // partial load.
                    stored = null; listV = 0; listPanels = emptyList(); listFetchedAt = 0L
                }
                loaded = true
            }
            return stored
        }
    }

    /**
     * Persist a verified bootstrap-list. Rollback-guarded: a payload older than the one on disk
     * is refused; the same version only refreshes the fetch time. Returns whether it was stored.
     */
    @Synchronized
    fun acceptList(v: Int, panels: List<String>, now: Long): Boolean {
        load()
        if (panels.isEmpty() || panels.any { !isValid(it) }) return false
        // A listV of 0 means no list was ever accepted, so the first list of any version is taken.
        if (listV > 0 && v < listV) return false
        if (listV > 0 && v == listV) {
            try {
                prefs.edit().putLong(KEY_LIST_FETCHED_AT, now).apply()
            } catch (_: Exception) {
                return false
            }
            listFetchedAt = now
            return true
        }
        try {
            prefs.edit()
                .putInt(KEY_LIST_V, v)
                .putString(KEY_LIST_PANELS, panels.joinToString(PANELS_SEPARATOR))
                .putLong(KEY_LIST_FETCHED_AT, now)
                .apply()
        } catch (_: Exception) {
            return false
        }
        // Memory changes only when building and applying the edit did not throw.
        listV = v
        listPanels = panels.toList()
        listFetchedAt = now
        return true
    }

    /** Ordered fall-through list: last-known-good, then the verified list, then the seeds. */
    fun candidates(): List<String> = LinkedHashSet<String>().apply {
        // The set keeps first-insertion order and drops repeats. An origin in both the stored slot
        // and the list appears once, at the front.
        load()?.let { add(it) }
        addAll(listPanels)
        addAll(IpcBrand.INSTANCE.getPANEL_SEED_ORIGINS())
    }.toList()

    /** The list's version, or null once no list has applied. */
    fun listVersion(): Int? = load().let { if (listV > 0) listV else null }

    /** The panel origin to use now. Memoized for the process. */
    fun panelOrigin(): String {
        // Once set, the value changes only through persistOrigin. Later list updates do not move
        // it.
        val origin = resolved ?: (load() ?: IpcBrand.INSTANCE.getPANEL_SEED_ORIGINS()[0]).also { resolved = it }
        // The refresh check runs on every call, including memoized ones.
        IpcBootstrap.maybeScheduleRefresh(listFetchedAt)
        return origin
    }

    /** Remember an origin the panel announced; ignored when malformed or unchanged. */
    fun persistOrigin(origin: String) {
        val value = origin.trim()
        if (!isValid(value) || value == load()) return
        try {
            prefs.edit().putString(KEY_LAST_KNOWN_ORIGIN, value).apply()
        } catch (_: Exception) {
            return
        }
        stored = value
        resolved = value
    }
}
