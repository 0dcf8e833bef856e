/*
 * Base dialog fragment that can place its own window. Position, gravity, width and height each use
 * Integer.MIN_VALUE to mean "not set". onStart sets gravity to the stored value or to LEFT|TOP,
 * and copies only the other values that are set, so the rest keep the window's own values. Setters
 * must be called before onStart for their values to take effect. getMainActivity gives subclasses
 * their host as a MainActivity.
 */
package com.obnomex.landeszeitung.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.p4p.P4PDialogFragment;

public class LuneburgerDialogFragment extends P4PDialogFragment {

    private int windowX = Integer.MIN_VALUE;
    private int windowY = Integer.MIN_VALUE;
    private int windowGravity = Integer.MIN_VALUE;
    private int windowWidth = Integer.MIN_VALUE;
    private int windowHeight = Integer.MIN_VALUE;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses may call setStyle again after super.onCreate to choose another theme, as
        // LoginDialogFragment does.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @SuppressWarnings("SameParameterValue")
    public void setWindowPosition(int x, int y) {
        windowX = x;
        windowY = y;

        // Setting a position clears any stored gravity, so onStart falls back to LEFT|TOP and x
        // and y count from the top-left corner; setWindowPosition(20, 40) places the dialog 20
        // right and 40 down from that corner.
        windowGravity = Integer.MIN_VALUE;
    }

    public MainActivity getMainActivity() {
        // Throws ClassCastException when hosted by any activity other than MainActivity.
        return (MainActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();

        // no dialog ->no window params -> return
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        // Each dialog of this type closes on a touch outside it.
        dialog.setCanceledOnTouchOutside(true);

        // Any single value being set is enough to enter this block. If only a width is set,
        // gravity is still forced to LEFT|TOP, so the dialog moves to the corner.
        if (windowX != Integer.MIN_VALUE || windowY != Integer.MIN_VALUE
                || windowGravity != Integer.MIN_VALUE
                || windowWidth != Integer.MIN_VALUE || windowHeight != Integer.MIN_VALUE)
        {
            final Window window = getDialog().getWindow();
            // gravity
            window.setGravity(windowGravity == Integer.MIN_VALUE ? Gravity.LEFT | Gravity.TOP : windowGravity);
            // attributes
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Values that are not set keep the window's current attributes rather than being
            // overwritten with the marker.
            wlp.x = windowX == Integer.MIN_VALUE ? wlp.x : windowX;
            wlp.y = windowY == Integer.MIN_VALUE ? wlp.y : windowY;
            wlp.width = windowWidth == Integer.MIN_VALUE ? wlp.width : windowWidth;
            wlp.height = windowHeight == Integer.MIN_VALUE ? wlp.height : windowHeight;
            window.setAttributes(wlp);
        }
    }

    @SuppressWarnings("unused")
    public void setWindowGravity(int windowGravity) {
        this.windowGravity = windowGravity;
    }

    @SuppressWarnings("unused")
    public void setWindowX(int windowX) {
        this.windowX = windowX;
    }

    @SuppressWarnings("unused")
    public void setWindowY(int windowY) {
        this.windowY = windowY;
    }

    @SuppressWarnings("unused")
    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }
}
