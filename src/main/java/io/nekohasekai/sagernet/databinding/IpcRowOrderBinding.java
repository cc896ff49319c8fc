/*
 * Turns the ipc_row_order layout into an object whose public final fields give typed access to its
 * root and seven required child views. inflate builds the view tree and hands its root to bind.
 * bind looks up each child by id in a fixed order and throws on the first one that is absent;
 * otherwise it passes them all to the private constructor, so every instance holds non-null views.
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

public final class IpcRowOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout ipcOrderActions;

  @NonNull
  public final TextView ipcOrderAmount;

  @NonNull
  public final MaterialButton ipcOrderCancel;

  @NonNull
  public final MaterialButton ipcOrderPayBtn;

  @NonNull
  public final TextView ipcOrderStatus;

  @NonNull
  public final TextView ipcOrderTime;

  @NonNull
  public final TextView ipcOrderTitle;

  /**
   * Reached only from bind, after each child lookup has succeeded.
   */
  private IpcRowOrderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout ipcOrderActions, @NonNull TextView ipcOrderAmount,
      @NonNull MaterialButton ipcOrderCancel, @NonNull MaterialButton ipcOrderPayBtn,
      @NonNull TextView ipcOrderStatus, @NonNull TextView ipcOrderTime,
      @NonNull TextView ipcOrderTitle) {
    this.rootView = rootView;
    this.ipcOrderActions = ipcOrderActions;
    this.ipcOrderAmount = ipcOrderAmount;
    this.ipcOrderCancel = ipcOrderCancel;
    this.ipcOrderPayBtn = ipcOrderPayBtn;
    this.ipcOrderStatus = ipcOrderStatus;
    this.ipcOrderTime = ipcOrderTime;
    this.ipcOrderTitle = ipcOrderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcRowOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and without layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcRowOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attachToParent is true, so the parent only supplies
    // layout params and the addView below does the attaching.
    View root = inflater.inflate(R.layout.ipc_row_order, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcRowOrderBinding bind(@NonNull View rootView) {
    // On the first missing child view, leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.ipc_order_actions;
      LinearLayout ipcOrderActions = ViewBindings.findChildViewById(rootView, id);
      if (ipcOrderActions == null) {
        break missingId;
      }

      id = R.id.ipc_order_amount;
      TextView ipcOrderAmount = ViewBindings.findChildViewById(rootView, id);
      if (ipcOrderAmount == null) {
        break missingId;
      }

      id = R.id.ipc_order_cancel;
      MaterialButton ipcOrderCancel = ViewBindings.findChildViewById(rootView, id);
      if (ipcOrderCancel == null) {
        break missingId;
      }

      id = R.id.ipc_order_pay_btn;
      MaterialButton ipcOrderPayBtn = ViewBindings.findChildViewById(rootView, id);
      if (ipcOrderPayBtn == null) {
        break missingId;
      }

      id = R.id.ipc_order_status;
      TextView ipcOrderStatus = ViewBindings.findChildViewById(rootView, id);
      if (ipcOrderStatus == null) {
        break missingId;
      }

      id = R.id.ipc_order_time;
      TextView ipcOrderTime = ViewBindings.findChildViewById(rootView, id);
      if (ipcOrderTime == null) {
        break missingId;
      }

      id = R.id.ipc_order_title;
      TextView ipcOrderTitle = ViewBindings.findChildViewById(rootView, id);
      if (ipcOrderTitle == null) {
        break missingId;
      }

      // The root is cast only after all seven lookups pass, so a root that is not a LinearLayout
      // fails here with a ClassCastException rather than the missing-view error.
      return new IpcRowOrderBinding((LinearLayout) rootView, ipcOrderActions, ipcOrderAmount,
          ipcOrderCancel, ipcOrderPayBtn, ipcOrderStatus, ipcOrderTime, ipcOrderTitle);
    }
    // Example: if ipc_order_amount and ipc_order_title are both absent, id still holds the amount
    // id because that lookup runs first. The message names only that view, in the
    // package:type/entry form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
