/*
 * Turns the ipc_row_plan layout into an object exposing its LinearLayout root and eight required
 * children: a buy button, a nested LinearLayout of content rows, and six text views. inflate
 * builds the tree and passes its root to bind. bind looks each child up by id in a fixed order,
 * stops at the first absent one and throws with its resource name; otherwise it hands them all to
 * the private constructor, so no field of an instance is null.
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

public final class IpcRowPlanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton ipcPlanBuy;

  @NonNull
  public final TextView ipcPlanContent;

  @NonNull
  public final LinearLayout ipcPlanContentRows;

  @NonNull
  public final TextView ipcPlanMeta;

  @NonNull
  public final TextView ipcPlanName;

  @NonNull
  public final TextView ipcPlanPeriods;

  @NonNull
  public final TextView ipcPlanPrice;

  @NonNull
  public final TextView ipcPlanTags;

  /**
   * Private and called only from bind, so every argument has already passed its null check.
   */
  private IpcRowPlanBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton ipcPlanBuy,
      @NonNull TextView ipcPlanContent, @NonNull LinearLayout ipcPlanContentRows,
      @NonNull TextView ipcPlanMeta, @NonNull TextView ipcPlanName,
      @NonNull TextView ipcPlanPeriods, @NonNull TextView ipcPlanPrice,
      @NonNull TextView ipcPlanTags) {
    this.rootView = rootView;
    this.ipcPlanBuy = ipcPlanBuy;
    this.ipcPlanContent = ipcPlanContent;
    this.ipcPlanContentRows = ipcPlanContentRows;
    this.ipcPlanMeta = ipcPlanMeta;
    this.ipcPlanName = ipcPlanName;
    this.ipcPlanPeriods = ipcPlanPeriods;
    this.ipcPlanPrice = ipcPlanPrice;
    this.ipcPlanTags = ipcPlanTags;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcRowPlanBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcRowPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false at inflation; the parent only shapes the root's layout params, and
    // attaching happens through the explicit addView.
    View root = inflater.inflate(R.layout.ipc_row_plan, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcRowPlanBinding bind(@NonNull View rootView) {
    // On the first missing child view, leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.ipc_plan_buy;
      MaterialButton ipcPlanBuy = ViewBindings.findChildViewById(rootView, id);
      if (ipcPlanBuy == null) {
        break missingId;
      }

      id = R.id.ipc_plan_content;
      TextView ipcPlanContent = ViewBindings.findChildViewById(rootView, id);
      if (ipcPlanContent == null) {
        break missingId;
      }

      id = R.id.ipc_plan_content_rows;
      // The search covers views beneath rootView only. A view of another class under this id
      // throws a ClassCastException at this assignment instead of yielding null.
      LinearLayout ipcPlanContentRows = ViewBindings.findChildViewById(rootView, id);
      if (ipcPlanContentRows == null) {
        break missingId;
      }

      id = R.id.ipc_plan_meta;
      TextView ipcPlanMeta = ViewBindings.findChildViewById(rootView, id);
      if (ipcPlanMeta == null) {
        break missingId;
      }

      id = R.id.ipc_plan_name;
      TextView ipcPlanName = ViewBindings.findChildViewById(rootView, id);
      if (ipcPlanName == null) {
        break missingId;
      }

      id = R.id.ipc_plan_periods;
      TextView ipcPlanPeriods = ViewBindings.findChildViewById(rootView, id);
      if (ipcPlanPeriods == null) {
        break missingId;
      }

      id = R.id.ipc_plan_price;
      TextView ipcPlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (ipcPlanPrice == null) {
        break missingId;
      }

      id = R.id.ipc_plan_tags;
      TextView ipcPlanTags = ViewBindings.findChildViewById(rootView, id);
      if (ipcPlanTags == null) {
        break missingId;
      }

      // All eight children were found before this point, so only a root that is not a LinearLayout
      // can still fail, with a ClassCastException from the cast.
      return new IpcRowPlanBinding((LinearLayout) rootView, ipcPlanBuy, ipcPlanContent,
          ipcPlanContentRows, ipcPlanMeta, ipcPlanName, ipcPlanPeriods, ipcPlanPrice, ipcPlanTags);
    }
    // Example: if only ipc_plan_tags is absent, the seven earlier lookups succeed and id ends as
    // the tags id, the last value assigned. That id's full resource name goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
