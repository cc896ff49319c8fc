/*
 * Holds the session (auth data, email and last subscription-sync day) in one SharedPreferences
 * file and the last account UUID in a second, both opened lazily from the application context with
 * synchronized initialisation. Every getter treats a missing, null or whitespace-only value as
 * null, so writing "" or "  " through a setter reads back as unset. Login state comes only from
 * the auth data. Because clear() empties only the account file, the previous account's UUID is
 * still readable after logout.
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

/**
 * Persists {@code authData}, {@code email} and the last subscription-sync day in
 * SharedPreferences. The last account UUID lives in a separate identity file that
 * {@link #clear()} leaves untouched.
 */
public final class IpcStore {

    public static final IpcStore INSTANCE = new IpcStore();

    private static final String FILE_NAME = "klvip_account";
    private static final String IDENTITY_FILE_NAME = "klvip_identity";
    private static final String KEY_AUTH_DATA = "authData";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_LAST_UUID = "lastAccountUuid";
    private static final String KEY_LAST_SUB_SYNC_DAY = "lastSubSyncDay";

    private static final Lazy<SharedPreferences> prefsLazy = LazyKt.lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            IpcStore::createPrefs);
    /**
     * A separate lazy holder for the identity file, so it is opened independently and clear()
     * never touches it.
     */
    private static final Lazy<SharedPreferences> identityPrefsLazy = LazyKt.lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            IpcStore::createIdentityPrefs);

    private IpcStore() {}

    private SharedPreferences getIdentityPrefs() {
        return identityPrefsLazy.getValue();
    }

    private SharedPreferences getPrefs() {
        return prefsLazy.getValue();
    }

    private static SharedPreferences createIdentityPrefs() {
        return UtilsKt.getApp().getSharedPreferences(IDENTITY_FILE_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences createPrefs() {
        return UtilsKt.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public final void clear() {
        getPrefs().edit().clear().apply();
    }

    @Nullable
    public final String getAuthData() {
        // A blank stored value is reported as null, the same as a missing one.
        String str = getPrefs().getString(KEY_AUTH_DATA, null);
        if (str != null && !StringsKt.isBlank(str)) {
            return str;
        }
        return null;
    }

    /** Last subscription-sync day; null when unset or blank. */
    @Nullable
    public final String getLastSubSyncDay() {
        String str = getPrefs().getString(KEY_LAST_SUB_SYNC_DAY, null);
        if (str != null && !StringsKt.isBlank(str)) {
            return str;
        }
        return null;
    }

    @Nullable
    public final String getEmail() {
        String str = getPrefs().getString(KEY_EMAIL, null);
        if (str != null && !StringsKt.isBlank(str)) {
            return str;
        }
        return null;
    }

    public final boolean getLoggedIn() {
        // For example, after setAuthData("  ") this returns false because getAuthData maps the
        // blank value to null.
        return getAuthData() != null;
    }

    /** Stored in the identity file, so it survives {@link #clear()}. */
    public final void setLastAccountUuid(@Nullable String uuid) {
        // Passing null to putString removes the key, so setLastAccountUuid(null) forgets the UUID.
        getIdentityPrefs().edit().putString(KEY_LAST_UUID, uuid).apply();
    }

    @Nullable
    public final String getLastAccountUuid() {
        String str = getIdentityPrefs().getString(KEY_LAST_UUID, null);
        if (str != null && !StringsKt.isBlank(str)) {
            return str;
        }
        return null;
    }

    public final void setAuthData(@Nullable String authData) {
        // A null argument removes the key and logs the user out as far as getLoggedIn is
        // concerned.
        getPrefs().edit().putString(KEY_AUTH_DATA, authData).apply();
    }

    public final void setEmail(@Nullable String email) {
        getPrefs().edit().putString(KEY_EMAIL, email).apply();
    }

    /**
     * Stored verbatim with no format check; getLastSubSyncDay only filters out null and blank
     * values.
     */
    public final void setLastSubSyncDay(@Nullable String utc8Day) {
        getPrefs().edit().putString(KEY_LAST_SUB_SYNC_DAY, utc8Day).apply();
    }
}
