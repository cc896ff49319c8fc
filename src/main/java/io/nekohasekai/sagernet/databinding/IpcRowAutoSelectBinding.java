/*
 * Binds the R.layout.ipc_row_auto_select layout, a LinearLayout root holding a card, a check image
 * and a title, to typed fields. inflate inflates and delegates to bind, and bind returns a binding
 * only if all three ids are found under the root, throwing NullPointerException naming the first
 * missing one otherwise.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("NullableProblems")
public final class IpcRowAutoSelectBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout ipcAutoCard;

  @NonNull
  public final ImageView ipcAutoCheck;

  @NonNull
  public final TextView ipcAutoTitle;

  private IpcRowAutoSelectBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout ipcAutoCard, @NonNull ImageView ipcAutoCheck,
      @NonNull TextView ipcAutoTitle) {
    this.rootView = rootView;
    this.ipcAutoCard = ipcAutoCard;
    this.ipcAutoCheck = ipcAutoCheck;
    this.ipcAutoTitle = ipcAutoTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcRowAutoSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcRowAutoSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only; because attaching is left to the next step, the
    // returned root is this row's LinearLayout and not parent.
    View root = inflater.inflate(R.layout.ipc_row_auto_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcRowAutoSelectBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // The order card, check, title decides which id is reported when more than one is missing: the
    // first one in that order.
    missingId: {
      id = R.id.ipc_auto_card;
      LinearLayout ipcAutoCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (ipcAutoCard == null) {
        break missingId;
      }

      id = R.id.ipc_auto_check;
      ImageView ipcAutoCheck = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ipcAutoCheck == null) {
        break missingId;
      }

      id = R.id.ipc_auto_title;
      TextView ipcAutoTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcAutoTitle == null) {
        break missingId;
      }

      // Reached only after every lookup succeeds; a root that is not a LinearLayout throws
      // ClassCastException here, not the missing-view error.
      return new IpcRowAutoSelectBinding((LinearLayout) rootView, ipcAutoCard, ipcAutoCheck,
          ipcAutoTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
