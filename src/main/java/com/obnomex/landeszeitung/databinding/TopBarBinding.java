/*
 * Binds the views inside an existing top bar view rather than inflating one; MainActivityBinding
 * calls it on the view it finds under mainTopBar. The root and topBarContainer are required but
 * not stored, so the binding exposes only the three image views and offers no getRoot.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.obnomex.landeszeitung.R;

public final class TopBarBinding {
  @NonNull
  public final ImageView topBarBurgerButton;

  @NonNull
  public final ImageView topBarLogo;

  @NonNull
  public final ImageView topBarOnlineArchivButton;

  /**
   * rootView and topBarContainer are accepted but not stored, so nothing here keeps the container
   * or root reachable.
   */
  private TopBarBinding(@NonNull RelativeLayout rootView, @NonNull ImageView topBarBurgerButton,
      @NonNull RelativeLayout topBarContainer, @NonNull ImageView topBarLogo,
      @NonNull ImageView topBarOnlineArchivButton) {
    this.topBarBurgerButton = topBarBurgerButton;
    this.topBarLogo = topBarLogo;
    this.topBarOnlineArchivButton = topBarOnlineArchivButton;
  }

  /**
   * rootView must be a RelativeLayout. The cast happens only in the final step, after all four
   * lookups succeed, so a wrong root type surfaces as ClassCastException instead of the
   * missing-view error.
   */
  @NonNull
  public static TopBarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups search rootView and its descendants in the fixed order below. id is set before each
    // lookup so the first failure is the one reported.
    missingId: {
      id = R.id.topBarBurgerButton;
      ImageView topBarBurgerButton = (ImageView) rootView.findViewById(id);
      if (topBarBurgerButton == null) {
        break missingId;
      }

      id = R.id.topBarContainer;
      RelativeLayout topBarContainer = (RelativeLayout) rootView.findViewById(id);
      if (topBarContainer == null) {
        break missingId;
      }

      id = R.id.topBarLogo;
      ImageView topBarLogo = (ImageView) rootView.findViewById(id);
      if (topBarLogo == null) {
        break missingId;
      }

      id = R.id.topBarOnlineArchivButton;
      ImageView topBarOnlineArchivButton = (ImageView) rootView.findViewById(id);
      if (topBarOnlineArchivButton == null) {
        break missingId;
      }

      return new TopBarBinding((RelativeLayout) rootView, topBarBurgerButton, topBarContainer,
          topBarLogo, topBarOnlineArchivButton);
    }
    // The exception names the missing id. When bind is reached from MainActivityBinding.inflate,
    // this exception propagates out of that method unchanged.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
