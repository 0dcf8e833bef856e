/*
 * Extends the library's in-app message dialog so that ButterKnife binds this subclass onto the
 * view the superclass inflates; through that binding the close button dismisses the dialog.
 */
package com.obnomex.landeszeitung.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.obnomex.uilib.InAppMessageDialogFragment;

public class LZInAppMessageDialogFragment extends InAppMessageDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View currentView = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, currentView);
        return currentView;
    }
}
