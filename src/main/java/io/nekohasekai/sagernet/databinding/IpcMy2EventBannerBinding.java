/*
 * Binds the three text views of the R.layout.ipc_my2_event_banner layout, whose root is a
 * LinearLayout, to typed fields. inflate builds the view tree and passes it to bind, which either
 * returns a binding with all three views or throws naming the first one it could not find.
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
public final class IpcMy2EventBannerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ipcMy2EvbAction;

  @NonNull
  public final TextView ipcMy2EvbClose;

  @NonNull
  public final TextView ipcMy2EvbMsg;

  private IpcMy2EventBannerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView ipcMy2EvbAction, @NonNull TextView ipcMy2EvbClose,
      @NonNull TextView ipcMy2EvbMsg) {
    this.rootView = rootView;
    this.ipcMy2EvbAction = ipcMy2EvbAction;
    this.ipcMy2EvbClose = ipcMy2EvbClose;
    this.ipcMy2EvbMsg = ipcMy2EvbMsg;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcMy2EventBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcMy2EventBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters; attaching happens in the next step, so the
    // returned root stays the banner's LinearLayout and not the parent.
    View root = inflater.inflate(R.layout.ipc_my2_event_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcMy2EventBannerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // The lookups run in the order action, close, msg, so when several are missing the exception
    // names whichever comes first in that order.
    missingId: {
      id = R.id.ipc_my2_evb_action;
      TextView ipcMy2EvbAction = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2EvbAction == null) {
        break missingId;
      }

      id = R.id.ipc_my2_evb_close;
      TextView ipcMy2EvbClose = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2EvbClose == null) {
        break missingId;
      }

      id = R.id.ipc_my2_evb_msg;
      TextView ipcMy2EvbMsg = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2EvbMsg == null) {
        break missingId;
      }

      // This cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new IpcMy2EventBannerBinding((LinearLayout) rootView, ipcMy2EvbAction, ipcMy2EvbClose,
          ipcMy2EvbMsg);
    }
    // id is the one whose lookup just failed, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
