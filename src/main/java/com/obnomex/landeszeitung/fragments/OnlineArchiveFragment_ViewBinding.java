/*
 * Binds the archive fragment's single WebView field from the inflated layout and clears it on
 * unbind. A missing or mistyped view fails at bind time with an exception naming the field, and a
 * second unbind throws IllegalStateException.
 */
package com.obnomex.landeszeitung.fragments;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.R;

public class OnlineArchiveFragment_ViewBinding implements Unbinder {
  private OnlineArchiveFragment target;

  public OnlineArchiveFragment_ViewBinding(OnlineArchiveFragment target, View source) {
    this.target = target;

    target.mOnlineArchiveFragmentWebView = Utils.findRequiredViewAsType(source, R.id.onlineArchiveFragmentWebView, "field 'mOnlineArchiveFragmentWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    OnlineArchiveFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mOnlineArchiveFragmentWebView = null;
  }
}
