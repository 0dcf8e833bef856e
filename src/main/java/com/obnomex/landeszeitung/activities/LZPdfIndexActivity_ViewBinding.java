/*
 * Connects the index activity's two title text views and its back button to a source view, and
 * releases them again. The back button's listener forwards to the activity's onBackPressed. unbind
 * clears the fields and the listener, and a second call throws.
 */
package com.obnomex.landeszeitung.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.R;

public class LZPdfIndexActivity_ViewBinding implements Unbinder {
  private LZPdfIndexActivity target;

  private View viewPdfIndexBackBtn;

  public LZPdfIndexActivity_ViewBinding(final LZPdfIndexActivity target, View source) {
    this.target = target;

    View view;
    // Throws when the id is missing or has another type; the quoted text names the field in that
    // error.
    target.mPdfIndexTitleTextView = Utils.findRequiredViewAsType(source, R.id.pdfIndexTitleTextView, "field 'mPdfIndexTitleTextView'", TextView.class);
    target.mPdfIndexTitleDateTextView = Utils.findRequiredViewAsType(source, R.id.pdfIndexTitleDateTextView, "field 'mPdfIndexTitleDateTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.pdfIndexBackBtn, "method 'onPdfIndexBackBtnClicked'");
    viewPdfIndexBackBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onBackPressed();
      }
    });
  }

  @Override
  public void unbind() {
    LZPdfIndexActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPdfIndexTitleTextView = null;
    target.mPdfIndexTitleDateTextView = null;

    // Removing the listener drops the anonymous class's reference to the activity.
    viewPdfIndexBackBtn.setOnClickListener(null);
    viewPdfIndexBackBtn = null;
  }
}
