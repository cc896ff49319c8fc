/*
 * Settings screen hosted in MainActivity. Three rows switch the activity to the route, settings
 * and log destinations. A fourth row opens the system prompt that exempts this app from battery
 * optimization. That battery row and its divider are re-evaluated on every resume, so after the
 * user returns from the system prompt the row disappears once the exemption is granted.
 */
package com.ixdato.client.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.bestssr.client.R;

import io.nekohasekai.sagernet.ktx.UtilsKt;
import io.nekohasekai.sagernet.ui.MainActivity;
import io.nekohasekai.sagernet.ui.ToolbarFragment;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * 应用设置页：路由、设置、日志入口及电池优化。
 */
public final class IpcAppSettingsFragment extends ToolbarFragment {
    public IpcAppSettingsFragment() {
        // The layout is handed to ToolbarFragment, which inflates it; getToolbar below depends on
        // that layout.
        super(R.layout.ipc_my2_fragment_app_settings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar().setTitle(R.string.ipc_my2_app_settings);
        // Clipping to the outline makes the card's children follow the shape of its background,
        // such as rounded corners.
        view.findViewById(R.id.ipc_my2_set_card).setClipToOutline(true);
        // Casting to MainActivity assumes this fragment is only ever hosted there; any other host
        // throws ClassCastException.
        MainActivity activity = (MainActivity) requireActivity();
        // Maps each row view id to the navigation id that row opens; each entry sets its own
        // listener, so iteration order does not matter.
        Map<Integer, Integer> rows = MapsKt.mapOf(
                new Pair<>(R.id.ipc_my2_set_row_route, R.id.nav_route),
                new Pair<>(R.id.ipc_my2_set_row_settings, R.id.nav_settings),
                new Pair<>(R.id.ipc_my2_set_row_log, R.id.nav_logcat));
        for (Map.Entry<Integer, Integer> entry : rows.entrySet()) {
            int rowId = entry.getKey();
            // Copying into a local gives each lambda its own navigation id.
            int navId = entry.getValue();
            view.findViewById(rowId).setOnClickListener(v -> activity.displayFragmentWithId(navId));
        }
        // 电池优化：请求将本应用加入忽略电池优化
        view.findViewById(R.id.ipc_my2_set_row_battery).setOnClickListener(v -> {
            // The package: URI names this app to the system dialog.
            Intent intent = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + UtilsKt.getApp().getPackageName()));
            startActivity(intent);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume because the exemption can change in the system screen opened from
        // the battery row.
        syncBatteryRow();
    }

    // 已忽略电池优化时隐藏电池行及其分隔线
    private void syncBatteryRow() {
        // Below API 23 the row is always hidden; from API 23 it shows only while the app is not
        // exempt. The short-circuit keeps isIgnoringBatteryOptimizations from being called on
        // older versions.
        boolean shouldShow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !((PowerManager) UtilsKt.getApp().getSystemService(Context.POWER_SERVICE))
                        .isIgnoringBatteryOptimizations(UtilsKt.getApp().getPackageName());
        View rootView = getView();
        // getView is null outside the view's lifetime, and then nothing is changed.
        if (rootView != null) {
            View batteryRow = rootView.findViewById(R.id.ipc_my2_set_row_battery);
            if (batteryRow != null) {
                batteryRow.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            }
            View divider = rootView.findViewById(R.id.ipc_my2_set_battery_divider);
            if (divider != null) {
                divider.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            }
        }
    }
}
