/*
 * Turns the layout_main layout into an object whose root is a DrawerLayout. Its fields hold a
 * bottom navigation view, two CoordinatorLayouts and two NavigationViews. inflate builds the tree
 * and passes the root to bind, which looks up five children by id and throws on the first absent
 * one. The drawerLayout field is filled from the root itself rather than by lookup.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import io.nekohasekai.sagernet.R;

public final class LayoutMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final CoordinatorLayout coordinator;

  /**
   * Holds the same object as the root, so drawerLayout and getRoot() return the same view.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final CoordinatorLayout fragmentHolder;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final NavigationView navViewBlack;

  private LayoutMainBinding(@NonNull DrawerLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull CoordinatorLayout coordinator,
      @NonNull DrawerLayout drawerLayout, @NonNull CoordinatorLayout fragmentHolder,
      @NonNull NavigationView navView, @NonNull NavigationView navViewBlack) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.coordinator = coordinator;
    this.drawerLayout = drawerLayout;
    this.fragmentHolder = fragmentHolder;
    this.navView = navView;
    this.navViewBlack = navViewBlack;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is inflated detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false during inflation; the parent only shapes layout params, and attaching
    // is done by the addView below.
    View root = inflater.inflate(R.layout.layout_main, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMainBinding bind(@NonNull View rootView) {
    // On the first missing child view, leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.bottom_nav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.coordinator;
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      // The root is cast here, between the coordinator and fragment_holder lookups. A missing
      // bottom_nav or coordinator is reported first, but a root of another class throws a
      // ClassCastException here even when later children are absent.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fragment_holder;
      CoordinatorLayout fragmentHolder = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHolder == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.nav_view_black;
      NavigationView navViewBlack = ViewBindings.findChildViewById(rootView, id);
      if (navViewBlack == null) {
        break missingId;
      }

      // This second cast of the root cannot fail, because the same cast already succeeded above.
      return new LayoutMainBinding((DrawerLayout) rootView, bottomNav, coordinator, drawerLayout,
          fragmentHolder, navView, navViewBlack);
    }
    // Example: with nav_view and nav_view_black both absent, id holds the nav_view id, the earlier
    // check, and only that view is named in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
