/*
 * Builds the app's side drawer: a ViewFlipper whose child 0 is the main menu and whose other child
 * holds mNav, a NavigationViewContainer that stacks settings pages. Menu buttons, bound through
 * ButterKnife @OnClick, ask the main activity to show a screen and then close the drawer. The
 * settings button creates SettingsMainView once and switches the flipper, and sub-pages for
 * coupons, purchases, push switches and the app ID are pushed onto and popped from mNav.
 * setDrawerLayout must run before any open, close or isDrawerOpen call. The login label and
 * Themenmonitor badge are recomputed by refreshViews, and back presses walk the settings stack
 * before returning to the menu and closing the drawer.
 */
package com.obnomex.landeszeitung.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.listeners.NavigationDrawerListener;
import com.obnomex.landeszeitung.util.LogUtils;
import com.obnomex.landeszeitung.xmlfeatures.ThemenMonitorManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdRegisterTask;
import com.obnomex.p4p.AppIdUnregisterAllTask;
import com.obnomex.p4p.AppIdUnregisterTask;
import com.obnomex.p4p.P4PRestoreTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.RedeemCouponTask;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;
import com.obnomex.uilib.clouddialog.ViewContainter;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class NavigationDrawerFragment extends LuneburgerFragment implements P4PRestoreTask.P4PRestoreTaskListener, EvReceiver, RedeemCouponTask.CouponRedeemResultListener {
    private static final String logTag = LogUtils.makeLogTag(NavigationDrawerFragment.class);

    /**
     * Assigned only in setDrawerLayout and null until then, so closeDrawer, openDrawer,
     * isDrawerOpen and isSettingsShown throw a NullPointerException if called earlier.
     */
    private DrawerLayout drawerLayout;
    @BindView(R.id.settingsMainContainer)
    NavigationViewContainer mNav;
    @BindView(R.id.navigationDrawerViewFlipper)
    ViewFlipper mNavigationDrawerViewFlipper;
    @BindView(R.id.navigationLoginButton)
    TextView mNavigationLoginButton;
    @BindView(R.id.navigationThemenMonitorIndicator)
    TextView mNavigationThemenMonitorIndicator;

    /**
     * Null until the settings button is first pressed, then reused for the fragment's life, so its
     * cached sub-pages keep their state between openings.
     */
    SettingsMainView settingsMainView;

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        View rootView = paramLayoutInflater.inflate(R.layout.fragment_navigation_drawer, paramViewGroup, false);
        // inject views
        ButterKnife.bind(this, rootView);
        try {
            // Hides the hello-message row when the drawer view is created. Any
            // failure here is swallowed so the drawer still inflates and refreshViews still runs.
            getMainActivity().setViewVisibility(rootView, R.id.navigationDrawerSettingsHelloMessage, View.GONE);
        } catch (Throwable t) {}
        // Runs after ButterKnife.bind because refreshViews writes to the bound badge and login
        // button, which are null before binding.
        this.refreshViews();
        return rootView;
    }

    /**
     * Returns false both when no active ExternalAbo is found and when the one found is not valid.
     * This single flag picks the login or logout label and decides what the login button does.
     */
    private boolean hasActiveAbo() {
        ExternalAbo abo = ExternalAbo.findActive();
        return abo != null ? abo.isValid() : false;
    }

    @Override
    public void onRedeemResult(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> vectorPlatformResult) {
        // A successful call whose data vector is empty is reported as a rejected code, not a
        // network error. For example, success true with size 0 shows gutschein_code_failed, while
        // success false shows networkErrorTryAgain.
        if (vectorPlatformResult.success && vectorPlatformResult.data.size() > 0) {
            // The dialog's button pops the coupon page off mNav. notifyDocAccessUpdated runs right
            // away, before the dialog is answered.
            getMainActivity().showDialog(0, R.string.gutschein_code_completed, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mNav.popView(true);
                }
            });
            App.getInstance().notifyDocAccessUpdated();
        } else {
            getMainActivity().showDialog(0, vectorPlatformResult.success ? R.string.gutschein_code_failed : R.string.networkErrorTryAgain, 0, null);
        }
    }


    /**
     * Builds every row up front in the constructor as HTML-parsed Spanned text. Subscriptions come
     * first in model order, then single issues by ascending date, then one line for an external
     * abo. reloadAbos creates a fresh adapter each time, so the list reflects the model at that
     * moment.
     */
    class ActiveAbosAdapter extends BaseAdapter {
        private List<Spanned> items = new ArrayList<>();
        private Context context;
        private String aboTemplate, singleIssueTemplate, couponTemplate;
        private int itemLayout;

        /**
         * The two template ids and couponRuntimeTemplate are format strings that receive the
         * formatted date as their single argument.
         */
        public ActiveAbosAdapter(Context context, int itemLayout, int aboTemplate, int singleIssueTemplate) {
            this.context = context;
            this.aboTemplate = context.getString(aboTemplate);
            this.singleIssueTemplate = context.getString(singleIssueTemplate);
            this.couponTemplate = context.getString(R.string.couponRuntimeTemplate);
            this.itemLayout = itemLayout;

            PdfPlaces pplaces = App.getInstance().getAppState().getPdfPlaces();
            AboModel model = App.getInstance().getAboModel();

            // The HashSet keeps one entry per distinct date, and the sort then orders them
            // ascending. For example, doc items dated on the 3rd, the 1st and the 3rd again yield
            // the two dates 1st and 3rd.
            HashSet<Date> singleIssueDates = new HashSet<Date>();
            ArrayList<AboModel.DocItem> docs = model.getDocItems();
            for (AboModel.DocItem docItem : docs) {
                singleIssueDates.add(docItem.getDate());
            }
            ArrayList<Date> sidArr = new ArrayList<Date>(singleIssueDates);
            Collections.sort(sidArr);

            // Formats day and month with two digits and the year with four, in the default time
            // zone. Day 5 of month 3 therefore renders as 05.03 followed by the year.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

            Vector<AboModel.Item> aboItems = model.getItems();
            for (int i = 0; i < aboItems.size(); i++) {
                AboModel.Item abo = aboItems.get(i);
                // Only AboItem entries produce rows; other Item kinds are skipped. Coupon items
                // use couponTemplate and all others use aboTemplate, and both are filled with the
                // end date from getTo.
                if (abo instanceof AboModel.AboItem) {
                    AboModel.AboItem aboItem = (AboModel.AboItem) abo;
                    boolean coupon = aboItem.isCoupon();
                    String f = sdf.format(aboItem.getTo());
                    this.items.add(Html.fromHtml(coupon ? String.format(this.couponTemplate, f) : String.format(this.aboTemplate, f)));
                }
            }
            for (int i = 0; i < sidArr.size(); i++) {
                Date date = sidArr.get(i);
                String f = sdf.format(date);
                // Each distinct date adds one row per PdfDocument filed under it, and every row
                // carries only the date. Two documents on one date give two identical rows, and a
                // date with a null list gives none.
                List<PdfDocument> documentsByDate = pplaces.getDocumentsByDate(date);
                if (documentsByDate != null) {
                    for (int j = 0; j < documentsByDate.size(); j++) {
                        PdfDocument pdfDocument = documentsByDate.get(j);
                        this.items.add(Html.fromHtml(String.format(this.singleIssueTemplate, f)));
                    }
                }
            }
            // Appended whenever LuneburgerApp holds an external abo, without the isValid check
            // that hasActiveAbo applies.
            if (LuneburgerApp.getInstance2().getExternalAbo() != null) {
                this.items.add(Html.fromHtml(context.getString(R.string.activeExtAboTemplate)));
            }
        }


        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows expose no item object. The text is reachable only through getView, and
            // getItemId is simply the position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list supplies one. The cast requires itemLayout's root
            // view to be a TextView.
            TextView tv = convertView == null ? (TextView) LayoutInflater.from(this.context).inflate(this.itemLayout, parent, false) : (TextView) convertView;
            tv.setText(this.items.get(position), TextView.BufferType.SPANNABLE);
            return tv;
        }
    }

    /**
     * Settings page listing the user's purchases. SettingsMainView calls reloadAbos before each
     * push, so the list is rebuilt every time the page is opened.
     */
    class ActiveAbosView extends ViewContainter implements View.OnClickListener {
        View rootView;
        ListView abosListView;
        View backButton;

        @Override
        public View getView() {
            return rootView;
        }

        public ActiveAbosView(Context context) {
            super(context);
            this.rootView = LayoutInflater.from(context).inflate(R.layout.sett_active_abos, null);
            this.backButton = this.rootView.findViewById(R.id.backBtn);
            this.backButton.setOnClickListener(this);
            this.abosListView = (ListView) this.rootView.findViewById(R.id.settActiveAbosListView);
        }

        public void reloadAbos() {
            abosListView.setAdapter(new ActiveAbosAdapter(getContext(),
                    R.layout.active_abo_list_item,
                    R.string.activeAboTemplate,
                    R.string.activeSingleIssueTemplate));
        }

        @Override
        public void onClick(View v) {
            if (v == this.backButton) {
                // Pops this page off the container it sits on, returning to the previous settings
                // page.
                this.getParentContainer().popView(true);
            }
        }
    }

    /**
     * Settings page with two switches. The push switch toggles the DirectPushManager channel with
     * id "20682", and the analytics switch toggles the in-app state held in a
     * P4PLife.SwitchesState that loads asynchronously. The class is its own
     * ProgressDialogProvider, and its show and hide methods do nothing.
     */
    class PushSettingView extends ViewContainter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, P4PLife.SwitchesStateListener, ProgressDialogProvider {
        private final View rootView;
        private final View backButton;
        private final SwitchCompat pushesSwitch;
        private final SwitchCompat analyticsSwitch;

        @Override
        public View getView() {
            return this.rootView;
        }

        public PushSettingView(Context paramContext) {
            super(paramContext);
            this.rootView = LayoutInflater.from(this.getContext()).inflate(R.layout.sett_push, null);
            this.backButton = this.rootView.findViewById(R.id.backBtn);
            this.backButton.setOnClickListener(this);
            this.pushesSwitch = (SwitchCompat) this.rootView.findViewById(R.id.pushes_switch);
            this.pushesSwitch.setOnCheckedChangeListener(this);
            this.analyticsSwitch = (SwitchCompat) this.rootView.findViewById(R.id.p4p_analytics_switch);
            this.analyticsSwitch.setOnCheckedChangeListener(this);
            // Evaluated once at construction. Because SettingsMainView caches this page, a token
            // that arrives later does not enable the switch.
            pushesSwitch.setEnabled(PushManager.getInstance() != null && PushManager.getInstance().hasToken());
        }

        P4PLife.SwitchesState switchesState;
        /** The analytics switch's value when tapped before the state loaded; sent once it has. */
        Boolean inappTapped;

        @Override
        public void onSwitchesLoaded(P4PLife.SwitchesState switchesState) {
            // Stored before the replay, so the replayed onCheckedChanged takes the branch that
            // sends the value instead of storing it again.
            this.switchesState = switchesState;
            if (inappTapped != null) {
                onCheckedChanged(analyticsSwitch, inappTapped);
                inappTapped = null;
                return;
            }
            // The listener is detached while setting the loaded value, so this programmatic change
            // does not fire onCheckedChanged and push the same value back. Only an in-app state of
            // 1 shows as checked.
            this.analyticsSwitch.setOnCheckedChangeListener(null);
            this.analyticsSwitch.setChecked(switchesState.getInappState() == 1);
            this.analyticsSwitch.setOnCheckedChangeListener(this);
        }


        @Override
        public void onResume() {
            // Fetches the switch state on every resume, and the result arrives in
            // onSwitchesLoaded. Until then, switchesState is whatever an earlier load left, or
            // null on the first resume.
            P4PLife.getInstance().fetchSwitches(this, this);
            boolean enabled = DirectPushManager.getInstance().getChannel("20682").isSubscribed();
            // The listener is attached here. If the subscription differs from the switch's current
            // position, setChecked fires onCheckedChanged, which writes the same value to the
            // channel and refreshes the channels.
            this.pushesSwitch.setChecked(enabled);
        }

        @Override
        public void onPause() {
            // Reached through the fragment's onPause and through the drawer-close listener
            // whenever this page is the top view of mNav.
            DirectPushManager.getInstance().refreshChannels();
        }

        @Override
        public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
            if (paramCompoundButton == pushesSwitch) {
                // The subscription is changed locally first, and refreshChannels then applies it.
                DirectPushManager.getInstance().getChannel("20682").setSubscribed(paramBoolean);
                DirectPushManager.getInstance().refreshChannels();
            } else if (paramCompoundButton == this.analyticsSwitch && this.switchesState == null) {
                // switchesState is only set after onSwitchesLoaded, which then sends this value
                inappTapped = paramBoolean;
            } else if ((paramCompoundButton == this.analyticsSwitch)) {
                // The value is set on the loaded state, and pushChannels then sends it, with this
                // page as both listener and provider.
                this.switchesState.setInappEnabled(paramBoolean);
                this.switchesState.pushChannels(this, this);
            }
        }

        @Override
        public void showProgressDialog() {
        }

        @Override
        public void onClick(View paramView) {
            if (paramView == backButton) {
                this.getParentContainer().popView(true);
            }
        }

        @Override
        public void hideProgressDialog() {
        }
    }

    /**
     * Settings page for entering a coupon code. The send button and the keyboard's send action
     * both call the fragment's redeemCoupon, and the result arrives in onRedeemResult.
     */
    class RedeemCouponView extends ViewContainter implements View.OnClickListener, TextView.OnEditorActionListener {
        View rootView;
        View backButton;
        EditText codeEdit;
        View sendButton;

        @Override
        public View getView() {
            return rootView;
        }


        public RedeemCouponView(Context context) {
            super(context);
            this.rootView = LayoutInflater.from(context).inflate(R.layout.sett_redeem_coupon, null);
            this.backButton = this.rootView.findViewById(R.id.backBtn);
            this.backButton.setOnClickListener(this);
            this.codeEdit = (EditText) this.rootView.findViewById(R.id.couponRedeemAboCodeEdit);
            this.codeEdit.setOnEditorActionListener(this);
            this.sendButton = this.rootView.findViewById(R.id.couponRedeemSendButton);
            this.sendButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                this.getParentContainer().popView(true);
                // The keyboard is hidden after popping, so it does not stay open over the previous
                // page.
                getMainActivity().hideKeyboard(this.rootView);
            } else if (v == sendButton) {
                redeemCoupon(v);
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the send action is consumed. Other editor actions return false so the default
            // handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                redeemCoupon(v);
                return true;
            }
            return false;
        }
    }

    /**
     * Settings page showing the current app ID. It registers an entered ID, unregisters this
     * device, or unregisters all devices. Each action shows the activity's progress dialog before
     * starting its task, and each callback below hides it first.
     */
    class AppIdView extends ViewContainter implements View.OnClickListener, AppIdRegisterTask.AppIdRegisterTaskListener, AppIdUnregisterTask.AppIdUnregisterTaskListener, AppIdUnregisterAllTask.AppIdUnregisterAllTaskListener {
        View rootView;
        View backButton;
        TextView currentIdTextView;
        EditText idEdit;
        View registerButton;
        View sendByMailButton;
        View unregisterButton;
        View unregisterAllButton;

        public AppIdView(Context context) {
            super(context);
            this.rootView = LayoutInflater.from(context).inflate(R.layout.sett_appid, null);
            this.backButton = this.rootView.findViewById(R.id.backBtn);
            this.backButton.setOnClickListener(this);
            this.currentIdTextView = (TextView) this.rootView.findViewById(R.id.settAppIdCurrAppIdTextView);
            this.idEdit = (EditText) this.rootView.findViewById(R.id.settAppIdEdit);
            this.registerButton = this.rootView.findViewById(R.id.settAppIdRegisterButton);
            this.registerButton.setOnClickListener(this);
            this.sendByMailButton = this.rootView.findViewById(R.id.settAppIdSendByMailButton);
            this.sendByMailButton.setOnClickListener(this);
            this.unregisterButton = this.rootView.findViewById(R.id.settAppIdUnregisterButton);
            this.unregisterButton.setOnClickListener(this);
            this.unregisterAllButton = this.rootView.findViewById(R.id.settAppIdUnregisterAllButton);
            this.unregisterAllButton.setOnClickListener(this);
        }

        /**
         * The input field is cleared whether or not the call succeeded. On success, the ID is read
         * from Settings again, so the label shows whatever ID Settings holds after the task.
         */
        @Override
        public void onUnregistered(boolean paramBoolean) {
            getMainActivity().hideProgressDialog();
            this.idEdit.clearComposingText();
            this.idEdit.setText("");
            if (paramBoolean) {
                this.currentIdTextView.setText(Settings.getInstance().getAppId().toUpperCase());
                getMainActivity().showDialog(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);
                App.getInstance().notifyDocAccessUpdated();
            }
        }

        @Override
        public void onRegistered(Platform.AppIdRegisterDeviceResult paramAppIdRegisterDeviceResult) {
            getMainActivity().hideProgressDialog();
            // A null result is treated as a connection failure, and a non-null result with success
            // false as a rejected registration.
            if (paramAppIdRegisterDeviceResult == null) {
                getMainActivity().showDialog(0, R.string.errorConnectionFailed, R.string.OK, null);
            } else {
                if (paramAppIdRegisterDeviceResult.success) {
                    this.idEdit.clearComposingText();
                    this.idEdit.setText("");
                    // Shows the returned ID in upper case. The value at the mail button and the
                    // label set in SettingsMainView use getAppId as stored.
                    this.currentIdTextView.setText(paramAppIdRegisterDeviceResult.appId.toUpperCase());
                    getMainActivity().showDialog(0, R.string.settAppIdDeviceRegisterSuccess, R.string.OK, null);
                    App.getInstance().notifyDocAccessUpdated();
                } else {
                    getMainActivity().showDialog(0, R.string.settAppIdDeviceRegisterFailed, R.string.OK, null);
                }
            }
        }

        @Override
        public void onUnregisteredAll(boolean paramBoolean) {
            // Unlike the other callbacks, a failure shows no dialog here; only the progress dialog
            // is hidden and the field is cleared.
            getMainActivity().hideProgressDialog();
            idEdit.clearComposingText();
            idEdit.setText("");
            if (paramBoolean)
                getMainActivity().showDialog(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
        }

        @Override
        public View getView() {
            return rootView;
        }

        public void onClick(View paramView) {
            if (paramView == backButton) {
                this.getParentContainer().popView(true);
                getMainActivity().hideKeyboard(this.rootView);
            } else if (paramView == this.sendByMailButton) {
                String subject = getMainActivity().getString(R.string.settAppIdSendByMailSubject);
                // The body string receives the current app ID as its single format argument.
                String body = getMainActivity().getString(R.string.settAppIdSendByMailBody, new Object[]{Settings.getInstance().getAppId()});
                // ACTION_SENDTO with a mailto: URI is answered by mail apps.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                try {
                    getMainActivity().startActivity(intent);
                } catch (ActivityNotFoundException localActivityNotFoundException) {
                    getMainActivity().showDialog(0, R.string.noEmailAppFound, R.string.ok, null);
                }
            } else if (paramView == this.registerButton) {
                String str = this.idEdit.getText().toString();
                // Checked locally before any network call. The text is not trimmed, so spaces
                // count; for example, 9 characters shows the too-short dialog, while 10 starts the
                // task.
                if (str.length() < 10) {
                    getMainActivity().showDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
                } else {
                    getMainActivity().showProgressDialog();
                    // The task receives the typed ID and reports to onRegistered.
                    new AppIdRegisterTask(str, this).execute(new Void[]{null});
                }
            } else if (paramView == this.unregisterButton) {
                // Asks for confirmation first. Only the positive button starts the task, and the
                // No button just dismisses the dialog.
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(getMainActivity());
                localBuilder.setMessage(R.string.settAppIdSureUnregisterDevice);
                localBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getMainActivity().showProgressDialog();
                        // AppIdView.this is required because a plain this inside the anonymous
                        // listener would be the listener itself.
                        new AppIdUnregisterTask(Settings.getInstance().getAppId(), AppIdView.this).execute(new Void[]{null});
                    }
                });
                localBuilder.setNegativeButton(R.string.no, null);
                localBuilder.create().show();
            } else if (paramView == this.unregisterAllButton) {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(getMainActivity());
                localBuilder.setMessage(R.string.settAppIdSureUnregisterAllDevices);
                localBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        getMainActivity().showProgressDialog();
                        new AppIdUnregisterAllTask(Settings.getInstance().getAppId(), AppIdView.this).execute(new Void[]{null});
                    }
                });
                localBuilder.setNegativeButton(R.string.no, null);
                localBuilder.create().show();
            }
        }
    }

    /**
     * Once the fragment is added, returns true for every event name, including ones it does not
     * act on.
     */
    @Override
    public boolean onEvent(String eventName, Object data) {
        // Events that arrive while isAdded() is false are ignored and reported as not handled.
        if (!isAdded()) {
            return false;
        }
        // A theme update recomputes both the badge and the login label.
        if (eventName.equals("evThemeUpdated")) {
            this.refreshViews();
        }
        // A login event updates only the label, with the same choice refreshViews makes.
        if (eventName.equals("ev_lz_login")) {
            if (this.hasActiveAbo()) {
                this.mNavigationLoginButton.setText(this.getString(R.string.loginFragmentLogoutText));
            } else {
                this.mNavigationLoginButton.setText(this.getString(R.string.loginFragmentLoginText));
            }
        }

        return true;
    }

    @OnClick(R.id.navigationLoginButton)
    public void navigationLoginButtonAction() {
        // With an active abo the button logs out: the external abo is cleared and refreshed, and
        // ev_lz_login is posted so onEvent relabels the button. Otherwise the activity's login
        // dialog opens.
        if(this.hasActiveAbo()){
            LuneburgerApp.getInstance2().getExternalAbo().clearAndRefresh();
            EV.post("ev_lz_login", null);
        } else {
            getMainActivity().showLoginDialog();
        }
    }

    @OnClick(R.id.navigationDrawerSearchButton)
    public void navigationDrawerSearchButtonAction() {
        // Each menu action first asks the activity to show its screen and then closes the drawer,
        // so the new screen is what remains once the drawer slides away.
        getMainActivity().showSearch();
        closeDrawer();
    }

    @OnClick(R.id.navigationMeineAusgabenButton)
    public void navigationMeineAusgabenButtonAction() {
        getMainActivity().showArchive();
        closeDrawer();
    }

    @OnClick(R.id.navigationBookmarksButton)
    public void navigationBookmarksButtonAction() {
        getMainActivity().showBookmarks();
        closeDrawer();
    }

    @OnClick(R.id.navigationThemenMonitorButton)
    public void navigationThemenMonitorButtonAction() {
        getMainActivity().showThemenMonitor();
        closeDrawer();
    }

    @OnClick(R.id.navigationOnlineArchiveButton)
    public void onNavigationOnlineArchiveButtonClicked() {
        getMainActivity().showOnlineArchive();
        closeDrawer();
    }

    @OnClick(R.id.navigationHelpButton)
    public void onNavigationHelpButtonClicked() {
        getMainActivity().showInfoFragment(InfoFragment.INFO_TYPE_HELP);
        closeDrawer();
    }

    /**
     * Shows the settings pages (flipper child 1). The main settings page is created on first use and
     * stays the bottom page of mNav; the drawer stays open.
     */
    @OnClick(R.id.navigationSettingsButton)
    public void navigationSettingsButtonAction() {
        // Pushed without animation on first use, so the page is in place before the flipper
        // switches.
        if (this.settingsMainView == null) {
            this.settingsMainView = new SettingsMainView(getActivity());
            this.mNav.pushView(this.settingsMainView, false);
        }
        // Switching the flipper does not touch mNav's stack, so a later opening shows whichever
        // settings page was on top.
        mNavigationDrawerViewFlipper.setDisplayedChild(1);
    }

    @OnClick(R.id.navigationImprintButton)
    public void navigationImprintButtonAction() {
        getMainActivity().showInfoFragment(InfoFragment.INFO_TYPE_IMPRINT);
        closeDrawer();
    }

    @OnClick(R.id.navigationDataPrivacyButton)
    public void navigationDataPrivacyButtonAction() {
        getMainActivity().showInfoFragment(InfoFragment.INFO_TYPE_DATASAFETY);
        closeDrawer();
    }

    /**
     * Called by NavigationDrawerListener once the drawer is fully open: the login text and the
     * Themenmonitor count are brought up to date.
     */
    public void onDrawerOpened() {
        this.refreshViews();
    }

    /**
     * Called by NavigationDrawerListener once the drawer is closed: the next opening starts at the
     * menu again.
     */
    public void onDrawerClosed() {
        showMainPanel();
    }

    /**
     * True while the drawer is open, on the menu or on a settings page; MainActivity then hands back
     * presses to handleBackPress2.
     */
    public boolean isSettingsShown() {
        return isDrawerOpen();
    }

    public void closeDrawer(){
        // The same value 5 is passed to closeDrawer, openDrawer and isDrawerOpen, so all three
        // address the same drawer.
        this.drawerLayout.closeDrawer(5);
    }

    /**
     * Forwards the pause to the top settings page, so that, for example, the push page refreshes
     * its channels. Any exception is swallowed so the fragment's pause still completes.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (this.mNav != null && this.mNav.getTopView() != null) {
                this.mNav.getTopView().onPause();
            }
        } catch (Exception e) { }
    }

    public boolean isDrawerOpen(){
        return this.drawerLayout.isDrawerOpen(5);
    }


    /**
     * On a settings view, pops one page while popIfPossible reports success, and otherwise returns
     * to the menu; on the menu, it closes the drawer. For example, with the push page above the
     * main settings page, the first press pops it. The next press shows the menu once
     * popIfPossible returns false, and a third press closes the drawer.
     */
    public void handleBackPress2 () {
        if (mNavigationDrawerViewFlipper.getDisplayedChild() != 0) {
            if(this.mNav == null || !this.mNav.popIfPossible()) {
                mNavigationDrawerViewFlipper.setDisplayedChild(0);
            }
        } else {
            closeDrawer();
        }
    }

    public void openDrawer(){
        this.drawerLayout.openDrawer(5);
    }

    /**
     * The first settings page. It creates each sub-page on first use and reuses it, and it listens
     * for evDocAccessUpdated from construction on.
     */
    class SettingsMainView extends ViewContainter implements View.OnClickListener, EvReceiver {
        View rootView;
        View settingsButton;
        View codeActivationButton;
        View myPurchasesButton;
        View pushButton;
        View appIdButton;
        View restoreButton;
        View agbButton;
        View contactButton;
        View helloMessageView;
        View inAppMessageView;

        RedeemCouponView redeemCouponView;
        ActiveAbosView activeAbosView;
        PushSettingView pushSettingView;
        AppIdView appIdView;

        @Override
        public void show() {
            super.show();
            try {
                // Every time the page is shown, the hello-message row is hidden, and the in-app
                // row is shown only when InappMsgService is initialized and has pending messages.
                // Any failure is swallowed so the page still appears.
                NavigationDrawerFragment.this.getMainActivity().setViewVisibility(this.rootView, R.id.navigationDrawerSettingsHelloMessage, View.GONE);
                getMainActivity().setViewVisibility(this.rootView, R.id.navigationDrawerSettingsInAppMessage, (InappMsgService.isInitialized() && InappMsgService.getInstance().getPendingMessages().size() > 0) ? View.VISIBLE : View.GONE);
            } catch (Throwable t) {}
        }

        @Override
        public void onClick(View v) {
            // Returns to the menu without popping anything from mNav.
            if (v == settingsButton) {
                showMainPanel();
            } else {
                NavigationViewContainer container = null;
                ViewContainter view = null;
                if (v == codeActivationButton) {
                    if (this.redeemCouponView == null) {
                        this.redeemCouponView = new RedeemCouponView(this.getContext());
                    }
                    // The code field is emptied on every opening, so a previously typed code is
                    // not shown again.
                    this.redeemCouponView.codeEdit.setText("");
                    container = this.getParentContainer();
                    if (this.redeemCouponView == null) {
                        this.redeemCouponView = new RedeemCouponView(this.getContext());
                    }
                    view = redeemCouponView;
                } else if (v == myPurchasesButton) {
                    container = getParentContainer();
                    if (this.activeAbosView == null) {
                        this.activeAbosView = new ActiveAbosView(this.getContext());
                    }
                    // Rebuilt before the push, so purchases made since the last visit appear.
                    this.activeAbosView.reloadAbos();
                    view = activeAbosView;
                } else if (v == pushButton) {
                    container = this.getParentContainer();
                    if (this.pushSettingView == null) {
                        this.pushSettingView = new PushSettingView(this.getContext());
                    }
                    view = pushSettingView;
                } else if (v == appIdButton) {
                    container = this.getParentContainer();
                    if (this.appIdView == null) {
                        this.appIdView = new AppIdView(this.getContext());
                    }
                    // Shows the stored ID as it is, without the upper-casing the register and
                    // unregister callbacks apply.
                    this.appIdView.currentIdTextView.setText(Settings.getInstance().getAppId());
                    view = appIdView;
                } else if (v == restoreButton) {
                    // Starts the restore task with true and returns, so the drawer stays open.
                    new P4PRestoreTask(NavigationDrawerFragment.this, getMainActivity()).execute(new Boolean[]{Boolean.valueOf(true)});
                    return;
                } else if (v == this.agbButton) {
                    // No sub-page is set, so control falls through to closeDrawer.
                    getMainActivity().showInfoFragment(InfoFragment.INFO_TYPE_TERMS);
                } else if (v == this.contactButton) {
                    // Returns early, so the drawer stays open while the mail action starts.
                    getMainActivity().sendFeedbackMail();
                    return;
                } else if (v == helloMessageView) {
                    getMainActivity().layoutShowAllHelloMessages(helloMessageView);
                } else if (v == inAppMessageView) {
                    getMainActivity().layoutShowAllInappMessages(inAppMessageView);
                } else {
                    // Clicks from any other view are ignored.
                    return;
                }
                // sub-pages are pushed onto the container, the other actions close the drawer
                if (view != null) {
                    container.pushView(view, true);
                    return;
                }

                closeDrawer();
            }
        }

        public SettingsMainView(Activity ctx) {
            super(ctx);
            this.rootView = LayoutInflater.from(ctx).inflate(R.layout.navigation_drawer_settings, null);

            this.settingsButton = this.rootView.findViewById(R.id.navigationDrawerSettings);
            this.settingsButton.setOnClickListener(this);

            this.codeActivationButton = this.rootView.findViewById(R.id.navigationDrawerSettingsCodeActivationButton);
            this.codeActivationButton.setOnClickListener(this);
            // Reads the hideCoupon parameter from the main JSON. The value "1" hides the coupon
            // button, while "0" or a missing parameter shows it. A non-numeric value makes
            // parseInt throw, so construction fails.
            String couponHidden = App.getInstance().getAppState().getMainJson().getParameter("hideCoupon");
            boolean hideCoupon = couponHidden != null && Integer.parseInt(couponHidden) == 1;
            this.codeActivationButton.setVisibility(hideCoupon ?  View.GONE : View.VISIBLE);

            this.myPurchasesButton = this.rootView.findViewById(R.id.navigationDrawerSettingsMeineKaufeButton);
            this.myPurchasesButton.setOnClickListener(this);

            this.pushButton = this.rootView.findViewById(R.id.navigationDrawerSettingsPushButton);
            this.pushButton.setOnClickListener(this);

            this.appIdButton = this.rootView.findViewById(R.id.navigationDrawerSettingsAppIDButton);
            this.appIdButton.setOnClickListener(this);

            this.restoreButton = this.rootView.findViewById(R.id.navigationDrawerSettingsRestoreButton);
            this.restoreButton.setOnClickListener(this);

            this.agbButton = this.rootView.findViewById(R.id.navigationDrawerSettingsAGBButton);
            this.agbButton.setOnClickListener(this);

            this.contactButton = this.rootView.findViewById(R.id.navigationDrawerSettingsContactButton);
            this.contactButton.setOnClickListener(this);

            this.helloMessageView = this.rootView.findViewById(R.id.navigationDrawerSettingsHelloMessage);
            this.helloMessageView.setOnClickListener(this);

            this.inAppMessageView = this.rootView.findViewById(R.id.navigationDrawerSettingsInAppMessage);
            this.inAppMessageView.setOnClickListener(this);

            // This registration lasts as long as this view. The handler below only checks isAdded().
            EV.register("evDocAccessUpdated", this);
        }

        @Override
        public View getView() {
            return this.rootView;
        }

        /**
         * Returns false while the fragment is not added and true otherwise, and changes no state
         * in either case.
         */
        @Override
        public boolean onEvent(String eventName, Object data) {
            if (!isAdded()) {
                return false;
            }
            eventName.equalsIgnoreCase("evDocAccessUpdated");
            return isAdded();
        }
    }

    /**
     * Leaves mNav's stack as it is, so reopening settings returns to the page that was last on
     * top.
     */
    public void showMainPanel() {
        if (mNavigationDrawerViewFlipper.getDisplayedChild() != 0) {
            mNavigationDrawerViewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * When ThemenMonitorManager has no instance, the badge keeps its previous state. A count of 0
     * hides it, and a count of 7, for example, shows the text 7.
     */
    public void refreshViews() {
        if (ThemenMonitorManager.getInstance() != null) {
            int totalArticlesCount = ThemenMonitorManager.getInstance().countArticles();
            if (totalArticlesCount == 0) {
                mNavigationThemenMonitorIndicator.setVisibility(View.INVISIBLE);
            } else {
                mNavigationThemenMonitorIndicator.setText(Integer.toString(totalArticlesCount));
                mNavigationThemenMonitorIndicator.setVisibility(View.VISIBLE);
            }
        }
        boolean has_abo = this.hasActiveAbo();
        if (has_abo) {
            mNavigationLoginButton.setText(this.getString(R.string.loginFragmentLogoutText));
        } else {
            mNavigationLoginButton.setText(this.getString(R.string.loginFragmentLoginText));
        }
    }

    /**
     * Registers for both events on each resume. onEvent then ignores them whenever the fragment is
     * not added.
     */
    @Override
    public void onResume() {
        super.onResume();
        EV.register("evThemeUpdated", this);
        EV.register("ev_lz_login", this);
    }

    /**
     * Finds the code field through the root view of the passed view, which works both for the send
     * button and for the EditText itself. The text is not trimmed: an empty code shows the
     * too-short dialog, while a single space still starts the task. The result arrives in
     * onRedeemResult.
     */
    public void redeemCoupon(View v) {
        EditText et = ((EditText) v.getRootView().findViewById(R.id.couponRedeemAboCodeEdit));
        String code = et.getText().toString();
        if (code.length() < 1) {
            getMainActivity().showDialog(0, R.string.gutschein_code_failed_too_short, 0, null);
            return;
        }
        RedeemCouponTask task = new RedeemCouponTask(getMainActivity(), this);
        task.execute(code);
    }

    /**
     * Must run before any open, close or state query on the drawer. A transparent scrim keeps the
     * content from being dimmed while the drawer is open.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setFocusableInTouchMode(false);
        this.drawerLayout.setScrimColor(this.getResources().getColor(android.R.color.transparent));
        // On close, pauses the top settings page, as the fragment's onPause does, and ignores any
        // exception so closing still finishes.
        this.drawerLayout.addDrawerListener(new NavigationDrawerListener(getMainActivity()) {
            @Override
            public void onDrawerClosed(View drawer) {
                super.onDrawerClosed(drawer);
                try {
                    if (mNav != null && mNav.getTopView() != null) {
                        mNav.getTopView().onPause();
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }
}
