/*
 * Connects BookmarksFragment's annotated view fields to the inflated layout, installs its click
 * handlers and clears both again in unbind. The date picker handler creates the fragment's
 * ZeitraumFragment on the first click. On tablets it sits at a fixed Y, centered horizontally,
 * with the button's width; elsewhere it uses a fixed X and Y from dimensions. Every click hands
 * over the current tree, the listener and the stored period, then shows the picker. The back
 * button handler forwards to onBookmarksFragmentBackButtonClicked.
 */
package com.obnomex.landeszeitung.fragments;

import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;

public class BookmarksFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind throws IllegalStateException.
   */
  private BookmarksFragment target;

  private View backButtonView;

  private View datePickerView;

  public BookmarksFragment_ViewBinding(final BookmarksFragment target, View source) {
    this.target = target;

    View view;
    // If a required view is missing, the lookup fails and its error names the field that needed
    // it.
    target.mBookmarksFragmentGrid = Utils.findRequiredViewAsType(source, R.id.bookmarksFragmentGrid, "field 'mBookmarksFragmentGrid'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.bookmarksFragmentDatePicker, "field 'mZeitraumBtn' and method 'onBookmarksFragmentDatePickerClicked'");
    target.mZeitraumBtn = Utils.castView(view, R.id.bookmarksFragmentDatePicker, "field 'mZeitraumBtn'", AppCompatButton.class);
    // Views that carry listeners are kept so unbind can detach their listeners.
    datePickerView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so the picker is not shown twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Built only once, so the window placement chosen here applies to every later open.
        if (target.zeitraumFragment == null) {
          target.zeitraumFragment = new ZeitraumFragment();
          if(LuneburgerApp.getInstance2().isTablet2()){
            target.zeitraumFragment.setWindowY(target.getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
            target.zeitraumFragment.setWindowGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            target.zeitraumFragment.setWindowWidth(target.mZeitraumBtn.getMeasuredWidth());
          }
          else{
            target.zeitraumFragment.setWindowPosition(target.getResources().getDimensionPixelSize(R.dimen.zeitraumPopupX),target.getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
          }
        }
        // Set on every click, because the fragment's tree and period may have changed since the
        // last open.
        target.zeitraumFragment.dateOrderTree = target.dateOrderTree;
        target.zeitraumFragment.listener = target;
        target.zeitraumFragment.selectedYear = target.zeitraumYear;
        target.zeitraumFragment.selectedMonth = target.zeitraumMonth;
        target.zeitraumFragment.show(target.getParentFragmentManager(), "zeitraum");
      }
    });
    target.bookmarksFragmentDatePickerContainer = Utils.findRequiredView(source, R.id.bookmarksFragmentDatePickerContainer, "field 'bookmarksFragmentDatePickerContainer'");
    view = Utils.findRequiredView(source, R.id.bookmarksFragmentBackButton, "field 'mBookmarksFragmentBackButton' and method 'onBookmarksFragmentBackButtonClicked'");
    target.mBookmarksFragmentBackButton = view;
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBookmarksFragmentBackButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    BookmarksFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBookmarksFragmentGrid = null;
    target.mZeitraumBtn = null;
    target.bookmarksFragmentDatePickerContainer = null;
    target.mBookmarksFragmentBackButton = null;

    // The listeners are removed so the views no longer call into the fragment after unbinding.
    datePickerView.setOnClickListener(null);
    datePickerView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
