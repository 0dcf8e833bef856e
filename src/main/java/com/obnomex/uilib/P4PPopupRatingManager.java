/*
 * Counts how long the app stays in the foreground and, once a configured time passes, leads the
 * user through a chain of rating dialogs. All progress is kept in a shared preferences file, so it
 * survives restarts. A subclass instance is registered through attach, and the host calls
 * onApplicationResume and onApplicationPause. Resume reloads thresholds, resets flags after an
 * upgrade and starts a background timer thread when a prompt is still due. The timer adds 5
 * seconds per tick to the stored running time and calls checkShowConditions, which shows the first
 * dialog. Each dialog button updates the flags that decide whether and when the timer runs again.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.landeszeitung.R;

public abstract class P4PPopupRatingManager {
    /**
     * Written only by attach; getInstance returns null before that.
     */
    static protected P4PPopupRatingManager instance;
    /**
     * Static, so shared by every instance: set when a dialog is requested and cleared in each
     * button listener. While it is true, checkShowConditions shows nothing.
     */
    protected static boolean popupShowing = false;
    /**
     * Set on resume and cleared on pause; the timer thread ends at its next tick once it is false.
     */
    protected static boolean appResumed = false;
    protected Activity activity;
    private SharedPreferences prefs;
    private Thread ratingThread;

    /**
     * Limits in milliseconds of accumulated foreground time; 1 * 60 * 10 * 1000 is 600000 ms, ten
     * minutes. restoreManagerState replaces them from preferences on each resume.
     */
    private int showThreshold = 1 * 60 * 10 * 1000;
    private int remindThreshold = 1 * 60 * 10 * 1000;
    private int skipThreshold = 1 * 60 * 10 * 1000;

    static public P4PPopupRatingManager getInstance() {
        return instance;
    }

    /**
     * Replaces the static instance, then runs the resume logic at once with the given activity.
     */
    static public void attach(Activity activity, P4PPopupRatingManager instance) {
        P4PPopupRatingManager.instance = instance;
        instance.onApplicationResume(activity);
    }

    public P4PPopupRatingManager(Activity ctx) {
        activity = ctx;
        prefs = ctx.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * Puts the flags back to their starting state: first prompt due, no reminders pending,
     * feedback lock off and timer at zero. spRatingActive is not touched, so a disable set through
     * setDisabled stays in force.
     */
    private void resetManagerState() {
        Log.d("P4PPopupRatingManager", "resetManagerState()");

        if (prefs == null) return;

        SharedPreferences.Editor edi = prefs.edit();
        edi.putBoolean("spRatingDisabled", false);
        edi.putLong("spTimeRunningStart", 0);
        edi.putBoolean("spNeedToShow", true);
        edi.putBoolean("spNeedToRemindAfterSkip", false);
        edi.putBoolean("spNeedToRemind", false);
        edi.commit();
    }

    /**
     * Interrupts any earlier thread first, so the field refers to at most one timer. A failure to
     * start is only logged.
     */
    private void startRatingThread() {
        Log.d("P4PPopupRatingManager", "startRatingThread()");

        stopRatingThread();

        try {
            ratingThread = new Thread(this.ratingRunnable);
            ratingThread.start();
        } catch (Exception e) {
            Log.d("P4PPopupRatingManager", "startRatingThread(), ex:\n" + e);
        }
    }

    private void stopRatingThread() {
        Log.d("P4PPopupRatingManager", "stopRatingThread()");

        // When called from the timer thread itself, the interrupt makes that thread's next sleep
        // throw, and the catch block ends the loop.
        if (ratingThread == null) return;

        try {
            ratingThread.interrupt();
            ratingThread = null;
        } catch (Exception e) {
            Log.d("P4PPopupRatingManager", "stopRatingThread(), ex:\n" + e);
        }
    }

    public void onApplicationResume(Activity activity) {
        Log.d("P4PPopupRatingManager", "onApplicationResume()");
        // appResumed is set even when the activity is null.
        appResumed = true;

        long currTime = System.currentTimeMillis();
        this.activity = activity;
        // With a null activity nothing starts, and the dialog methods return early while activity
        // stays null.
        if (activity == null) {
            return;
        }
        // Preferences are fetched again from the new activity. Thresholds are then restored before
        // checkAppUpdate; this order is harmless because resetManagerState writes only flags and
        // the timer.
        prefs = activity.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        // load specific data
        restoreManagerState();

        // check if we need to reset all preferences after app update
        checkAppUpdate();

        // starts rating activity timer if it is enabled
        boolean canBeShown = false;
        // Defaults to true and is only written by setDisabled.
        boolean ratingActive = prefs.getBoolean("spRatingActive", true);

        boolean ratingDisabled = prefs.getBoolean("spRatingDisabled", false);

        boolean needToShow = prefs.getBoolean("spNeedToShow", true);
        boolean needToRemind = prefs.getBoolean("spNeedToRemind", false);
        boolean needToRemindAfterSkip = prefs.getBoolean("spNeedToRemindAfterSkip", false);

        // The timer starts only when rating is active, the feedback lock is off, and at least one
        // prompt is pending. After the user picks Rate, all three flags are false, so nothing
        // starts.
        if (ratingActive && !ratingDisabled && (needToShow || needToRemind || needToRemindAfterSkip)) {
            canBeShown = true;
        }

        if (canBeShown) {
            startRatingThread();
        }
    }

    protected Activity getActivity() {
        return activity;
    }

    /**
     * Each pass sleeps 5000 ms, then stops if preferences are missing, the app is paused or rating
     * was turned off. Otherwise it adds the step to spTimeRunningStart, which therefore holds
     * total foreground time: after 12 ticks it is 60000. The sum is committed every tick, so time
     * from earlier sessions carries over until a listener or reset sets it to 0. An interrupt ends
     * the loop through the catch block.
     */
    final private Runnable ratingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d("P4PPopupRatingManager", "mRatingRunnable, run() START");

                long timeStep = 5000;

                while (true) {
                    // wait timeStep interval
                    Thread.sleep(timeStep);

                    if (prefs == null) {
                        break;
                    }

                    if (!appResumed) {
                        break;
                    }

                    boolean ratingActive = prefs.getBoolean("spRatingActive", true);
                    if (!ratingActive) {
                        break;
                    }

                    // update current time
                    long currTime = prefs.getLong("spTimeRunningStart", 0);

                    currTime += timeStep;

                    SharedPreferences.Editor edi = prefs.edit();
                    edi.putLong("spTimeRunningStart", currTime);
                    edi.commit();

                    Log.d("P4PPopupRatingManager", "mRatingRunnable, current app running time = " + currTime);

                    // check show condition
                    checkShowConditions(P4PPopupRatingManager.this);
                }

                Log.d("P4PPopupRatingManager", "mRatingRunnable, run() END");

            } catch (Exception e) {
                Log.d("P4PPopupRatingManager", "mRatingRunnable, run() ex:\n" + e);
            }
        }

    };

    // check show rating conditions
    static void checkShowConditions(P4PPopupRatingManager mgr) {
        // Shows nothing while a dialog is up. Otherwise it shows when a pending flag's time limit
        // is strictly exceeded: the first prompt against showThreshold, a reminder against
        // remindThreshold, or a post-skip reminder against skipThreshold. With needToShow set and
        // 600000 ms, the tick that reaches 600000 still returns, and the next one, at 605000,
        // shows.
        boolean needToShow = mgr.prefs.getBoolean("spNeedToShow", true);
        long currRunningTime = mgr.prefs.getLong("spTimeRunningStart", 0);
        // A showThreshold of 0 or less skips every check, including the two reminder ones.
        if (mgr.showThreshold > 0) {
            if (popupShowing || !needToShow || currRunningTime <= mgr.showThreshold) {
                // check for NeedToRemind flag
                boolean needToRemind = mgr.prefs.getBoolean("spNeedToRemind", false);
                if (popupShowing || !needToRemind || currRunningTime <= mgr.remindThreshold) {
                    // check for NeedToRemindAfterSkip flag
                    boolean needToRemindAfterSkip = mgr.prefs.getBoolean("spNeedToRemindAfterSkip", false);
                    if (popupShowing || !needToRemindAfterSkip || currRunningTime <= mgr.skipThreshold) {
                        return;
                    }
                }
            }
            // show popup
            mgr.stopRatingThread();
            // The thread was just stopped from within itself, so its next sleep throws and the
            // loop ends; the dialog itself is built on the UI thread.
            mgr.showStartPopup();
        }
    }

    /**
     * Stored running time is kept, so counting resumes from it on the next resume.
     */
    public void onApplicationPause() {
        Log.d("P4PPopupRatingManager", "onApplicationPause()");
        stopRatingThread();
        appResumed = false;
    }

    /**
     * Expects an integer string: a value above 0 turns rating off and resets the flags, while 0 or
     * less turns it back on without a reset. Null or empty input is ignored, and non-numeric text
     * makes parseInt throw NumberFormatException to the caller.
     */
    public void setDisabled(String disabledStr) {
        Log.d("P4PPopupRatingManager", "setDisabled(), disabledStr = " + disabledStr);
        if (disabledStr == null || disabledStr.isEmpty()) return;

        boolean disabled = Integer.parseInt(disabledStr) > 0;
        if (prefs != null) {
            prefs.edit().putBoolean("spRatingActive", !disabled).commit();
        }

        if (disabled) {
            resetManagerState();
        }
    }

    /**
     * Takes minutes and stores milliseconds, so "5" becomes 300000. The field changes at once and
     * is also saved under spSowTime, which restoreManagerState reads back.
     */
    public void setShowThresholdTime(String showTimeStr) {
        Log.d("P4PPopupRatingManager", "setShowThresholdTime(), showTime = " + showTimeStr + " [m]");
        if (showTimeStr == null || showTimeStr.isEmpty()) return;

        showThreshold = Integer.parseInt(showTimeStr) * 60 * 1000;
        if (prefs != null) {
            prefs.edit().putInt("spSowTime", showThreshold).commit();
        }
    }

    /**
     * Same minute conversion, saved under spRemindTime and used for the reminder check.
     */
    public void setRemindThresholdTime(String showTimeStr) {
        Log.d("P4PPopupRatingManager", "setRemindThresholdTime(), showTime = " + showTimeStr + " [m]");
        if (showTimeStr == null || showTimeStr.isEmpty()) return;

        remindThreshold = Integer.parseInt(showTimeStr) * 60 * 1000;
        if (prefs != null) {
            prefs.edit().putInt("spRemindTime", remindThreshold).commit();
        }
    }

    /**
     * Same minute conversion, saved under spSkipTime and used for the check after the user
     * declines rating.
     */
    public void setSkipThresholdTime(String showTimeStr) {
        Log.d("P4PPopupRatingManager", "setSkipThresholdTime(), showTime = " + showTimeStr + " [m]");
        if (showTimeStr == null || showTimeStr.isEmpty()) return;

        skipThreshold = Integer.parseInt(showTimeStr) * 60 * 1000;
        if (prefs != null) {
            prefs.edit().putInt("spSkipTime", skipThreshold).commit();
        }
    }

    /**
     * Resets the flags when the stored version code is below the installed one. The stored default
     * is -1, so a first run resets whenever the installed code is 0 or more; 0 is also what is
     * used if the package lookup throws.
     */
    private void checkAppUpdate() {
        Log.d("P4PPopupRatingManager", "checkAppUpdate()");

        if (prefs == null) return;

        int prevAppVersion = prefs.getInt("spAppVersion", -1);

        int currAppVersion = 0;
        try {
            currAppVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
        }

        Log.d("P4PPopupRatingManager", "previousAppVersion = " + prevAppVersion);
        Log.d("P4PPopupRatingManager", "currentAppVersion = " + currAppVersion);

        if (prevAppVersion < currAppVersion) {
            // The new version is saved before the reset, so each upgrade resets once.
            prefs.edit().putInt("spAppVersion", currAppVersion).commit();
            resetManagerState();
        }
    }

    /**
     * Falls back to ten minutes for any threshold no setter has saved; the keys must match those
     * the setters write.
     */
    private void restoreManagerState() {
        Log.d("P4PPopupRatingManager", "restoreManagerState()");

        if (prefs == null) return;

        showThreshold = prefs.getInt("spSowTime", 1 * 60 * 10 * 1000);
        remindThreshold = prefs.getInt("spRemindTime", 1 * 60 * 10 * 1000);
        skipThreshold = prefs.getInt("spSkipTime", 1 * 60 * 10 * 1000);

        Log.d("P4PPopupRatingManager", "SHOW_THRESHOLD = " + showThreshold + " [ms]");
        Log.d("P4PPopupRatingManager", "REMIND_THRESHOLD = " + remindThreshold + " [ms]");
        Log.d("P4PPopupRatingManager", "SKIP_THRESHOLD = " + skipThreshold + " [ms]");
    }

    /**
     * Tolerates a null dialog.
     */
    void dismissDialog(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The dialog is built on the UI thread, but popupShowing is set at once on the calling thread,
     * so the next timer check already sees it. The dialog is non-cancelable, so it only closes
     * through its buttons, whose listener clears the flag.
     */
    protected void showStartPopup() {
        Log.d("P4PPopupRatingManager", "showStartPopupImpl()");

        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(R.string.ratingDialog1Title);
                alertDialogBuilder.setPositiveButton(R.string.ratingDialog1Yes, P4PPopupRatingManager.this.ratingStartListener);
                alertDialogBuilder.setNegativeButton(R.string.ratingDialog1No, P4PPopupRatingManager.this.ratingStartListener);
                alertDialogBuilder.setCancelable(false);
                Dialog dialog = alertDialogBuilder.create();
                dialog.show();
            }
        });
        popupShowing = true;
    }

    /**
     * Either answer marks the first prompt as done and sets the time count back to 0. The codes
     * follow DialogInterface: -1 is the positive button and -2 the negative. Yes opens the rating
     * dialog and No the feedback dialog; the timer is not restarted here.
     */
    private final DialogInterface.OnClickListener ratingStartListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (P4PPopupRatingManager.this.prefs != null) {
                SharedPreferences.Editor edi = P4PPopupRatingManager.this.prefs.edit();
                edi.putBoolean("spNeedToShow", false);
                edi.putLong("spTimeRunningStart", 0);
                edi.commit();
            }
            P4PPopupRatingManager.popupShowing = false;
            switch (which) {
                case -2:
                    P4PPopupRatingManager.this.dismissDialog(dialog);
                    P4PPopupRatingManager.this.showCancelPopupImpl();
                    break;
                case -1:
                    P4PPopupRatingManager.this.dismissDialog(dialog);
                    P4PPopupRatingManager.this.showRatingPopupImpl();
                    break;
            }
        }
    };

    /**
     * Feedback question reached by declining the first prompt; the UI thread and popupShowing are
     * handled as in showStartPopup.
     */
    protected void showCancelPopupImpl() {
        Log.d("P4PPopupRatingManager", "showCancelPopupImpl()");

        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                alertDialogBuilder.setTitle(R.string.ratingDialog3Title);
                alertDialogBuilder.setMessage(R.string.ratingDialog3Msg);
                alertDialogBuilder.setPositiveButton(R.string.ratingDialog3Yes, P4PPopupRatingManager.this.ratingFeedbackListener);
                alertDialogBuilder.setNegativeButton(R.string.ratingDialog3No, P4PPopupRatingManager.this.ratingFeedbackListener);
                alertDialogBuilder.setCancelable(false);
                Dialog dialog = alertDialogBuilder.create();
                dialog.show();
            }
        });
        popupShowing = true;
    }

    /**
     * Either button sets spRatingDisabled, so onApplicationResume starts no timer until
     * resetManagerState clears it. Only the positive button goes on to the feedback mail.
     */
    final DialogInterface.OnClickListener ratingFeedbackListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            P4PPopupRatingManager.popupShowing = false;
            if (P4PPopupRatingManager.this.prefs != null) {
                SharedPreferences.Editor edi = P4PPopupRatingManager.this.prefs.edit();
                edi.putBoolean("spRatingDisabled", true);
                edi.commit();
            }
            switch (which) {
                case -2:
                    P4PPopupRatingManager.this.dismissDialog(dialog);
                    break;
                case -1:
                    P4PPopupRatingManager.this.dismissDialog(dialog);
                    P4PPopupRatingManager.this.launchMailFeedback();
            }
        }
    };

    /**
     * Called by launchMailFeedback only when activity is non-null; any exception it throws is
     * logged there.
     */
    abstract protected void sendFeedbackMail();

    private void launchMailFeedback() {
        Log.d("P4PPopupRatingManager", "launchMailFeedback()");

        if (activity == null) return;

        try {
            this.sendFeedbackMail();
        } catch (Exception e) {
            Log.d("P4PPopupRatingManager", "launchMailFeedback(), ex " + e);
        }
    }

    /**
     * Three buttons, rate, no and remind, all handled by ratingRemindListener.
     */
    protected void showRatingPopupImpl() {
        Log.d("P4PPopupRatingManager", "showRatingPopupImpl()");

        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                alertDialogBuilder.setTitle(R.string.ratingDialog2Title);
                alertDialogBuilder.setMessage(R.string.ratingDialog2Msg);
                alertDialogBuilder.setPositiveButton(R.string.ratingDialogRateBtnLabel, P4PPopupRatingManager.this.ratingRemindListener);
                alertDialogBuilder.setNegativeButton(R.string.ratingDialogNoBtnLabel, P4PPopupRatingManager.this.ratingRemindListener);
                alertDialogBuilder.setNeutralButton(R.string.ratingDialogRemindBtnLabel, P4PPopupRatingManager.this.ratingRemindListener);

                alertDialogBuilder.setCancelable(false);
                Dialog dialog = alertDialogBuilder.create();
                dialog.show();
            }
        });
        popupShowing = true;
    }

    /**
     * Every answer clears both reminder flags and the timer before at most one flag is set again.
     * No (-2) sets the post-skip reminder and restarts the timer, and Remind (-3) sets the
     * reminder and restarts it. Rate (-1) opens the store and stops the timer, leaving no flag
     * set. When a reminder fires, checkShowConditions shows the first dialog again.
     */
    final DialogInterface.OnClickListener ratingRemindListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (P4PPopupRatingManager.this.prefs != null) {
                SharedPreferences.Editor edi = P4PPopupRatingManager.this.prefs.edit();
                edi.putBoolean("spNeedToRemind", false);
                edi.putBoolean("spNeedToRemindAfterSkip", false);
                edi.putLong("spTimeRunningStart", 0);
                edi.commit();
            }

            P4PPopupRatingManager.popupShowing = false;

            switch (which) {
                case -2:
                    if (P4PPopupRatingManager.this.prefs != null) {
                        SharedPreferences.Editor edi = P4PPopupRatingManager.this.prefs.edit();
                        edi.putBoolean("spNeedToRemindAfterSkip", true);
                        edi.commit();
                    }
                    P4PPopupRatingManager.this.dismissDialog(dialog);
                    P4PPopupRatingManager.this.startRatingThread();
                    break;
                case -1:
                    P4PPopupRatingManager.this.dismissDialog(dialog);
                    P4PPopupRatingManager.this.launchRateTheApp();

                    P4PPopupRatingManager.this.stopRatingThread();
                    break;
                case -3:
                    if (P4PPopupRatingManager.this.prefs != null) {
                        SharedPreferences.Editor edi = P4PPopupRatingManager.this.prefs.edit();
                        edi.putBoolean("spNeedToRemind", true);
                        edi.commit();
                    }
                    P4PPopupRatingManager.this.dismissDialog(dialog);
                    P4PPopupRatingManager.this.startRatingThread();
            }
        }
    };

    /**
     * Opens this package's store page through a market URI. When no activity handles that URI, it
     * opens the store's web page instead. Any other exception, such as one from a null activity,
     * is only logged.
     */
    private void launchRateTheApp() {
        Log.d("P4PPopupRatingManager", "launchRateTheApp()");

        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
            // MULTIPLE_TASK opens it in a task of its own.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                activity.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        } catch (Exception e) {
            Log.d("P4PPopupRatingManager", "launchRateTheApp(), ex " + e);
        }
    }

}
