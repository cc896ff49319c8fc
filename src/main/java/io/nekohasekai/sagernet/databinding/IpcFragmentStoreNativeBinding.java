/*
 * Binds the views of the ipc_fragment_store_native layout, whose root is a FrameLayout, to typed
 * final fields. Both inflate overloads end in bind, which looks up all seven child views by id and
 * throws a NullPointerException naming the first one it cannot find. The object keeps no state
 * beyond these references.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public final class IpcFragmentStoreNativeBinding implements ViewBinding {
  /**
   * Private and returned by getRoot typed as FrameLayout; bind casts the given root to this type,
   * so the layout's root must stay a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout ipcStoreErrorCard;

  @NonNull
  public final LinearLayout ipcStoreGuestBanner;

  /**
   * The list is bound only as a view; its adapter and layout manager are not set here and must be
   * attached by the caller before it shows items.
   */
  @NonNull
  public final RecyclerView ipcStoreList;

  @NonNull
  public final MaterialButton ipcStoreOpenBrowser;

  @NonNull
  public final TextView ipcStoreOrdersEntry;

  @NonNull
  public final ProgressBar ipcStoreProgress;

  @NonNull
  public final MaterialButton ipcStoreRetry;

  private IpcFragmentStoreNativeBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout ipcStoreErrorCard, @NonNull LinearLayout ipcStoreGuestBanner,
      @NonNull RecyclerView ipcStoreList, @NonNull MaterialButton ipcStoreOpenBrowser,
      @NonNull TextView ipcStoreOrdersEntry, @NonNull ProgressBar ipcStoreProgress,
      @NonNull MaterialButton ipcStoreRetry) {
    this.rootView = rootView;
    this.ipcStoreErrorCard = ipcStoreErrorCard;
    this.ipcStoreGuestBanner = ipcStoreGuestBanner;
    this.ipcStoreList = ipcStoreList;
    this.ipcStoreOpenBrowser = ipcStoreOpenBrowser;
    this.ipcStoreOrdersEntry = ipcStoreOrdersEntry;
    this.ipcStoreProgress = ipcStoreProgress;
    this.ipcStoreRetry = ipcStoreRetry;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IpcFragmentStoreNativeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IpcFragmentStoreNativeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment stays false so inflate returns the new root rather than the parent. The parent,
    // when given, only supplies layout params, and it must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.ipc_fragment_store_native, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IpcFragmentStoreNativeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out with id still set to the failing id. Lookups run in
    // alphabetical order, so if ipc_store_list and ipc_store_retry were both missing, only
    // ipc_store_list would be reported.
    missingId: {
      id = R.id.ipc_store_error_card;
      LinearLayout ipcStoreErrorCard = ViewBindings.findChildViewById(rootView, id);
      if (ipcStoreErrorCard == null) {
        break missingId;
      }

      id = R.id.ipc_store_guest_banner;
      LinearLayout ipcStoreGuestBanner = ViewBindings.findChildViewById(rootView, id);
      if (ipcStoreGuestBanner == null) {
        break missingId;
      }

      id = R.id.ipc_store_list;
      RecyclerView ipcStoreList = ViewBindings.findChildViewById(rootView, id);
      if (ipcStoreList == null) {
        break missingId;
      }

      id = R.id.ipc_store_open_browser;
      MaterialButton ipcStoreOpenBrowser = ViewBindings.findChildViewById(rootView, id);
      if (ipcStoreOpenBrowser == null) {
        break missingId;
      }

      id = R.id.ipc_store_orders_entry;
      TextView ipcStoreOrdersEntry = ViewBindings.findChildViewById(rootView, id);
      if (ipcStoreOrdersEntry == null) {
        break missingId;
      }

      id = R.id.ipc_store_progress;
      ProgressBar ipcStoreProgress = ViewBindings.findChildViewById(rootView, id);
      if (ipcStoreProgress == null) {
        break missingId;
      }

      id = R.id.ipc_store_retry;
      MaterialButton ipcStoreRetry = ViewBindings.findChildViewById(rootView, id);
      if (ipcStoreRetry == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view; a root that is not a FrameLayout fails
      // here with a ClassCastException.
      return new IpcFragmentStoreNativeBinding((FrameLayout) rootView, ipcStoreErrorCard,
          ipcStoreGuestBanner, ipcStoreList, ipcStoreOpenBrowser, ipcStoreOrdersEntry,
          ipcStoreProgress, ipcStoreRetry);
    }
    // getResourceName gives the full resource name of the failing id, so the error names the view
    // instead of printing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
