/*
 * Turns the ipc_row_recharge layout into an object exposing its LinearLayout root and seven
 * required children: an actions container, cancel and pay buttons, and text views for amount,
 * bonus, status and time. inflate builds the tree and passes the root to bind. bind checks each id
 * in a fixed order, aborts with an exception naming the first absent one, and otherwise builds the
 * instance, so every field it sets is non-null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

public final class IpcRowRechargeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout ipcRechargeActions;

  @NonNull
  public final TextView ipcRechargeAmount;

  @NonNull
  public final TextView ipcRechargeBonus;

  @NonNull
  public final MaterialButton ipcRechargeCancel;

  @NonNull
  public final MaterialButton ipcRechargePayBtn;

  @NonNull
  public final TextView ipcRechargeStatus;

  @NonNull
  public final TextView ipcRechargeTime;

  /**
   * Private; bind is its only caller and supplies views that all passed their lookup.
   */
  private IpcRowRechargeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout ipcRechargeActions, @NonNull TextView ipcRechargeAmount,
      @NonNull TextView ipcRechargeBonus, @NonNull MaterialButton ipcRechargeCancel,
      @NonNull MaterialButton ipcRechargePayBtn, @NonNull TextView ipcRechargeStatus,
      @NonNull TextView ipcRechargeTime) {
    this.rootView = rootView;
    this.ipcRechargeActions = ipcRechargeActions;
    this.ipcRechargeAmount = ipcRechargeAmount;
    this.ipcRechargeBonus = ipcRechargeBonus;
    this.ipcRechargeCancel = ipcRechargeCancel;
    this.ipcRechargePayBtn = ipcRechargePayBtn;
    this.ipcRechargeStatus = ipcRechargeStatus;
    this.ipcRechargeTime = ipcRechargeTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcRowRechargeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the root free of any container's
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcRowRechargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself. The parent, when given, only determines the root's
    // layout params, and the addView below attaches it on request.
    View root = inflater.inflate(R.layout.ipc_row_recharge, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or this line throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcRowRechargeBinding bind(@NonNull View rootView) {
    // On the first missing child view, leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.ipc_recharge_actions;
      LinearLayout ipcRechargeActions = ViewBindings.findChildViewById(rootView, id);
      if (ipcRechargeActions == null) {
        break missingId;
      }

      id = R.id.ipc_recharge_amount;
      TextView ipcRechargeAmount = ViewBindings.findChildViewById(rootView, id);
      if (ipcRechargeAmount == null) {
        break missingId;
      }

      id = R.id.ipc_recharge_bonus;
      // Each lookup must succeed before the next one runs, so a missing bonus view stops the
      // search before cancel, pay, status and time are even checked.
      TextView ipcRechargeBonus = ViewBindings.findChildViewById(rootView, id);
      if (ipcRechargeBonus == null) {
        break missingId;
      }

      id = R.id.ipc_recharge_cancel;
      MaterialButton ipcRechargeCancel = ViewBindings.findChildViewById(rootView, id);
      if (ipcRechargeCancel == null) {
        break missingId;
      }

      id = R.id.ipc_recharge_pay_btn;
      MaterialButton ipcRechargePayBtn = ViewBindings.findChildViewById(rootView, id);
      if (ipcRechargePayBtn == null) {
        break missingId;
      }

      id = R.id.ipc_recharge_status;
      TextView ipcRechargeStatus = ViewBindings.findChildViewById(rootView, id);
      if (ipcRechargeStatus == null) {
        break missingId;
      }

      id = R.id.ipc_recharge_time;
      TextView ipcRechargeTime = ViewBindings.findChildViewById(rootView, id);
      if (ipcRechargeTime == null) {
        break missingId;
      }

      // The cast to LinearLayout comes after all seven checks, so a root of another class surfaces
      // as a ClassCastException here instead of a missing-view error.
      return new IpcRowRechargeBinding((LinearLayout) rootView, ipcRechargeActions,
          ipcRechargeAmount, ipcRechargeBonus, ipcRechargeCancel, ipcRechargePayBtn,
          ipcRechargeStatus, ipcRechargeTime);
    }
    // Example: with ipc_recharge_bonus and ipc_recharge_time both absent, id keeps the bonus id
    // because the block was left at that check. Only the bonus view is named in the thrown
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
