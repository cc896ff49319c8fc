/*
 * View binding for the profile list layout, whose root is a single RecyclerView. inflate inflates
 * without attaching and adds the view to parent itself when asked. It then hands the view to bind,
 * which casts the root and stores it in both fields.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

/**
 * Typed handles to R.layout.layout_profile_list. rootView and configurationList refer to the same
 * RecyclerView object.
 */
public final class LayoutProfileListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView configurationList;

  private LayoutProfileListBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView configurationList) {
    this.rootView = rootView;
    this.configurationList = configurationList;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProfileListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProfileListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so the layout's own root comes back rather than the
    // parent; attaching is left to addView below.
    View root = inflater.inflate(R.layout.layout_profile_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the root of this layout: any view that is not a RecyclerView makes the cast throw
   * ClassCastException.
   */
  @NonNull
  public static LayoutProfileListBinding bind(@NonNull View rootView) {
    // The list is the root view itself.
    RecyclerView configurationList = (RecyclerView) rootView;
    // One object fills both fields, so getRoot and configurationList always return the same view.
    return new LayoutProfileListBinding(configurationList, configurationList);
  }
}
