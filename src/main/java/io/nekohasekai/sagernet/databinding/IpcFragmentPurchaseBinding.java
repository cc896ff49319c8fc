/*
 * Binds the views of the ipc_fragment_purchase layout, whose root is a LinearLayout, to typed
 * final fields so callers need no findViewById calls. Callers can inflate the layout through
 * either inflate overload or pass an already inflated root to bind. Both paths end in bind, which
 * looks up all 28 child views by id and only then calls the private constructor, so a finished
 * binding never holds a null field. If an id is absent, bind stops at the first missing one and
 * throws a NullPointerException that names it.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

/**
 * Every reference is final and set once by the constructor, so one binding describes one inflated
 * view tree for its whole life and keeps no other state.
 */
public final class IpcFragmentPurchaseBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as LinearLayout rather
   * than as a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ipcPurchaseAmount;

  @NonNull
  public final TextView ipcPurchaseBalanceNote;

  @NonNull
  public final MaterialButton ipcPurchaseCancelOrder;

  /**
   * Field types follow the widget classes in the layout; if a widget's class changes in the XML,
   * the field, the constructor parameter and the local in bind must change with it.
   */
  @NonNull
  public final EditText ipcPurchaseCoupon;

  @NonNull
  public final MaterialButton ipcPurchaseCouponApply;

  @NonNull
  public final TextView ipcPurchaseCouponState;

  @NonNull
  public final MaterialButton ipcPurchaseDone;

  /**
   * A ViewFlipper, a RecyclerView-free layout such as this one still mixes container types; the
   * LinearLayout fields below are groups that callers fill or show as whole blocks, unlike the
   * single TextView fields.
   */
  @NonNull
  public final ViewFlipper ipcPurchaseFlipper;

  @NonNull
  public final TextView ipcPurchaseMethodEmpty;

  @NonNull
  public final LinearLayout ipcPurchaseMethods;

  @NonNull
  public final TextView ipcPurchaseOrderNo;

  @NonNull
  public final MaterialButton ipcPurchasePaidManual;

  @NonNull
  public final MaterialButton ipcPurchasePayAgain;

  @NonNull
  public final LinearLayout ipcPurchasePaySection;

  @NonNull
  public final LinearLayout ipcPurchasePeriods;

  @NonNull
  public final TextView ipcPurchasePlanContent;

  @NonNull
  public final LinearLayout ipcPurchasePlanContentRows;

  @NonNull
  public final TextView ipcPurchasePlanMeta;

  @NonNull
  public final TextView ipcPurchasePlanName;

  @NonNull
  public final TextView ipcPurchasePriceBalance;

  @NonNull
  public final TextView ipcPurchasePriceCoupon;

  @NonNull
  public final TextView ipcPurchasePricePlan;

  @NonNull
  public final LinearLayout ipcPurchaseRowBalance;

  @NonNull
  public final LinearLayout ipcPurchaseRowCoupon;

  @NonNull
  public final MaterialButton ipcPurchaseSubmit;

  @NonNull
  public final TextView ipcPurchaseSuccessExpire;

  @NonNull
  public final TextView ipcPurchaseSuccessPlan;

  @NonNull
  public final TextView ipcPurchaseTotal;

  /**
   * Private so that bind is the only way to build a binding; it checks nothing itself and relies
   * on bind having found every view first.
   */
  private IpcFragmentPurchaseBinding(@NonNull LinearLayout rootView,
      @NonNull TextView ipcPurchaseAmount, @NonNull TextView ipcPurchaseBalanceNote,
      @NonNull MaterialButton ipcPurchaseCancelOrder, @NonNull EditText ipcPurchaseCoupon,
      @NonNull MaterialButton ipcPurchaseCouponApply, @NonNull TextView ipcPurchaseCouponState,
      @NonNull MaterialButton ipcPurchaseDone, @NonNull ViewFlipper ipcPurchaseFlipper,
      @NonNull TextView ipcPurchaseMethodEmpty, @NonNull LinearLayout ipcPurchaseMethods,
      @NonNull TextView ipcPurchaseOrderNo, @NonNull MaterialButton ipcPurchasePaidManual,
      @NonNull MaterialButton ipcPurchasePayAgain, @NonNull LinearLayout ipcPurchasePaySection,
      @NonNull LinearLayout ipcPurchasePeriods, @NonNull TextView ipcPurchasePlanContent,
      @NonNull LinearLayout ipcPurchasePlanContentRows, @NonNull TextView ipcPurchasePlanMeta,
      @NonNull TextView ipcPurchasePlanName, @NonNull TextView ipcPurchasePriceBalance,
      @NonNull TextView ipcPurchasePriceCoupon, @NonNull TextView ipcPurchasePricePlan,
      @NonNull LinearLayout ipcPurchaseRowBalance, @NonNull LinearLayout ipcPurchaseRowCoupon,
      @NonNull MaterialButton ipcPurchaseSubmit, @NonNull TextView ipcPurchaseSuccessExpire,
      @NonNull TextView ipcPurchaseSuccessPlan, @NonNull TextView ipcPurchaseTotal) {
    this.rootView = rootView;
    this.ipcPurchaseAmount = ipcPurchaseAmount;
    this.ipcPurchaseBalanceNote = ipcPurchaseBalanceNote;
    this.ipcPurchaseCancelOrder = ipcPurchaseCancelOrder;
    this.ipcPurchaseCoupon = ipcPurchaseCoupon;
    this.ipcPurchaseCouponApply = ipcPurchaseCouponApply;
    this.ipcPurchaseCouponState = ipcPurchaseCouponState;
    this.ipcPurchaseDone = ipcPurchaseDone;
    this.ipcPurchaseFlipper = ipcPurchaseFlipper;
    this.ipcPurchaseMethodEmpty = ipcPurchaseMethodEmpty;
    this.ipcPurchaseMethods = ipcPurchaseMethods;
    this.ipcPurchaseOrderNo = ipcPurchaseOrderNo;
    this.ipcPurchasePaidManual = ipcPurchasePaidManual;
    this.ipcPurchasePayAgain = ipcPurchasePayAgain;
    this.ipcPurchasePaySection = ipcPurchasePaySection;
    this.ipcPurchasePeriods = ipcPurchasePeriods;
    this.ipcPurchasePlanContent = ipcPurchasePlanContent;
    this.ipcPurchasePlanContentRows = ipcPurchasePlanContentRows;
    this.ipcPurchasePlanMeta = ipcPurchasePlanMeta;
    this.ipcPurchasePlanName = ipcPurchasePlanName;
    this.ipcPurchasePriceBalance = ipcPurchasePriceBalance;
    this.ipcPurchasePriceCoupon = ipcPurchasePriceCoupon;
    this.ipcPurchasePricePlan = ipcPurchasePricePlan;
    this.ipcPurchaseRowBalance = ipcPurchaseRowBalance;
    this.ipcPurchaseRowCoupon = ipcPurchaseRowCoupon;
    this.ipcPurchaseSubmit = ipcPurchaseSubmit;
    this.ipcPurchaseSuccessExpire = ipcPurchaseSuccessExpire;
    this.ipcPurchaseSuccessPlan = ipcPurchaseSuccessPlan;
    this.ipcPurchaseTotal = ipcPurchaseTotal;
  }

  /**
   * Satisfies ViewBinding with a narrower LinearLayout return type, so callers can use
   * LinearLayout methods on the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater has no container to build layout params from, so the root's XML
   * layout_width and layout_height take effect only once the root is added to a parent.
   */
  @NonNull
  public static IpcFragmentPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcFragmentPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that LayoutInflater builds layout params of the parent's type, but
    // attachment stays false. Inflating with attach set to true would return the parent instead of
    // the new root, and bind needs the root.
    View root = inflater.inflate(R.layout.ipc_fragment_purchase, parent, false);
    // Attaching is done by hand after inflation; parent must be non-null whenever attachToParent
    // is true, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a root from any source, such as a view inflated elsewhere; rootView must be this
   * layout's LinearLayout root, because the constructor call at the end casts it.
   */
  @NonNull
  public static IpcFragmentPurchaseBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path below while id
    // still holds the id that failed. Reaching the return inside the block means all 28 lookups
    // found a view.
    missingId: {
      // Lookups run in alphabetical order of id and stop at the first miss. For example, if
      // ipc_purchase_coupon and ipc_purchase_total were both absent, the block breaks at the
      // fourth lookup, and only ipc_purchase_coupon appears in the message.
      id = R.id.ipc_purchase_amount;
      // findChildViewById searches rootView's descendants for the id and returns null when none
      // matches. Its generic result is cast to the local's declared type, so a view of the wrong
      // class fails here with a ClassCastException instead of being reported as missing.
      TextView ipcPurchaseAmount = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseAmount == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_balance_note;
      TextView ipcPurchaseBalanceNote = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseBalanceNote == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_cancel_order;
      MaterialButton ipcPurchaseCancelOrder = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseCancelOrder == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_coupon;
      EditText ipcPurchaseCoupon = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseCoupon == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_coupon_apply;
      MaterialButton ipcPurchaseCouponApply = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseCouponApply == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_coupon_state;
      TextView ipcPurchaseCouponState = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseCouponState == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_done;
      MaterialButton ipcPurchaseDone = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseDone == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_flipper;
      ViewFlipper ipcPurchaseFlipper = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseFlipper == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_method_empty;
      TextView ipcPurchaseMethodEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseMethodEmpty == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_methods;
      LinearLayout ipcPurchaseMethods = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseMethods == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_order_no;
      TextView ipcPurchaseOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseOrderNo == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_paid_manual;
      MaterialButton ipcPurchasePaidManual = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePaidManual == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_pay_again;
      MaterialButton ipcPurchasePayAgain = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePayAgain == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_pay_section;
      LinearLayout ipcPurchasePaySection = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePaySection == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_periods;
      LinearLayout ipcPurchasePeriods = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePeriods == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_plan_content;
      TextView ipcPurchasePlanContent = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePlanContent == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_plan_content_rows;
      LinearLayout ipcPurchasePlanContentRows = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePlanContentRows == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_plan_meta;
      TextView ipcPurchasePlanMeta = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePlanMeta == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_plan_name;
      TextView ipcPurchasePlanName = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePlanName == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_price_balance;
      TextView ipcPurchasePriceBalance = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePriceBalance == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_price_coupon;
      TextView ipcPurchasePriceCoupon = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePriceCoupon == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_price_plan;
      TextView ipcPurchasePricePlan = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchasePricePlan == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_row_balance;
      LinearLayout ipcPurchaseRowBalance = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseRowBalance == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_row_coupon;
      LinearLayout ipcPurchaseRowCoupon = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseRowCoupon == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_submit;
      MaterialButton ipcPurchaseSubmit = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseSubmit == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_success_expire;
      TextView ipcPurchaseSuccessExpire = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseSuccessExpire == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_success_plan;
      TextView ipcPurchaseSuccessPlan = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseSuccessPlan == null) {
        break missingId;
      }

      id = R.id.ipc_purchase_total;
      TextView ipcPurchaseTotal = ViewBindings.findChildViewById(rootView, id);
      if (ipcPurchaseTotal == null) {
        break missingId;
      }

      // Runs only after every lookup has passed. A root of any class other than LinearLayout
      // throws a ClassCastException here.
      return new IpcFragmentPurchaseBinding((LinearLayout) rootView, ipcPurchaseAmount,
          ipcPurchaseBalanceNote, ipcPurchaseCancelOrder, ipcPurchaseCoupon, ipcPurchaseCouponApply,
          ipcPurchaseCouponState, ipcPurchaseDone, ipcPurchaseFlipper, ipcPurchaseMethodEmpty,
          ipcPurchaseMethods, ipcPurchaseOrderNo, ipcPurchasePaidManual, ipcPurchasePayAgain,
          ipcPurchasePaySection, ipcPurchasePeriods, ipcPurchasePlanContent,
          ipcPurchasePlanContentRows, ipcPurchasePlanMeta, ipcPurchasePlanName,
          ipcPurchasePriceBalance, ipcPurchasePriceCoupon, ipcPurchasePricePlan,
          ipcPurchaseRowBalance, ipcPurchaseRowCoupon, ipcPurchaseSubmit,
          ipcPurchaseSuccessExpire, ipcPurchaseSuccessPlan, ipcPurchaseTotal);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name, so the message names the view instead of printing a number; it
    // throws Resources.NotFoundException if rootView's resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view ends in this one exception type, with the failing id's name in its
    // message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
