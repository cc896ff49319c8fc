/*
 * Binds the views of the R.layout.ipc_my2_account layout to typed, non-null fields so callers do
 * not look ids up themselves. Both inflate overloads end in bind, and bind also accepts a root
 * that was inflated elsewhere. bind checks fourteen child ids in a fixed order and builds the
 * object only when every one is found; otherwise it throws, naming the first id it could not find.
 * The fields never change after construction, and getRoot hands back the root the views were found
 * under.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class IpcMy2AccountBinding {
  /**
   * Always the view passed to bind, cast to FrameLayout; kept private and reached through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is set once in the constructor, and bind calls the constructor only after
   * every lookup returned non-null, so no field of a built binding is null.
   */
  @NonNull
  public final LinearLayout ipcMy2AccountCard;

  @NonNull
  public final ImageView ipcMy2AvatarLogo;

  @NonNull
  public final EditText ipcMy2EmailInput;

  @NonNull
  public final TextView ipcMy2EmailText;

  @NonNull
  public final TextView ipcMy2ExpireText;

  @NonNull
  public final MaterialButton ipcMy2LoginButton;

  @NonNull
  public final LinearLayout ipcMy2LoginCard;

  @NonNull
  public final EditText ipcMy2PasswordInput;

  @NonNull
  public final TextView ipcMy2PlanPill;

  @NonNull
  public final ProgressBar ipcMy2TrafficBar;

  @NonNull
  public final TextView ipcMy2TrafficTip;

  @NonNull
  public final TextView ipcMy2TrafficTotal;

  @NonNull
  public final TextView ipcMy2TrafficUsed;

  @NonNull
  public final LinearLayout ipcMy2UpdateSubscription;

  /**
   * Private, so bind is the only way in and no instance exists with a view missing.
   */
  private IpcMy2AccountBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout ipcMy2AccountCard, @NonNull ImageView ipcMy2AvatarLogo,
      @NonNull EditText ipcMy2EmailInput, @NonNull TextView ipcMy2EmailText,
      @NonNull TextView ipcMy2ExpireText, @NonNull MaterialButton ipcMy2LoginButton,
      @NonNull LinearLayout ipcMy2LoginCard, @NonNull EditText ipcMy2PasswordInput,
      @NonNull TextView ipcMy2PlanPill, @NonNull ProgressBar ipcMy2TrafficBar,
      @NonNull TextView ipcMy2TrafficTip, @NonNull TextView ipcMy2TrafficTotal,
      @NonNull TextView ipcMy2TrafficUsed, @NonNull LinearLayout ipcMy2UpdateSubscription) {
    this.rootView = rootView;
    this.ipcMy2AccountCard = ipcMy2AccountCard;
    this.ipcMy2AvatarLogo = ipcMy2AvatarLogo;
    this.ipcMy2EmailInput = ipcMy2EmailInput;
    this.ipcMy2EmailText = ipcMy2EmailText;
    this.ipcMy2ExpireText = ipcMy2ExpireText;
    this.ipcMy2LoginButton = ipcMy2LoginButton;
    this.ipcMy2LoginCard = ipcMy2LoginCard;
    this.ipcMy2PasswordInput = ipcMy2PasswordInput;
    this.ipcMy2PlanPill = ipcMy2PlanPill;
    this.ipcMy2TrafficBar = ipcMy2TrafficBar;
    this.ipcMy2TrafficTip = ipcMy2TrafficTip;
    this.ipcMy2TrafficTotal = ipcMy2TrafficTotal;
    this.ipcMy2TrafficUsed = ipcMy2TrafficUsed;
    this.ipcMy2UpdateSubscription = ipcMy2UpdateSubscription;
  }

  /**
   * Returns the same view the lookups ran against, already typed as FrameLayout by the cast in
   * bind.
   */
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcMy2AccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout parameters from a container and is attached nowhere,
    // so the caller must add getRoot() to a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcMy2AccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout parameters for the root from parent
    // while still returning the layout's own root; with true, LayoutInflater would return parent
    // instead, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.ipc_my2_account, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcMy2AccountBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // Any failed lookup breaks out of this labeled block to the error path below; a successful run
    // never leaves the block normally, because it ends in a return.
    missingId: {
      id = R.id.ipc_my2_account_card;
      // The cast throws ClassCastException if the layout gives this id a different widget type, so
      // the field types here must match the layout.
      LinearLayout ipcMy2AccountCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2AccountCard == null) {
        break missingId;
      }

      id = R.id.ipc_my2_avatar_logo;
      ImageView ipcMy2AvatarLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2AvatarLogo == null) {
        break missingId;
      }

      id = R.id.ipc_my2_email_input;
      EditText ipcMy2EmailInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2EmailInput == null) {
        break missingId;
      }

      id = R.id.ipc_my2_email_text;
      TextView ipcMy2EmailText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2EmailText == null) {
        break missingId;
      }

      id = R.id.ipc_my2_expire_text;
      TextView ipcMy2ExpireText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2ExpireText == null) {
        break missingId;
      }

      id = R.id.ipc_my2_login_button;
      MaterialButton ipcMy2LoginButton = (MaterialButton) ViewBindings.findChildViewById(rootView,
          id);
      if (ipcMy2LoginButton == null) {
        break missingId;
      }

      id = R.id.ipc_my2_login_card;
      LinearLayout ipcMy2LoginCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2LoginCard == null) {
        break missingId;
      }

      id = R.id.ipc_my2_password_input;
      EditText ipcMy2PasswordInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2PasswordInput == null) {
        break missingId;
      }

      id = R.id.ipc_my2_plan_pill;
      TextView ipcMy2PlanPill = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2PlanPill == null) {
        break missingId;
      }

      id = R.id.ipc_my2_traffic_bar;
      ProgressBar ipcMy2TrafficBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2TrafficBar == null) {
        break missingId;
      }

      id = R.id.ipc_my2_traffic_tip;
      TextView ipcMy2TrafficTip = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2TrafficTip == null) {
        break missingId;
      }

      id = R.id.ipc_my2_traffic_total;
      TextView ipcMy2TrafficTotal = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2TrafficTotal == null) {
        break missingId;
      }

      id = R.id.ipc_my2_traffic_used;
      TextView ipcMy2TrafficUsed = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipcMy2TrafficUsed == null) {
        break missingId;
      }

      id = R.id.ipc_my2_update_subscription;
      LinearLayout ipcMy2UpdateSubscription = (LinearLayout) ViewBindings.findChildViewById(rootView,
          id);
      if (ipcMy2UpdateSubscription == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout only after every lookup succeeds, so a root of another
      // type fails with ClassCastException rather than with the missing-view message.
      return new IpcMy2AccountBinding((FrameLayout) rootView, ipcMy2AccountCard, ipcMy2AvatarLogo,
          ipcMy2EmailInput, ipcMy2EmailText, ipcMy2ExpireText, ipcMy2LoginButton, ipcMy2LoginCard,
          ipcMy2PasswordInput, ipcMy2PlanPill, ipcMy2TrafficBar, ipcMy2TrafficTip,
          ipcMy2TrafficTotal, ipcMy2TrafficUsed, ipcMy2UpdateSubscription);
    }
    // id still holds the last id tried. If ipc_my2_email_input is absent, the first two lookups
    // succeed, id becomes that view's id, the break lands here and the message names it; the
    // eleven views after it are never looked up. getResourceName yields the package:type/entry
    // form of the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
