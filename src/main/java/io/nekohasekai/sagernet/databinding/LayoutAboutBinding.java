/*
 * Turns the layout_about layout into an object exposing its LinearLayout root, a CoordinatorLayout
 * holder and a MaterialCardView. inflate builds the tree and passes the root to bind, which
 * requires both children and throws, naming the absent id, when either is missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CoordinatorLayout aboutFragmentHolder;

  @NonNull
  public final MaterialCardView titleCard;

  private LayoutAboutBinding(@NonNull LinearLayout rootView,
      @NonNull CoordinatorLayout aboutFragmentHolder, @NonNull MaterialCardView titleCard) {
    this.rootView = rootView;
    this.aboutFragmentHolder = aboutFragmentHolder;
    this.titleCard = titleCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root stays detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; the parent only fixes layout params, and addView attaches when
    // asked. A null parent with attachToParent true throws a NullPointerException.
    View root = inflater.inflate(R.layout.layout_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAboutBinding bind(@NonNull View rootView) {
    // On the first missing child view, leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.about_fragment_holder;
      CoordinatorLayout aboutFragmentHolder = ViewBindings.findChildViewById(rootView, id);
      if (aboutFragmentHolder == null) {
        break missingId;
      }

      id = R.id.title_card;
      MaterialCardView titleCard = ViewBindings.findChildViewById(rootView, id);
      if (titleCard == null) {
        break missingId;
      }

      // Reached only when both children exist. A root that is not a LinearLayout still fails here
      // with a ClassCastException.
      return new LayoutAboutBinding((LinearLayout) rootView, aboutFragmentHolder, titleCard);
    }
    // If both children are absent, the holder's id is reported because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
