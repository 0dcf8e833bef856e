/*
 * Binding created by ButterKnife.bind in LoginDialogFragment.onCreateView. It fills the fragment's
 * three @BindView fields and routes the confirm button's clicks to
 * onLoginFragmentLoginConfirmButtonClick. Each findRequired call throws if the layout lacks the
 * id, and the error text names the field or method involved. unbind reverses all of this, and may
 * be called only once.
 */
package com.obnomex.landeszeitung.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatEditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.R;

public class LoginDialogFragment_ViewBinding implements Unbinder {
  private LoginDialogFragment target;

  private View confirmButton;

  @UiThread
  public LoginDialogFragment_ViewBinding(final LoginDialogFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType also casts the found view to AppCompatEditText, and fails if the view
    // has another type.
    target.mLoginFragmentLoginEditText = Utils.findRequiredViewAsType(source, R.id.loginFragmentLoginEditText, "field 'mLoginFragmentLoginEditText'", AppCompatEditText.class);
    target.mLoginFragmentPasswordEditText = Utils.findRequiredViewAsType(source, R.id.loginFragmentPasswordEditText, "field 'mLoginFragmentPasswordEditText'", AppCompatEditText.class);
    target.loginProgressBlockingView = Utils.findRequiredView(source, R.id.loginProgressBlockingView, "field 'loginProgressBlockingView'");
    view = Utils.findRequiredView(source, R.id.loginFragmentLoginConfirmButton, "method 'onLoginFragmentLoginConfirmButtonClick'");
    confirmButton = view;
    // The debouncing listener drops rapid repeat taps, which keeps a double tap from starting two
    // login tasks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLoginFragmentLoginConfirmButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy is kept so the fragment's fields can still be cleared after this.target is set
    // to null.
    LoginDialogFragment target = this.target;
    // Calling unbind a second time throws, since the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoginFragmentLoginEditText = null;
    target.mLoginFragmentPasswordEditText = null;
    target.loginProgressBlockingView = null;

    // Removing the listener stops the button from holding the fragment through the anonymous click
    // handler.
    confirmButton.setOnClickListener(null);
    confirmButton = null;
  }
}
