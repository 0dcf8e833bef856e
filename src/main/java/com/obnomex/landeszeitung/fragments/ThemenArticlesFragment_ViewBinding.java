/*
 * Attaches the fragment's title text view field and a back-button click handler to views in the
 * inflated layout, and detaches both on unbind. The constructor looks up required views by id. A
 * click on the back button calls the main activity's goBack. unbind clears the field and the
 * listener; a second call throws.
 */
package com.obnomex.landeszeitung.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.R;

public class ThemenArticlesFragment_ViewBinding implements Unbinder {
  private ThemenArticlesFragment target;

  private View backButton;

  public ThemenArticlesFragment_ViewBinding(final ThemenArticlesFragment target, View source) {
    this.target = target;

    View view;
    target.mThemenArticlesFragmentTitleTextView = Utils.findRequiredViewAsType(source, R.id.themenArticlesFragmentTitleTextView, "field 'mThemenArticlesFragmentTitleTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.themenArticlesFragmentBackButton, "method 'onThemenArticlesFragmentBackButtonClicked'");
    backButton = view;
    // DebouncingOnClickListener drops clicks that come right after a handled one, so a double tap
    // does not navigate back twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getMainActivity().goBack();
      }
    });
  }

  @Override
  public void unbind() {
    ThemenArticlesFragment target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mThemenArticlesFragmentTitleTextView = null;

    backButton.setOnClickListener(null);
    backButton = null;
  }
}
