/*
 * Binds the views of the ipc_fragment_wallet layout, whose root is a LinearLayout, to typed final
 * fields. Callers either inflate the layout through one of the two inflate overloads or hand an
 * existing root to bind. Both routes end in bind, which looks up all twelve child views by id and
 * only then calls the private constructor, so every public field of a finished binding is
 * non-null. A missing id ends the lookups at once with a NullPointerException that names that id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

public final class IpcFragmentWalletBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot typed as LinearLayout; bind casts the given root to this
   * type, so the layout's root must stay a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText ipcWalletAmount;

  @NonNull
  public final TextView ipcWalletBalance;

  @NonNull
  public final TextView ipcWalletDegradedHint;

  @NonNull
  public final TextView ipcWalletGift;

  @NonNull
  public final TextView ipcWalletMethodEmpty;

  @NonNull
  public final LinearLayout ipcWalletMethods;

  @NonNull
  public final ProgressBar ipcWalletProgress;

  @NonNull
  public final LinearLayout ipcWalletQuick;

  @NonNull
  public final LinearLayout ipcWalletRechargeCard;

  /**
   * The records list is bound only as a view; an adapter and layout manager must be attached by
   * the caller before it displays anything.
   */
  @NonNull
  public final RecyclerView ipcWalletRecords;

  @NonNull
  public final TextView ipcWalletRecordsEmpty;

  @NonNull
  public final MaterialButton ipcWalletSubmit;

  private IpcFragmentWalletBinding(@NonNull LinearLayout rootView,
      @NonNull EditText ipcWalletAmount, @NonNull TextView ipcWalletBalance,
      @NonNull TextView ipcWalletDegradedHint, @NonNull TextView ipcWalletGift,
      @NonNull TextView ipcWalletMethodEmpty, @NonNull LinearLayout ipcWalletMethods,
      @NonNull ProgressBar ipcWalletProgress, @NonNull LinearLayout ipcWalletQuick,
      @NonNull LinearLayout ipcWalletRechargeCard, @NonNull RecyclerView ipcWalletRecords,
      @NonNull TextView ipcWalletRecordsEmpty, @NonNull MaterialButton ipcWalletSubmit) {
    this.rootView = rootView;
    this.ipcWalletAmount = ipcWalletAmount;
    this.ipcWalletBalance = ipcWalletBalance;
    this.ipcWalletDegradedHint = ipcWalletDegradedHint;
    this.ipcWalletGift = ipcWalletGift;
    this.ipcWalletMethodEmpty = ipcWalletMethodEmpty;
    this.ipcWalletMethods = ipcWalletMethods;
    this.ipcWalletProgress = ipcWalletProgress;
    this.ipcWalletQuick = ipcWalletQuick;
    this.ipcWalletRechargeCard = ipcWalletRechargeCard;
    this.ipcWalletRecords = ipcWalletRecords;
    this.ipcWalletRecordsEmpty = ipcWalletRecordsEmpty;
    this.ipcWalletSubmit = ipcWalletSubmit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcFragmentWalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcFragmentWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment stays false so inflate returns the new root rather than the parent. A given
    // parent only supplies layout params, and it must be non-null when attachToParent is true,
    // because addView is then called on it.
    View root = inflater.inflate(R.layout.ipc_fragment_wallet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcFragmentWalletBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block sends each failed lookup to the error path below with id still naming the
    // view that failed. Falling through to the return means all twelve views were found.
    missingId: {
      // Lookups run in alphabetical order of id and stop at the first miss. If ipc_wallet_gift and
      // ipc_wallet_submit were both absent, the block breaks at the fourth lookup and only
      // ipc_wallet_gift is reported.
      id = R.id.ipc_wallet_amount;
      // The generic result of findChildViewById is cast to EditText here, so a widget of another
      // class under this id throws a ClassCastException instead of counting as missing.
      EditText ipcWalletAmount = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletAmount == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_balance;
      TextView ipcWalletBalance = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletBalance == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_degraded_hint;
      TextView ipcWalletDegradedHint = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletDegradedHint == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_gift;
      TextView ipcWalletGift = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletGift == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_method_empty;
      TextView ipcWalletMethodEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletMethodEmpty == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_methods;
      LinearLayout ipcWalletMethods = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletMethods == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_progress;
      ProgressBar ipcWalletProgress = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletProgress == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_quick;
      LinearLayout ipcWalletQuick = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletQuick == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_recharge_card;
      LinearLayout ipcWalletRechargeCard = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletRechargeCard == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_records;
      RecyclerView ipcWalletRecords = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletRecords == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_records_empty;
      TextView ipcWalletRecordsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletRecordsEmpty == null) {
        break missingId;
      }

      id = R.id.ipc_wallet_submit;
      MaterialButton ipcWalletSubmit = ViewBindings.findChildViewById(rootView, id);
      if (ipcWalletSubmit == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; a root that is not a LinearLayout fails here
      // with a ClassCastException.
      return new IpcFragmentWalletBinding((LinearLayout) rootView, ipcWalletAmount, ipcWalletBalance,
          ipcWalletDegradedHint, ipcWalletGift, ipcWalletMethodEmpty, ipcWalletMethods,
          ipcWalletProgress, ipcWalletQuick, ipcWalletRechargeCard, ipcWalletRecords,
          ipcWalletRecordsEmpty, ipcWalletSubmit);
    }
    // Reached only through a break. getResourceName turns the id into its package:type/entry name
    // for the message and throws Resources.NotFoundException if the id is unknown to rootView's
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
