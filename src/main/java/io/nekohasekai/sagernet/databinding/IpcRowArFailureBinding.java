/*
 * Binds the four text views of the R.layout.ipc_row_ar_failure layout to typed fields on a
 * LinearLayout root. inflate inflates the layout and delegates to bind, and bind returns a binding
 * only when kind, reason, recharge and time are all found, otherwise throwing with the first
 * missing id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("NullableProblems")
public final class IpcRowArFailureBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ipcArFailKind;

  @NonNull
  public final TextView ipcArFailReason;

  @NonNull
  public final TextView ipcArFailRecharge;

  @NonNull
  public final TextView ipcArFailTime;

  /**
   * Private, so every instance comes from bind with all four views already found.
   */
  private IpcRowArFailureBinding(@NonNull LinearLayout rootView, @NonNull TextView ipcArFailKind,
      @NonNull TextView ipcArFailReason, @NonNull TextView ipcArFailRecharge,
      @NonNull TextView ipcArFailTime) {
    this.rootView = rootView;
    this.ipcArFailKind = ipcArFailKind;
    this.ipcArFailReason = ipcArFailReason;
    this.ipcArFailRecharge = ipcArFailRecharge;
    this.ipcArFailTime = ipcArFailTime;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcRowArFailureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcRowArFailureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but not attaching keeps the returned root as this row's own
    // LinearLayout while still giving it layout parameters from parent.
    View root = inflater.inflate(R.layout.ipc_row_ar_failure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcRowArFailureBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // Checks run kind, reason, recharge, time; if reason and time are both missing, only reason is
    // reported, because the block is left at the first failure.
    missingId: {
      id = R.id.ipc_ar_fail_kind;
      TextView ipcArFailKind = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcArFailKind == null) {
        break missingId;
      }

      id = R.id.ipc_ar_fail_reason;
      TextView ipcArFailReason = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcArFailReason == null) {
        break missingId;
      }

      id = R.id.ipc_ar_fail_recharge;
      TextView ipcArFailRecharge = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcArFailRecharge == null) {
        break missingId;
      }

      id = R.id.ipc_ar_fail_time;
      TextView ipcArFailTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcArFailTime == null) {
        break missingId;
      }

      // The root is cast to LinearLayout last, after all four views are found, so a wrongly typed
      // root shows up as a ClassCastException.
      return new IpcRowArFailureBinding((LinearLayout) rootView, ipcArFailKind, ipcArFailReason,
          ipcArFailRecharge, ipcArFailTime);
    }
    // Resolves the failing id to its resource name so the exception tells which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
