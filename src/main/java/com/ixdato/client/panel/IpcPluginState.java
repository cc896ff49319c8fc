/*
 * Keeps two last-seen autoevent timestamps and one pending recharge record in a dedicated
 * SharedPreferences file, opened lazily from the application context on first use.
 * setPendingRecharge serialises the record to a JSON string with trade_no and ts fields, and
 * getPendingRecharge parses it back, treating malformed text or a blank trade number as absent.
 * clearPendingRecharge is synchronized so its check and remove run as one step with respect to
 * other synchronized calls on this instance. Every write uses apply(), so it is asynchronous.
 */
package com.ixdato.client.panel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.ktx.UtilsKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Persisted plugin state: last-seen autoevent timestamps and the pending recharge marker.
 */
public final class IpcPluginState {

    public static final IpcPluginState INSTANCE = new IpcPluginState();

    private static final String FILE_NAME = "klvip_plugin_state";
    private static final String KEY_AUTOEVENT_SEEN_RESET_TS = "autoevent_seen_reset_ts";
    private static final String KEY_PENDING_RECHARGE = "pending_recharge";
    private static final String KEY_AUTOEVENT_SEEN_RENEW_TS = "autoevent_seen_renew_ts";

    private static final Lazy<SharedPreferences> prefsLazy = LazyKt.lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            IpcPluginState::createPrefs);

    private IpcPluginState() {}

    private SharedPreferences getPrefs() {
        return prefsLazy.getValue();
    }

    private static SharedPreferences createPrefs() {
        return UtilsKt.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public final void clearAll() {
        getPrefs().edit().clear().apply();
    }

    /** Returns whether it had been set. */
    public final synchronized boolean clearPendingRecharge() {
        // contains() checks the raw key, so a stored value that getPendingRecharge cannot parse
        // still counts as set, is removed and returns true.
        boolean existed = getPrefs().contains(KEY_PENDING_RECHARGE);
        if (existed) getPrefs().edit().remove(KEY_PENDING_RECHARGE).apply();
        return existed;
    }

    /** Last-seen reset autoevent timestamp; 0 = never seen. */
    public final long getAutoeventSeenResetTs() {
        // A value of 0 is indistinguishable from a timestamp of 0 that was actually stored.
        return getPrefs().getLong(KEY_AUTOEVENT_SEEN_RESET_TS, 0L);
    }

    /** Last-seen renew autoevent timestamp; 0 = never seen. */
    public final long getAutoeventSeenRenewTs() {
        return getPrefs().getLong(KEY_AUTOEVENT_SEEN_RENEW_TS, 0L);
    }

    public final void setAutoeventSeenResetTs(long ts) {
        getPrefs().edit().putLong(KEY_AUTOEVENT_SEEN_RESET_TS, ts).apply();
    }

    /** null = not set, blank trade number or unparseable. */
    public final PendingRecharge getPendingRecharge() {
        String raw = getPrefs().getString(KEY_PENDING_RECHARGE, null);
        if (raw == null) return null;
        try {
            JSONObject j = new JSONObject(raw);
            // optString gives "" when trade_no is missing, which isBlank rejects; optLong falls
            // back to 0 when ts is missing or not a number.
            String tradeNo = j.optString("trade_no");
            if (StringsKt.isBlank(tradeNo)) return null;
            return new PendingRecharge(tradeNo, j.optLong("ts", 0L));
        } catch (Exception e) {
            return null;
        }
    }

    public final void setAutoeventSeenRenewTs(long ts) {
        getPrefs().edit().putLong(KEY_AUTOEVENT_SEEN_RENEW_TS, ts).apply();
    }

    /** Stores the pending recharge, or removes it when null. */
    public final void setPendingRecharge(@Nullable PendingRecharge pending) {
        try {
            if (pending == null) {
                getPrefs().edit().remove(KEY_PENDING_RECHARGE).apply();
            } else {
                JSONObject j = new JSONObject();
                j.put("trade_no", pending.getTradeNo());
                j.put("ts", pending.getTs());
                // Stored as a string such as {"trade_no":"T1","ts":42}, the same shape
                // getPendingRecharge reads.
                getPrefs().edit().putString(KEY_PENDING_RECHARGE, j.toString()).apply();
            }
        } catch (Throwable th) {
            // JSONObject.put declares the checked JSONException; sneakyThrow rethrows it
            // unwrapped. The outer throw is never reached because sneakyThrow always throws, and
            // it exists only to satisfy the compiler.
            throw sneakyThrow(th);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through unchanged even
        // though the method declares only T.
        throw (T) thrown;
    }

    /**
     * An immutable pair of trade number and timestamp; getPendingRecharge only builds one when the
     * trade number is not blank.
     */
    public static final class PendingRecharge {
        private final String tradeNo;
        private final long ts;

        public PendingRecharge(String tradeNo, long ts) {
            this.tradeNo = tradeNo;
            this.ts = ts;
        }

        public final String getTradeNo() {
            return tradeNo;
        }

        public final long getTs() {
            return ts;
        }
    }
}
