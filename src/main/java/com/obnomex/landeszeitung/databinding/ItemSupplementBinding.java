/*
 * Inflates the item_supplement layout under a ConstraintLayout root and keeps seven of its views,
 * including a download container, progress bar and progress text. inflate is the only entry point:
 * it inflates, optionally attaches to a parent, and looks up eight ids in order, throwing on the
 * first one that is missing. Only when every lookup succeeds does the private constructor store
 * the views, so a constructed binding has no null fields and no other state.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.obnomex.landeszeitung.R;

public final class ItemSupplementBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * These three views use the same ids as the download views in ItemHomeIssueBinding. Lookups are
   * scoped to this item's root, so the same id in another item's view tree does not clash.
   */
  @NonNull
  public final ConstraintLayout issueDownloadContainer;

  @NonNull
  public final ProgressBar issueDownloadProgressBar;

  @NonNull
  public final TextView issueDownloadProgressText;

  @NonNull
  public final ConstraintLayout supplementBuyBadge;

  @NonNull
  public final AppCompatImageView supplementCover;

  @NonNull
  public final AppCompatTextView supplementDateAndSize;

  @NonNull
  public final TextView supplementTitle;

  // The guideline is looked up and required but not kept.
  private ItemSupplementBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline buyIconGuideline, @NonNull ConstraintLayout issueDownloadContainer,
      @NonNull ProgressBar issueDownloadProgressBar, @NonNull TextView issueDownloadProgressText,
      @NonNull ConstraintLayout supplementBuyBadge, @NonNull AppCompatImageView supplementCover,
      @NonNull AppCompatTextView supplementDateAndSize, @NonNull TextView supplementTitle) {
    // The sole caller is inflate, which has already checked every argument for null.
    this.rootView = rootView;
    this.issueDownloadContainer = issueDownloadContainer;
    this.issueDownloadProgressBar = issueDownloadProgressBar;
    this.issueDownloadProgressText = issueDownloadProgressText;
    this.supplementBuyBadge = supplementBuyBadge;
    this.supplementCover = supplementCover;
    this.supplementDateAndSize = supplementDateAndSize;
    this.supplementTitle = supplementTitle;
  }

  /**
   * Returns the root created by inflate, the same instance on every call.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSupplementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build the root's layout params; attaching is decided separately just
    // below.
    View rootView = inflater.inflate(R.layout.item_supplement, parent, false);
    // When attachToParent is true, parent must be non-null. The view is added before the lookups,
    // so it stays attached if a lookup later throws.
    if (attachToParent) {
      parent.addView(rootView);
    }
    // Breaks out with the id of the first missing view.
    int id;
    // id is updated before each lookup so that a break leaves it naming the missing view. Example:
    // if supplement_title is absent, the seven earlier lookups pass, id becomes
    // R.id.supplement_title, the lookup returns null, and the error path reports supplement_title.
    missingId: {
      id = R.id.buy_icon_guideline;
      // A view with this id but a different class fails the cast with ClassCastException, not the
      // missing-view NullPointerException.
      Guideline buyIconGuideline = (Guideline) rootView.findViewById(id);
      if (buyIconGuideline == null) {
        break missingId;
      }

      id = R.id.issue_download_container;
      ConstraintLayout issueDownloadContainer = (ConstraintLayout) rootView.findViewById(id);
      if (issueDownloadContainer == null) {
        break missingId;
      }

      id = R.id.issue_download_progress_bar;
      ProgressBar issueDownloadProgressBar = (ProgressBar) rootView.findViewById(id);
      if (issueDownloadProgressBar == null) {
        break missingId;
      }

      id = R.id.issue_download_progress_text;
      TextView issueDownloadProgressText = (TextView) rootView.findViewById(id);
      if (issueDownloadProgressText == null) {
        break missingId;
      }

      id = R.id.supplement_buy_badge;
      ConstraintLayout supplementBuyBadge = (ConstraintLayout) rootView.findViewById(id);
      if (supplementBuyBadge == null) {
        break missingId;
      }

      id = R.id.supplement_cover;
      AppCompatImageView supplementCover = (AppCompatImageView) rootView.findViewById(id);
      if (supplementCover == null) {
        break missingId;
      }

      id = R.id.supplement_date_and_size;
      AppCompatTextView supplementDateAndSize = (AppCompatTextView) rootView.findViewById(id);
      if (supplementDateAndSize == null) {
        break missingId;
      }

      id = R.id.supplement_title;
      TextView supplementTitle = (TextView) rootView.findViewById(id);
      if (supplementTitle == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed. The cast requires the layout's top element
      // to be a ConstraintLayout.
      return new ItemSupplementBinding((ConstraintLayout) rootView, buyIconGuideline,
          issueDownloadContainer, issueDownloadProgressBar, issueDownloadProgressText,
          supplementBuyBadge, supplementCover, supplementDateAndSize, supplementTitle);
    }
    // The message carries the full resource name of the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
