/*
 * Inflates the item_home_issue layout and collects references to its views, so callers can fill
 * one issue tile without repeated lookups. The static inflate method is the only way to get an
 * instance, because the constructor is private. It inflates the layout, optionally attaches it to
 * a parent, and then looks up twenty-three ids in a fixed order. Ten of those ids are guidelines
 * and thirteen become public final fields. If any lookup fails, inflate throws before a binding
 * exists, so a binding that exists always has every field set and holds no other state.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.obnomex.landeszeitung.R;

public final class ItemHomeIssueBinding {
  /**
   * The inflated layout's root, reachable only through getRoot. inflate casts it to LinearLayout,
   * so the layout's top element must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view below was found by id inside rootView during inflate. None is ever null in a
   * constructed binding, because inflate throws before construction when one is missing.
   */
  @NonNull
  public final AppCompatImageView issueCover;

  @NonNull
  public final ConstraintLayout issueDateContainer;

  @NonNull
  public final TextView issueDateDayMonth;

  @NonNull
  public final AppCompatTextView issueDateText;

  @NonNull
  public final TextView issueDateYear;

  @NonNull
  public final TextView issueDayText;

  @NonNull
  public final TextView issueDayTextTop;

  @NonNull
  public final ConstraintLayout issueDownloadContainer;

  @NonNull
  public final ProgressBar issueDownloadProgressBar;

  @NonNull
  public final TextView issueDownloadProgressText;

  @NonNull
  public final AppCompatTextView issuePriceConcurrencyText;

  @NonNull
  public final ConstraintLayout issuePriceMarkContainer;

  @NonNull
  public final AppCompatTextView issuePriceText;

  // The guidelines are looked up and required but not kept.
  private ItemHomeIssueBinding(@NonNull LinearLayout rootView, @NonNull Guideline buyTagGuideline,
      @NonNull Guideline centerBottomGuideline, @NonNull Guideline centerTopGuideline,
      @NonNull Guideline currencyTopGuideline, @NonNull Guideline dayTopGuideline,
      @NonNull AppCompatImageView issueCover, @NonNull ConstraintLayout issueDateContainer,
      @NonNull TextView issueDateDayMonth, @NonNull Guideline issueDateRightGuideline,
      @NonNull AppCompatTextView issueDateText, @NonNull TextView issueDateYear,
      @NonNull TextView issueDayText, @NonNull TextView issueDayTextTop,
      @NonNull ConstraintLayout issueDownloadContainer,
      @NonNull ProgressBar issueDownloadProgressBar, @NonNull TextView issueDownloadProgressText,
      @NonNull AppCompatTextView issuePriceConcurrencyText,
      @NonNull ConstraintLayout issuePriceMarkContainer, @NonNull AppCompatTextView issuePriceText,
      @NonNull Guideline issueRightGuideline, @NonNull Guideline issueTopGuideline,
      @NonNull Guideline priceBottomGuideline, @NonNull Guideline priceVerticalGuideline) {
    // Only stores references. The sole caller is inflate, which has already checked every argument
    // for null.
    this.rootView = rootView;
    this.issueCover = issueCover;
    this.issueDateContainer = issueDateContainer;
    this.issueDateDayMonth = issueDateDayMonth;
    this.issueDateText = issueDateText;
    this.issueDateYear = issueDateYear;
    this.issueDayText = issueDayText;
    this.issueDayTextTop = issueDayTextTop;
    this.issueDownloadContainer = issueDownloadContainer;
    this.issueDownloadProgressBar = issueDownloadProgressBar;
    this.issueDownloadProgressText = issueDownloadProgressText;
    this.issuePriceConcurrencyText = issuePriceConcurrencyText;
    this.issuePriceMarkContainer = issuePriceMarkContainer;
    this.issuePriceText = issuePriceText;
  }

  /**
   * Returns the same root instance on every call, the view that inflate created, whether or not it
   * was attached to a parent.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build the root's layout params
    // from that parent, while attaching is left to the next step.
    View rootView = inflater.inflate(R.layout.item_home_issue, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it. The
    // view is attached before the lookups run, so it stays in the parent even if a lookup below
    // then throws.
    if (attachToParent) {
      parent.addView(rootView);
    }
    // Breaks out with the id of the first missing view.
    int id;
    // Each step stores the id before its lookup, so a break leaves id naming exactly the view that
    // was missing. Example: if issue_cover is absent, the five guideline checks pass, id is set to
    // R.id.issue_cover, findViewById returns null, and control jumps to the error path after this
    // block with that id.
    missingId: {
      id = R.id.buy_tag_guideline;
      // The cast is checked at run time. A view that has the right id but a different class raises
      // ClassCastException here, not the NullPointerException used for a missing view.
      Guideline buyTagGuideline = (Guideline) rootView.findViewById(id);
      if (buyTagGuideline == null) {
        break missingId;
      }

      id = R.id.center_bottom_guideline;
      Guideline centerBottomGuideline = (Guideline) rootView.findViewById(id);
      if (centerBottomGuideline == null) {
        break missingId;
      }

      id = R.id.center_top_guideline;
      Guideline centerTopGuideline = (Guideline) rootView.findViewById(id);
      if (centerTopGuideline == null) {
        break missingId;
      }

      id = R.id.currency_top_guideline;
      Guideline currencyTopGuideline = (Guideline) rootView.findViewById(id);
      if (currencyTopGuideline == null) {
        break missingId;
      }

      id = R.id.day_top_guideline;
      Guideline dayTopGuideline = (Guideline) rootView.findViewById(id);
      if (dayTopGuideline == null) {
        break missingId;
      }

      id = R.id.issue_cover;
      AppCompatImageView issueCover = (AppCompatImageView) rootView.findViewById(id);
      if (issueCover == null) {
        break missingId;
      }

      id = R.id.issue_date_container;
      ConstraintLayout issueDateContainer = (ConstraintLayout) rootView.findViewById(id);
      if (issueDateContainer == null) {
        break missingId;
      }

      id = R.id.issue_date_day_month;
      TextView issueDateDayMonth = (TextView) rootView.findViewById(id);
      if (issueDateDayMonth == null) {
        break missingId;
      }

      id = R.id.issue_date_right_guideline;
      Guideline issueDateRightGuideline = (Guideline) rootView.findViewById(id);
      if (issueDateRightGuideline == null) {
        break missingId;
      }

      id = R.id.issue_date_text;
      AppCompatTextView issueDateText = (AppCompatTextView) rootView.findViewById(id);
      if (issueDateText == null) {
        break missingId;
      }

      id = R.id.issue_date_year;
      TextView issueDateYear = (TextView) rootView.findViewById(id);
      if (issueDateYear == null) {
        break missingId;
      }

      id = R.id.issue_day_text;
      TextView issueDayText = (TextView) rootView.findViewById(id);
      if (issueDayText == null) {
        break missingId;
      }

      id = R.id.issue_day_text_top;
      TextView issueDayTextTop = (TextView) rootView.findViewById(id);
      if (issueDayTextTop == null) {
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

      id = R.id.issue_price_concurrency_text;
      AppCompatTextView issuePriceConcurrencyText = (AppCompatTextView) rootView.findViewById(id);
      if (issuePriceConcurrencyText == null) {
        break missingId;
      }

      id = R.id.issue_price_mark_container;
      ConstraintLayout issuePriceMarkContainer = (ConstraintLayout) rootView.findViewById(id);
      if (issuePriceMarkContainer == null) {
        break missingId;
      }

      id = R.id.issue_price_text;
      AppCompatTextView issuePriceText = (AppCompatTextView) rootView.findViewById(id);
      if (issuePriceText == null) {
        break missingId;
      }

      id = R.id.issue_right_guideline;
      Guideline issueRightGuideline = (Guideline) rootView.findViewById(id);
      if (issueRightGuideline == null) {
        break missingId;
      }

      id = R.id.issue_top_guideline;
      Guideline issueTopGuideline = (Guideline) rootView.findViewById(id);
      if (issueTopGuideline == null) {
        break missingId;
      }

      id = R.id.price_bottom_guideline;
      Guideline priceBottomGuideline = (Guideline) rootView.findViewById(id);
      if (priceBottomGuideline == null) {
        break missingId;
      }

      id = R.id.price_vertical_guideline;
      Guideline priceVerticalGuideline = (Guideline) rootView.findViewById(id);
      if (priceVerticalGuideline == null) {
        break missingId;
      }

      // Reached only when all twenty-three lookups returned non-null. The guidelines are passed
      // along only because the constructor signature requires them.
      return new ItemHomeIssueBinding((LinearLayout) rootView, buyTagGuideline,
          centerBottomGuideline, centerTopGuideline, currencyTopGuideline, dayTopGuideline,
          issueCover, issueDateContainer, issueDateDayMonth, issueDateRightGuideline, issueDateText,
          issueDateYear, issueDayText, issueDayTextTop, issueDownloadContainer,
          issueDownloadProgressBar, issueDownloadProgressText, issuePriceConcurrencyText,
          issuePriceMarkContainer, issuePriceText, issueRightGuideline, issueTopGuideline,
          priceBottomGuideline, priceVerticalGuideline);
    }
    // getResourceName returns the full package:type/entry name of the id, so the message
    // identifies the missing view by its layout name rather than by a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, so callers that want to handle a
    // layout mismatch must catch this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
