/*
 * Inflates the main_activity layout without a parent and binds its views, including a nested top
 * bar whose own children are bound through TopBarBinding. Six ids are required. Three FrameLayouts
 * are checked but not kept, and only drawerLayout, the top bar binding and the close button are
 * exposed alongside the root.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obnomex.landeszeitung.R;

public final class MainActivityBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final TopBarBinding mainTopBar;

  @NonNull
  public final ImageView navigationDrawerCloseButton;

  /**
   * container, fullscreenContainer and inAppMessageContainer arrive here only because inflate
   * required them; the constructor does not store them.
   */
  private MainActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout container, @NonNull DrawerLayout drawerLayout,
      @NonNull FrameLayout fullscreenContainer, @NonNull FrameLayout inAppMessageContainer,
      @NonNull TopBarBinding mainTopBar, @NonNull ImageView navigationDrawerCloseButton) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.mainTopBar = mainTopBar;
    this.navigationDrawerCloseButton = navigationDrawerCloseButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes are not turned into layout params, and
    // nothing is attached. The caller must place the returned root itself.
    View rootView = inflater.inflate(R.layout.main_activity, null, false);
    // Breaks out with the id of the first missing view.
    int id;
    // id is set before each lookup, so the first missing view's id is what the error path reports.
    missingId: {
      id = R.id.container;
      FrameLayout container = (FrameLayout) rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.drawerLayout;
      DrawerLayout drawerLayout = (DrawerLayout) rootView.findViewById(id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.fullscreen_container;
      FrameLayout fullscreenContainer = (FrameLayout) rootView.findViewById(id);
      if (fullscreenContainer == null) {
        break missingId;
      }

      id = R.id.in_app_message_container;
      FrameLayout inAppMessageContainer = (FrameLayout) rootView.findViewById(id);
      if (inAppMessageContainer == null) {
        break missingId;
      }

      id = R.id.mainTopBar;
      // Fetched as a plain View, because only its children matter. TopBarBinding.bind performs its
      // own lookups and cast inside it.
      View mainTopBar = rootView.findViewById(id);
      if (mainTopBar == null) {
        break missingId;
      }
      // If one of the top bar's ids is missing, bind throws its own NullPointerException, and that
      // exception leaves inflate directly rather than through this block's error path. Because
      // bind runs before the close-button lookup, a missing top bar child is reported even when
      // navigationDrawerCloseButton is also missing.
      TopBarBinding binding_mainTopBar = TopBarBinding.bind(mainTopBar);

      id = R.id.navigationDrawerCloseButton;
      ImageView navigationDrawerCloseButton = (ImageView) rootView.findViewById(id);
      if (navigationDrawerCloseButton == null) {
        break missingId;
      }

      // Reached only when all six lookups and the nested bind succeed. The layout's top element
      // must be a ConstraintLayout for the cast.
      return new MainActivityBinding((ConstraintLayout) rootView, container, drawerLayout,
          fullscreenContainer, inAppMessageContainer, binding_mainTopBar,
          navigationDrawerCloseButton);
    }
    // The message names the first missing id by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
