/*
 * Builds the holder for a button item from R.layout.item_blue_button, which has a ConstraintLayout
 * root. inflate requires a text view and a progress bar, keeps both as public final fields, and
 * throws a NullPointerException naming the first missing id if either is absent.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnomex.landeszeitung.R;

public final class ItemBlueButtonBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView buttonText;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * Both arguments are non-null because inflate calls this only after both lookups succeed.
     */
    private ItemBlueButtonBinding(@NonNull ConstraintLayout rootView, @NonNull TextView buttonText,
            @NonNull ProgressBar progressBar) {
        this.rootView = rootView;
        this.buttonText = buttonText;
        this.progressBar = progressBar;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBlueButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The returned view is the layout root; it is added to the parent only below, and only if
        // attachToParent is true, which then requires a non-null parent.
        View rootView = inflater.inflate(R.layout.item_blue_button, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        // Stores the id being looked up, for use in the error message.
        int id;
        // Leaving this block early means the view with the current id is missing.
        missingId: {
            // The text is checked before the progress bar, so if both are missing, button_text is
            // the id reported.
            id = R.id.button_text;
            TextView buttonText = (TextView) rootView.findViewById(id);
            if (buttonText == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(id);
            if (progressBar == null) {
                break missingId;
            }

            // The cast requires the top element of the layout to be a ConstraintLayout.
            return new ItemBlueButtonBinding((ConstraintLayout) rootView, buttonText, progressBar);
        }
        // The resource name of the failed id becomes the exception message, so inflate never
        // returns null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
