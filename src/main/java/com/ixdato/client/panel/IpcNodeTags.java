/*
 * Turns each server's tag list into a flag emoji keyed by node name and keeps that mapping in its
 * own private SharedPreferences file. refresh() pulls the server list, takes each entry's name and
 * tags, picks the first recognised tag, and rewrites the whole file in one edit; flagFor() then
 * reads back one name at a time. The preferences are opened lazily from the application context on
 * first access, with synchronized initialisation so concurrent first callers share one instance.
 * clearAll() empties the file.
 */
package com.ixdato.client.panel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.ktx.UtilsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps node names to a country flag emoji derived from the node's {@code tags} in the
 * server list. Stored in its own SharedPreferences file.
 */
public final class IpcNodeTags {

    public static final IpcNodeTags INSTANCE = new IpcNodeTags();

    private static final String FILE_NAME = "klvip_node_tags";
    /**
     * Keys are upper-cased tags and values are the two-letter codes handed to flagEmoji, so "UK"
     * and "GB" both give the same flag; only these 28 tags produce a flag and any other tag is
     * ignored.
     */
    private static final Map<String, String> TAG_TO_COUNTRY = MapsKt.mapOf(
            TuplesKt.to("HK", "HK"), TuplesKt.to("TW", "TW"), TuplesKt.to("JP", "JP"),
            TuplesKt.to("SG", "SG"), TuplesKt.to("US", "US"), TuplesKt.to("KR", "KR"),
            TuplesKt.to("GB", "GB"), TuplesKt.to("UK", "GB"), TuplesKt.to("DE", "DE"),
            TuplesKt.to("FR", "FR"), TuplesKt.to("NL", "NL"), TuplesKt.to("RU", "RU"),
            TuplesKt.to("TR", "TR"), TuplesKt.to("MY", "MY"), TuplesKt.to("TH", "TH"),
            TuplesKt.to("VN", "VN"), TuplesKt.to("PH", "PH"), TuplesKt.to("ID", "ID"),
            TuplesKt.to("IN", "IN"), TuplesKt.to("CA", "CA"), TuplesKt.to("AU", "AU"),
            TuplesKt.to("BR", "BR"), TuplesKt.to("IT", "IT"), TuplesKt.to("ES", "ES"),
            TuplesKt.to("CH", "CH"), TuplesKt.to("AE", "AE"), TuplesKt.to("IE", "IE"),
            TuplesKt.to("IL", "IL"));

    private static final Lazy<SharedPreferences> prefsLazy = LazyKt.lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            IpcNodeTags::createPrefs);

    private static SharedPreferences createPrefs() {
        return UtilsKt.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private IpcNodeTags() {}

    /**
     * Builds a flag emoji from a two-letter country code using regional indicator symbols.
     */
    private String flagEmoji(String cc) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cc.length(); i++) {
            // Each uppercase letter is shifted from 'A' onto the regional indicator block at
            // U+1F1E6, e.g. "JP" gives U+1F1EF and U+1F1F5, which renderers show as one flag;
            // appendCodePoint writes each as a surrogate pair. Input must be A–Z, which holds
            // because every caller passes a value from TAG_TO_COUNTRY.
            sb.appendCodePoint(cc.charAt(i) - 'A' + 0x1F1E6);
        }
        return sb.toString();
    }

    /** Flag of the first tag that names a known country, or null. */
    private String flagForTags(List<String> tags) {
        for (String tag : tags) {
            // Trimming and upper-casing with Locale.ROOT lets " uk " match "UK" whatever the
            // device locale; the first match wins, so tags ["premium", "us", "jp"] yield the US
            // flag.
            String cc = TAG_TO_COUNTRY.get(StringsKt.trim(tag).toString().toUpperCase(Locale.ROOT));
            if (cc != null) return flagEmoji(cc);
        }
        return null;
    }

    private SharedPreferences getPrefs() {
        return prefsLazy.getValue();
    }

    public final void clearAll() {
        getPrefs().edit().clear().apply();
    }

    @Nullable
    public final String flagFor(String nodeName) {
        return getPrefs().getString(nodeName, null);
    }

    /**
     * Fetches the server list and replaces all stored flags. Returns false when the fetch
     * failed; an empty server list leaves the stored flags untouched.
     */
    public final boolean refresh() {
        JSONArray servers = XboardApi.INSTANCE.fetchServerList();
        // A null list means the fetch failed: the stored flags are kept and the caller sees false.
        if (servers == null) return false;
        // Returns before the clear below, so an empty list counts as success but changes nothing.
        if (servers.length() == 0) return true;

        Map<String, String> updates = new HashMap<>();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject srv = servers.optJSONObject(i);
            if (srv != null) {
                // A missing or JSON-null name becomes "" and the entry is skipped, as are entries
                // with no tags array or no recognised tag.
                String name = srv.isNull("name") ? "" : srv.optString("name");
                if (name.length() != 0) {
                    JSONArray tagsArr = srv.optJSONArray("tags");
                    if (tagsArr != null) {
                        List<String> tags = new ArrayList<>();
                        for (int j = 0; j < tagsArr.length(); j++) {
                            String t = tagsArr.optString(j);
                            if (t.length() > 0) tags.add(t);
                        }
                        String flag = flagForTags(tags);
                        if (flag != null) {
                            // If two servers share a name, the later one's flag overwrites the
                            // earlier.
                            updates.put(name, flag);
                        }
                    }
                }
            }
        }

        // clear() and the puts go in the same edit, so a node that left the list or lost its
        // country tag loses its flag; apply() writes asynchronously.
        SharedPreferences.Editor editor = getPrefs().edit().clear();
        for (Map.Entry<String, String> entry : updates.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
        return true;
    }
}
