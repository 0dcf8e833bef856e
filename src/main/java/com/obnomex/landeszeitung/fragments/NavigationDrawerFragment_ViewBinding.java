/*
 * Binds NavigationDrawerFragment's views and click handlers from an inflated layout. The
 * constructor looks up each required view by id, assigns four fields on the fragment and attaches
 * a debouncing click listener to ten buttons, each of which calls the matching fragment method.
 * unbind reverses this: it clears the target, nulls the fragment fields, detaches every listener
 * and drops the held views. Bindings are meant to be cleared once, and a second unbind throws
 * IllegalStateException.
 */
package com.obnomex.landeszeitung.fragments;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.R;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;

public class NavigationDrawerFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the bindings as cleared.
   */
  private NavigationDrawerFragment target;

  /**
   * The button views are kept only so that unbind can remove their listeners.
   */
  private View loginButtonView;

  private View searchButtonView;

  private View meineAusgabenButtonView;

  private View bookmarksButtonView;

  private View themenMonitorButtonView;

  private View onlineArchiveButtonView;

  private View helpButtonView;

  private View settingsButtonView;

  private View imprintButtonView;

  private View dataPrivacyButtonView;

  public NavigationDrawerFragment_ViewBinding(final NavigationDrawerFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException naming the field if the id is missing
    // from the layout or the view has another type.
    target.mNav = Utils.findRequiredViewAsType(source, R.id.settingsMainContainer, "field 'mNav'", NavigationViewContainer.class);
    target.mNavigationDrawerViewFlipper = Utils.findRequiredViewAsType(source, R.id.navigationDrawerViewFlipper, "field 'mNavigationDrawerViewFlipper'", ViewFlipper.class);
    target.mNavigationThemenMonitorIndicator = Utils.findRequiredViewAsType(source, R.id.navigationThemenMonitorIndicator, "field 'mNavigationThemenMonitorIndicator'", TextView.class);
    // The login button is both a field and a click target, so it is found once as a plain View,
    // cast for the field, and that same view gets the listener.
    view = Utils.findRequiredView(source, R.id.navigationLoginButton, "field 'mNavigationLoginButton' and method 'navigationLoginButtonAction'");
    target.mNavigationLoginButton = Utils.castView(view, R.id.navigationLoginButton, "field 'mNavigationLoginButton'", TextView.class);
    loginButtonView = view;
    // DebouncingOnClickListener ignores a click while the reset posted after an earlier debounced
    // click is still pending, so a fast double tap runs the action only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navigationLoginButtonAction();
      }
    });
    // Buttons that only have a handler get no fragment field; the description string names just
    // the method and appears only in the exception when the id is missing.
    view = Utils.findRequiredView(source, R.id.navigationDrawerSearchButton, "method 'navigationDrawerSearchButtonAction'");
    searchButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navigationDrawerSearchButtonAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.navigationMeineAusgabenButton, "method 'navigationMeineAusgabenButtonAction'");
    meineAusgabenButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navigationMeineAusgabenButtonAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.navigationBookmarksButton, "method 'navigationBookmarksButtonAction'");
    bookmarksButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navigationBookmarksButtonAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.navigationThemenMonitorButton, "method 'navigationThemenMonitorButtonAction'");
    themenMonitorButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navigationThemenMonitorButtonAction();
      }
    });
    // The click is routed to onNavigationOnlineArchiveButtonClicked; the quoted description is
    // used only in the error message.
    view = Utils.findRequiredView(source, R.id.navigationOnlineArchiveButton, "method 'onNavigationOnlineArchiveButtonClicked'");
    onlineArchiveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationOnlineArchiveButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.navigationHelpButton, "method 'onNavigationHelpButtonClicked'");
    helpButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationHelpButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.navigationSettingsButton, "method 'navigationSettingsButtonAction'");
    settingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navigationSettingsButtonAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.navigationImprintButton, "method 'navigationImprintButtonAction'");
    imprintButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navigationImprintButtonAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.navigationDataPrivacyButton, "method 'navigationDataPrivacyButtonAction'");
    dataPrivacyButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navigationDataPrivacyButtonAction();
      }
    });
  }

  @Override
  public void unbind() {
    NavigationDrawerFragment target = this.target;
    // The guard makes a second unbind fail at once instead of dereferencing views that were
    // already dropped.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields leaves the fragment holding no references to views of the discarded
    // layout.
    target.mNav = null;
    target.mNavigationDrawerViewFlipper = null;
    target.mNavigationThemenMonitorIndicator = null;
    target.mNavigationLoginButton = null;

    // Each listener is removed first, which breaks the view-to-listener-to-fragment chain, and
    // then the view reference is dropped.
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    searchButtonView.setOnClickListener(null);
    searchButtonView = null;
    meineAusgabenButtonView.setOnClickListener(null);
    meineAusgabenButtonView = null;
    bookmarksButtonView.setOnClickListener(null);
    bookmarksButtonView = null;
    themenMonitorButtonView.setOnClickListener(null);
    themenMonitorButtonView = null;
    onlineArchiveButtonView.setOnClickListener(null);
    onlineArchiveButtonView = null;
    helpButtonView.setOnClickListener(null);
    helpButtonView = null;
    settingsButtonView.setOnClickListener(null);
    settingsButtonView = null;
    imprintButtonView.setOnClickListener(null);
    imprintButtonView = null;
    dataPrivacyButtonView.setOnClickListener(null);
    dataPrivacyButtonView = null;
  }
}
