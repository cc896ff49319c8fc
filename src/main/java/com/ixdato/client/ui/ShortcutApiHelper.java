/*
 * Static pass-throughs to Android APIs. They create ShortcutInfo builders and set fields on them,
 * report shortcut use under the fixed ids "enable", "scan", "disable" and "toggle", and set the
 * MIME types on an EditorInfo. The class is abstract and has only static members.
 */
package com.ixdato.client.ui;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;
import android.view.inputmethod.EditorInfo;

public abstract class ShortcutApiHelper {
    public static ShortcutInfo.Builder newBuilder(Activity activity, String id) {
        return new ShortcutInfo.Builder(activity, id);
    }

    public static void clearDisabledMessage(ShortcutInfo.Builder builder) {
        // Passing null clears any disabled message set earlier on this builder.
        builder.setDisabledMessage(null);
    }

    public static void reportEnable(ShortcutManager manager) {
        // reportShortcutUsed records use by shortcut id; the id must match a shortcut this app
        // publishes for the report to affect launcher ranking.
        manager.reportShortcutUsed("enable");
    }

    public static void reportScan(ShortcutManager manager) {
        manager.reportShortcutUsed("scan");
    }

    public static void reportDisable(ShortcutManager manager) {
        manager.reportShortcutUsed("disable");
    }

    public static void noop() {
    }

    public static void setRankZero(ShortcutInfo.Builder builder) {
        // Rank 0 puts this shortcut first among the app's shortcuts of the same kind.
        builder.setRank(0);
    }

    public static void setIcon(ShortcutInfo.Builder builder, Icon icon) {
        builder.setIcon(icon);
    }

    public static void setExtras(ShortcutInfo.Builder builder, PersistableBundle extras) {
        builder.setExtras(extras);
    }

    public static void setLongLabel(ShortcutInfo.Builder builder, String label) {
        builder.setLongLabel(label);
    }

    public static void reportToggle(ShortcutManager manager) {
        manager.reportShortcutUsed("toggle");
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] types) {
        // Assigns the public field directly; the array, for example {"image/png"}, tells the
        // keyboard which rich content the editor accepts.
        editorInfo.contentMimeTypes = types;
    }
}
