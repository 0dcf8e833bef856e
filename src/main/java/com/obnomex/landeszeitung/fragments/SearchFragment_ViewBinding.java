/*
 * Connects the search icon in an inflated layout to SearchFragment.onSearchIconClicked through a
 * debouncing listener and keeps the view so unbind can remove that listener. A missing id throws
 * at bind time, and a second unbind throws IllegalStateException.
 */
package com.obnomex.landeszeitung.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.R;

public class SearchFragment_ViewBinding implements Unbinder {
  private SearchFragment target;

  private View searchIconView;

  public SearchFragment_ViewBinding(final SearchFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.searchIcon, "method 'onSearchIconClicked'");
    searchIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchIconClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // No fragment fields are set by this binding, so unbind only has to detach the listener and
    // drop the view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    searchIconView.setOnClickListener(null);
    searchIconView = null;
  }
}
