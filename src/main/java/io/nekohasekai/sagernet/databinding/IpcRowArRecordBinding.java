/*
 * Binds the amount, kind and time text views of the R.layout.ipc_row_ar_record layout, rooted in a
 * LinearLayout. inflate builds the view tree and calls bind, which hands back a binding holding
 * all three views or throws naming the first id not found under the root.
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
public final class IpcRowArRecordBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ipcArRecAmount;

  @NonNull
  public final TextView ipcArRecKind;

  @NonNull
  public final TextView ipcArRecTime;

  private IpcRowArRecordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView ipcArRecAmount, @NonNull TextView ipcArRecKind,
      @NonNull TextView ipcArRecTime) {
    this.rootView = rootView;
    this.ipcArRecAmount = ipcArRecAmount;
    this.ipcArRecKind = ipcArRecKind;
    this.ipcArRecTime = ipcArRecTime;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcRowArRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcRowArRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView below rather than by the inflater, so the view returned here
    // and passed to bind is always this row's root, not the parent.
    View root = inflater.inflate(R.layout.ipc_row_ar_record, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcRowArRecordBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // Lookups go amount, kind, time; a binding is built only when all three are non-null, so its
    // fields are never null.
    missingId: {
      id = R.id.ipc_ar_rec_amount;
      TextView ipcArRecAmount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcArRecAmount == null) {
        break missingId;
      }

      id = R.id.ipc_ar_rec_kind;
      TextView ipcArRecKind = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcArRecKind == null) {
        break missingId;
      }

      id = R.id.ipc_ar_rec_time;
      TextView ipcArRecTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcArRecTime == null) {
        break missingId;
      }

      return new IpcRowArRecordBinding((LinearLayout) rootView, ipcArRecAmount, ipcArRecKind,
          ipcArRecTime);
    }
    // If ipc_ar_rec_kind is absent, amount is found, id becomes the kind id, the break lands here
    // and the message names ipc_ar_rec_kind; time is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
