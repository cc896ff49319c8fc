/*
 * Singleton over a private SharedPreferences file, opened on first use, that stores UI state:
 * route mode, last connect time, cached notice JSON, the auto-best node id and time, and the
 * auto-select flag. Each getter returns its own default when the key is absent. Every setter
 * commits with apply(), so other getters in this process see the new value at once while the disk
 * write happens later.
 */
package com.ixdato.client.ui;

import android.content.Context;
import android.content.SharedPreferences;

import io.nekohasekai.sagernet.ktx.UtilsKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

/**
 * 客户端 UI 持久化（独立 "klvip_ui" SharedPreferences）：路由模式、上次连接时间戳、公告缓存、
 * 以及本地自动择优缓存（ipc_auto_best_*）。
 */
public final class IpcUiStore {
    public static final IpcUiStore INSTANCE = new IpcUiStore();

    public static final boolean IPC_SMART_MODE_ENTRY = true;

    private static final String FILE_NAME = "klvip_ui";

    private static final String KEY_ROUTE_MODE = "route_mode";
    private static final String KEY_CONNECT_TS = "connect_ts";
    private static final String KEY_NOTICE_JSON = "notice_json";

    private static final String KEY_AUTO_BEST_ID = "ipc_auto_best_id";
    private static final String KEY_AUTO_BEST_TS = "ipc_auto_best_ts";

    // 自动选择开关
    private static final String KEY_AUTO_SELECT = "auto_select";

    public static final String ROUTE_GLOBAL = "global";
    public static final String ROUTE_SMART = "smart";

    /**
     * Kotlin's lazy (synchronized by default) looks up the app context and opens the file only on
     * first access, not at class load.
     */
    private static final Lazy<SharedPreferences> prefsLazy = LazyKt.lazy(() ->
            UtilsKt.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE));

    private IpcUiStore() {}

    private SharedPreferences getPrefs() {
        return prefsLazy.getValue();
    }

    public String getRouteMode() {
        // Smart is the default; a stored value is returned as is and not checked against
        // ROUTE_GLOBAL or ROUTE_SMART.
        String mode = getPrefs().getString(KEY_ROUTE_MODE, ROUTE_SMART);
        return mode == null ? ROUTE_SMART : mode;
    }

    public void setRouteMode(String mode) {
        // Any string is accepted, including values other than the two route constants.
        getPrefs().edit().putString(KEY_ROUTE_MODE, mode).apply();
    }

    /** 上次连接时间戳。 */
    public long getConnectTs() {
        // Returns 0 if no connection time was ever stored.
        return getPrefs().getLong(KEY_CONNECT_TS, 0L);
    }

    public void setConnectTs(long millis) {
        getPrefs().edit().putLong(KEY_CONNECT_TS, millis).apply();
    }

    /** 缓存的公告 JSON，空白时返回 null。 */
    public String getNoticeJson() {
        String value = getPrefs().getString(KEY_NOTICE_JSON, null);
        // A blank value such as "  " is reported as null, so callers treat blank and missing
        // alike.
        return value == null || StringsKt.isBlank(value) ? null : value;
    }

    public void setNoticeJson(String json) {
        // On Android, putting null removes the key, which getNoticeJson then reports as null.
        getPrefs().edit().putString(KEY_NOTICE_JSON, json).apply();
    }

    /** 自动择优缓存的最优节点 id，0 表示无。 */
    public long getAutoBestId() {
        return getPrefs().getLong(KEY_AUTO_BEST_ID, 0L);
    }

    public void setAutoBestId(long id) {
        getPrefs().edit().putLong(KEY_AUTO_BEST_ID, id).apply();
    }

    /** 自动择优的时间戳。 */
    public long getAutoBestTs() {
        return getPrefs().getLong(KEY_AUTO_BEST_TS, 0L);
    }

    public void setAutoBestTs(long millis) {
        getPrefs().edit().putLong(KEY_AUTO_BEST_TS, millis).apply();
    }

    public void clearAutoBest() {
        // Both keys are removed in a single edit, so the id and the timestamp are cleared together
        // and the getters fall back to 0.
        getPrefs().edit().remove(KEY_AUTO_BEST_ID).remove(KEY_AUTO_BEST_TS).apply();
    }

    /** 自动选择开关（默认 true）。 */
    public boolean getAutoSelect() {
        // Defaults to true, so auto-select stays on until it is explicitly turned off.
        return getPrefs().getBoolean(KEY_AUTO_SELECT, true);
    }

    public void setAutoSelect(boolean value) {
        getPrefs().edit().putBoolean(KEY_AUTO_SELECT, value).apply();
    }
}
