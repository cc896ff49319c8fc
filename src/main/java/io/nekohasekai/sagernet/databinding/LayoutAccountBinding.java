/*
 * Turns the layout_account layout into an object exposing its LinearLayout root and nine required
 * children: two LinearLayout containers, email and password inputs, an info text and four buttons.
 * inflate builds the tree and passes the root to bind. bind checks each id in a fixed order and
 * throws on the first absent one, so both containers and every button must exist in the layout
 * even if only one set is shown at a time. Otherwise the private constructor stores them all as
 * non-null fields.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

public final class LayoutAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accountContainer;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final LinearLayout loginContainer;

  @NonNull
  public final MaterialButton logoutButton;

  @NonNull
  public final MaterialButton panelButton;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final MaterialButton updateSubscriptionButton;

  /**
   * Private and only called from bind, so instances exist only when all nine views were found.
   */
  private LayoutAccountBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountContainer, @NonNull EditText emailInput,
      @NonNull TextView infoText, @NonNull MaterialButton loginButton,
      @NonNull LinearLayout loginContainer, @NonNull MaterialButton logoutButton,
      @NonNull MaterialButton panelButton, @NonNull EditText passwordInput,
      @NonNull MaterialButton updateSubscriptionButton) {
    this.rootView = rootView;
    this.accountContainer = accountContainer;
    this.emailInput = emailInput;
    this.infoText = infoText;
    this.loginButton = loginButton;
    this.loginContainer = loginContainer;
    this.logoutButton = logoutButton;
    this.panelButton = panelButton;
    this.passwordInput = passwordInput;
    this.updateSubscriptionButton = updateSubscriptionButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the root has no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches. The parent, if given, only supplies layout params, and the
    // addView call below does the attaching.
    View root = inflater.inflate(R.layout.layout_account, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAccountBinding bind(@NonNull View rootView) {
    // On the first missing child view, leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.account_container;
      LinearLayout accountContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountContainer == null) {
        break missingId;
      }

      id = R.id.email_input;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.info_text;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.login_button;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.login_container;
      LinearLayout loginContainer = ViewBindings.findChildViewById(rootView, id);
      if (loginContainer == null) {
        break missingId;
      }

      id = R.id.logout_button;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.panel_button;
      MaterialButton panelButton = ViewBindings.findChildViewById(rootView, id);
      if (panelButton == null) {
        break missingId;
      }

      id = R.id.password_input;
      // Like every lookup here, this searches beneath rootView. A view of another class under this
      // id throws a ClassCastException at the assignment rather than returning null.
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.update_subscription_button;
      MaterialButton updateSubscriptionButton = ViewBindings.findChildViewById(rootView, id);
      if (updateSubscriptionButton == null) {
        break missingId;
      }

      // All nine lookups have passed, so the only failure left is a ClassCastException if the root
      // is not a LinearLayout.
      return new LayoutAccountBinding((LinearLayout) rootView, accountContainer, emailInput,
          infoText, loginButton, loginContainer, logoutButton, panelButton, passwordInput,
          updateSubscriptionButton);
    }
    // Example: if logout_button and password_input are both absent, id holds the logout_button id,
    // since that check comes earlier. The message names that view alone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
