/*
 * Binding created by ButterKnife.bind for LZInAppMessageDialogFragment: it makes the close button
 * call dismiss() on the dialog, and unbind removes that listener again.
 */
package com.obnomex.landeszeitung.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.R;

public class LZInAppMessageDialogFragment_ViewBinding implements Unbinder {
  private LZInAppMessageDialogFragment target;

  private View closeButton;

  @UiThread
  public LZInAppMessageDialogFragment_ViewBinding(final LZInAppMessageDialogFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the layout lacks this id, and the description string names the
    // intended handler in that error.
    view = Utils.findRequiredView(source, R.id.HelloMessageDialog_TextCloseButton, "method 'onHelloMessageDialog_TextCloseButtonClicked'");
    closeButton = view;
    // A DebouncingOnClickListener drops rapid repeat clicks, so a double tap dismisses only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.dismiss();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;


    closeButton.setOnClickListener(null);
    closeButton = null;
  }
}
