/*
 * Binds the new-theme dialog's views by id from a source view tree onto the target fragment's
 * fields and routes confirm-button clicks to the fragment's confirm handler, while unbind()
 * detaches them again. The binding is single-use: once unbind() has run the target is null and a
 * further call throws.
 */
package com.obnomex.landeszeitung.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.R;

public class ThemenMonitorNewThemeDialogFragment_ViewBinding implements Unbinder {
  private ThemenMonitorNewThemeDialogFragment target;

  /**
   * Kept apart from the target's button field so unbind() can still remove the click listener
   * after the target's fields are nulled.
   */
  private View viewConfirmButton;

  public ThemenMonitorNewThemeDialogFragment_ViewBinding(
      final ThemenMonitorNewThemeDialogFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view is not an AppCompatEditText,
    // so a layout mismatch fails at bind time rather than later.
    target.mNameEdit = Utils.findRequiredViewAsType(source, R.id.themenMonitorNewThemeDialogFragmentLoginEditText, "field 'mNameEdit'", AppCompatEditText.class);
    target.mSearchWordsEdit = Utils.findRequiredViewAsType(source, R.id.themenMonitorNewThemeDialogFragmentPasswordEditText, "field 'mSearchWordsEdit'", AppCompatEditText.class);
    view = Utils.findRequiredView(source, R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButton, "field 'mRadarDialogBtn' and method 'onThemenMonitorNewThemeDialogFragmentLoginConfirmButtonClicked'");
    target.mRadarDialogBtn = Utils.castView(view, R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButton, "field 'mRadarDialogBtn'", TextView.class);
    viewConfirmButton = view;
    // Debouncing drops rapid repeated taps, so one quick burst of clicks does not trigger the
    // confirm handler several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onThemenMonitorNewThemeDialogFragmentLoginConfirmButtonClicked();
      }
    });
    target.mProgress = Utils.findRequiredView(source, R.id.themenMonitorNewThemeDialogFragmentProgress, "field 'mProgress'");
  }

  @Override
  public void unbind() {
    ThemenMonitorNewThemeDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameEdit = null;
    target.mSearchWordsEdit = null;
    target.mRadarDialogBtn = null;
    target.mProgress = null;

    viewConfirmButton.setOnClickListener(null);
    viewConfirmButton = null;
  }
}
