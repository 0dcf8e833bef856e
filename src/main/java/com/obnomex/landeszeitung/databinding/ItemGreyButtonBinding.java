/*
 * Builds the holder for a grey button item whose layout, R.layout.item_grey_button, is a single
 * TextView with no children. No id lookups are needed, so the root itself is also exposed as the
 * textView field.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.landeszeitung.R;

public final class ItemGreyButtonBinding {
    @NonNull
    private final TextView rootView;

    /**
     * Refers to the same object as rootView, so changes made through either reference apply to the
     * one view.
     */
    @NonNull
    public final TextView textView;

    private ItemGreyButtonBinding(@NonNull TextView rootView, @NonNull TextView textView) {
        this.rootView = rootView;
        this.textView = textView;
    }

    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemGreyButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.item_grey_button, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        // A null result from the inflater is reported with the message "rootView" rather than
        // failing later on a cast.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Casting the root works only if the layout's top element is a TextView; otherwise
        // ClassCastException is thrown.
        TextView textView = (TextView) rootView;

        // The same view is passed for both arguments, so getRoot and textView return one instance.
        return new ItemGreyButtonBinding((TextView) rootView, textView);
    }
}
