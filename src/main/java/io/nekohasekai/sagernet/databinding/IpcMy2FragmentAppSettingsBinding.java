/*
 * Binds the R.layout.ipc_my2_fragment_app_settings layout, rooted in a LinearLayout, to fields for
 * a divider, a card and four row containers. The inflate overloads inflate the layout and pass its
 * root to bind, and bind can also wrap a root inflated elsewhere. bind succeeds only if all six
 * ids are present under the root and throws NullPointerException naming the first absent id
 * otherwise. Callers then use the public fields, for example to attach handlers to the rows or
 * toggle their visibility.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("NullableProblems")
public final class IpcMy2FragmentAppSettingsBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as plain View, so any widget type under this id is accepted; the other five fields
   * must be LinearLayouts or bind fails on its cast.
   */
  @NonNull
  public final View ipcMy2SetBatteryDivider;

  @NonNull
  public final LinearLayout ipcMy2SetCard;

  @NonNull
  public final LinearLayout ipcMy2SetRowBattery;

  @NonNull
  public final LinearLayout ipcMy2SetRowLog;

  @NonNull
  public final LinearLayout ipcMy2SetRowRoute;

  @NonNull
  public final LinearLayout ipcMy2SetRowSettings;

  private IpcMy2FragmentAppSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull View ipcMy2SetBatteryDivider, @NonNull LinearLayout ipcMy2SetCard,
      @NonNull LinearLayout ipcMy2SetRowBattery, @NonNull LinearLayout ipcMy2SetRowLog,
      @NonNull LinearLayout ipcMy2SetRowRoute, @NonNull LinearLayout ipcMy2SetRowSettings) {
    this.rootView = rootView;
    this.ipcMy2SetBatteryDivider = ipcMy2SetBatteryDivider;
    this.ipcMy2SetCard = ipcMy2SetCard;
    this.ipcMy2SetRowBattery = ipcMy2SetRowBattery;
    this.ipcMy2SetRowLog = ipcMy2SetRowLog;
    this.ipcMy2SetRowRoute = ipcMy2SetRowRoute;
    this.ipcMy2SetRowSettings = ipcMy2SetRowSettings;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcMy2FragmentAppSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcMy2FragmentAppSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout parameters come from parent, but attachment is left to the next step so that bind
    // still receives the layout's own root rather than parent.
    View root = inflater.inflate(R.layout.ipc_my2_fragment_app_settings, parent, false);
    // attachToParent set to true with a null parent fails in addView, so callers passing true must
    // supply a container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcMy2FragmentAppSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // The six lookups run in field order, starting with the divider; the first null ends the block
    // and skips the rest.
    missingId: {
      id = R.id.ipc_my2_set_battery_divider;
      // No cast is needed here because the field type is View itself.
      View ipcMy2SetBatteryDivider = ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2SetBatteryDivider == null) {
        break missingId;
      }

      id = R.id.ipc_my2_set_card;
      LinearLayout ipcMy2SetCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2SetCard == null) {
        break missingId;
      }

      id = R.id.ipc_my2_set_row_battery;
      LinearLayout ipcMy2SetRowBattery = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2SetRowBattery == null) {
        break missingId;
      }

      id = R.id.ipc_my2_set_row_log;
      LinearLayout ipcMy2SetRowLog = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2SetRowLog == null) {
        break missingId;
      }

      id = R.id.ipc_my2_set_row_route;
      LinearLayout ipcMy2SetRowRoute = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2SetRowRoute == null) {
        break missingId;
      }

      id = R.id.ipc_my2_set_row_settings;
      LinearLayout ipcMy2SetRowSettings = (LinearLayout) ViewBindings.findChildViewById(rootView,
          id);
      if (ipcMy2SetRowSettings == null) {
        break missingId;
      }

      // Only reached when all six lookups were non-null; a root that is not a LinearLayout throws
      // ClassCastException here instead.
      return new IpcMy2FragmentAppSettingsBinding((LinearLayout) rootView, ipcMy2SetBatteryDivider,
          ipcMy2SetCard, ipcMy2SetRowBattery, ipcMy2SetRowLog, ipcMy2SetRowRoute,
          ipcMy2SetRowSettings);
    }
    // For example, a layout without ipc_my2_set_row_log passes the first three checks, sets id to
    // that view's id, breaks, and the message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
