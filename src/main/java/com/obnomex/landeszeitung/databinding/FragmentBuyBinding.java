/*
 * Builds the purchase screen's view holder from R.layout.fragment_buy, whose root is a
 * NestedScrollView. inflate finds each required child by id in a fixed order, and the first one
 * missing stops the process with a NullPointerException that names the resource. Only after every
 * child is found does it call the private constructor, which keeps the back button, its text, the
 * data protection button, the issue date text and the two lists as public final fields. The
 * guidelines and the tip info container must be present for inflate to succeed, but the holder
 * keeps no reference to them.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.landeszeitung.R;

/**
 * Instances are immutable, and each one belongs to a single inflated layout.
 */
public final class FragmentBuyBinding {
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final LinearLayout backButton;

    @NonNull
    public final TextView backButtonText;

    @NonNull
    public final TextView dataProtectionButtonTablet;

    @NonNull
    public final TextView issueDateText;

    @NonNull
    public final RecyclerView purchaseItemsRecyclerView;

    @NonNull
    public final RecyclerView purchaseOptionsRecyclerView;

    /**
     * Each argument is non-null because inflate calls this only after all lookups succeed; the
     * four guidelines and tipInfoContainer are accepted as parameters but not assigned to fields.
     */
    private FragmentBuyBinding(@NonNull NestedScrollView rootView, @NonNull LinearLayout backButton,
            @NonNull TextView backButtonText, @NonNull TextView dataProtectionButtonTablet,
            @NonNull Guideline greyButtonLeftGuideline, @NonNull Guideline greyButtonRightGuideline,
            @NonNull TextView issueDateText, @NonNull RecyclerView purchaseItemsRecyclerView,
            @NonNull Guideline purchaseOptionsLeftGuideline,
            @NonNull RecyclerView purchaseOptionsRecyclerView,
            @NonNull Guideline purchaseOptionsRightGuideline, @NonNull LinearLayout tipInfoContainer) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.backButtonText = backButtonText;
        this.dataProtectionButtonTablet = dataProtectionButtonTablet;
        this.issueDateText = issueDateText;
        this.purchaseItemsRecyclerView = purchaseItemsRecyclerView;
        this.purchaseOptionsRecyclerView = purchaseOptionsRecyclerView;
    }

    /**
     * Returns the scroll view that inflate created, and the same one it attached to the parent if
     * asked to.
     */
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * If attachToParent is true, parent must not be null, because addView is called on it.
     */
    @NonNull
    public static FragmentBuyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here returns the layout root instead of the parent; the parent is used
        // only for layout parameters, and attaching is done separately just below.
        View rootView = inflater.inflate(R.layout.fragment_buy, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        // Records the id currently being looked up, so the error path can report which view was
        // absent.
        int id;
        // Leaving this block early means the view with the current id is missing.
        missingId: {
            // The order of these lookups decides which id is reported when several are missing.
            // For example, if back_button and tip_info_container are both absent, only back_button
            // is named.
            id = R.id.back_button;
            LinearLayout backButton = (LinearLayout) rootView.findViewById(id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.back_button_text;
            TextView backButtonText = (TextView) rootView.findViewById(id);
            if (backButtonText == null) {
                break missingId;
            }

            id = R.id.data_protection_button_tablet;
            TextView dataProtectionButtonTablet = (TextView) rootView.findViewById(id);
            if (dataProtectionButtonTablet == null) {
                break missingId;
            }

            // The guideline lookups exist only to require that these ids are present in the
            // layout.
            id = R.id.grey_button_left_guideline;
            Guideline greyButtonLeftGuideline = (Guideline) rootView.findViewById(id);
            if (greyButtonLeftGuideline == null) {
                break missingId;
            }

            id = R.id.grey_button_right_guideline;
            Guideline greyButtonRightGuideline = (Guideline) rootView.findViewById(id);
            if (greyButtonRightGuideline == null) {
                break missingId;
            }

            id = R.id.issue_date_text;
            TextView issueDateText = (TextView) rootView.findViewById(id);
            if (issueDateText == null) {
                break missingId;
            }

            id = R.id.purchase_items_recycler_view;
            RecyclerView purchaseItemsRecyclerView = (RecyclerView) rootView.findViewById(id);
            if (purchaseItemsRecyclerView == null) {
                break missingId;
            }

            id = R.id.purchase_options_left_guideline;
            Guideline purchaseOptionsLeftGuideline = (Guideline) rootView.findViewById(id);
            if (purchaseOptionsLeftGuideline == null) {
                break missingId;
            }

            id = R.id.purchase_options_recycler_view;
            RecyclerView purchaseOptionsRecyclerView = (RecyclerView) rootView.findViewById(id);
            if (purchaseOptionsRecyclerView == null) {
                break missingId;
            }

            id = R.id.purchase_options_right_guideline;
            Guideline purchaseOptionsRightGuideline = (Guideline) rootView.findViewById(id);
            if (purchaseOptionsRightGuideline == null) {
                break missingId;
            }

            // tipInfoContainer is the last required view; when it is found, execution falls
            // through to building the holder.
            id = R.id.tip_info_container;
            LinearLayout tipInfoContainer = (LinearLayout) rootView.findViewById(id);
            if (tipInfoContainer == null) {
                break missingId;
            }

            // The cast succeeds only if the top element of the layout is a NestedScrollView.
            return new FragmentBuyBinding((NestedScrollView) rootView, backButton, backButtonText,
                    dataProtectionButtonTablet, greyButtonLeftGuideline, greyButtonRightGuideline,
                    issueDateText, purchaseItemsRecyclerView, purchaseOptionsLeftGuideline,
                    purchaseOptionsRecyclerView, purchaseOptionsRightGuideline, tipInfoContainer);
        }
        // The resource name replaces the bare integer id in the message, and the exception keeps
        // inflate from ever returning null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
