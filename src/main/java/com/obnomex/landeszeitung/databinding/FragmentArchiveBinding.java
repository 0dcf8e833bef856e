/*
 * Builds the archive screen's view holder. inflate creates the view tree from
 * R.layout.fragment_archive and looks up each required child by id in a fixed order. Only when all
 * of them are found does it call the private constructor, which keeps the views as public final
 * fields for direct access. The first missing id ends the lookups and becomes a
 * NullPointerException naming that resource, so a caller gets either a complete holder or an
 * exception. Because the constructor is private, inflate is the only way to obtain an instance.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.landeszeitung.R;

/**
 * Each instance wraps exactly one inflated layout, and its fields are final and set once, so every
 * new inflation needs a new instance.
 */
public final class FragmentArchiveBinding {
    /**
     * This is the object inflate produced, cast to CoordinatorLayout; it is reachable from outside
     * only through getRoot.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * Phone and tablet variants of the filter buttons are all required fields, so the layout must
     * define both sets of ids for inflate to succeed.
     */
    @NonNull
    public final TextView allIssuesButton;

    @NonNull
    public final TextView allIssuesTabletButton;

    @NonNull
    public final ConstraintLayout buttonsContainer;

    @NonNull
    public final TextView deleteCancelButton;

    @NonNull
    public final TextView deleteConfirmButton;

    @NonNull
    public final TextView deleteModeButton;

    @NonNull
    public final RecyclerView issuesRecyclerView;

    @NonNull
    public final TextView magazinesButton;

    @NonNull
    public final TextView magazinesTabletButton;

    @NonNull
    public final TextView prospectsButton;

    @NonNull
    public final TextView prospectsTabletButton;

    @NonNull
    public final ConstraintLayout tabletButtonsContainer;

    @NonNull
    public final TextView zeitraumButton;

    /**
     * All arguments are non-null because inflate calls this only after every lookup succeeded; the
     * app bar layout and dropdown guideline arrive here as well, but no field stores them.
     */
    private FragmentArchiveBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView allIssuesButton,
            @NonNull TextView allIssuesTabletButton, @NonNull AppBarLayout appBarLayout,
            @NonNull ConstraintLayout buttonsContainer, @NonNull TextView deleteCancelButton,
            @NonNull TextView deleteConfirmButton, @NonNull TextView deleteModeButton,
            @NonNull Guideline dropdownGuideline, @NonNull RecyclerView issuesRecyclerView,
            @NonNull TextView magazinesButton, @NonNull TextView magazinesTabletButton,
            @NonNull TextView prospectsButton, @NonNull TextView prospectsTabletButton,
            @NonNull ConstraintLayout tabletButtonsContainer, @NonNull TextView zeitraumButton) {
        this.rootView = rootView;
        this.allIssuesButton = allIssuesButton;
        this.allIssuesTabletButton = allIssuesTabletButton;
        this.buttonsContainer = buttonsContainer;
        this.deleteCancelButton = deleteCancelButton;
        this.deleteConfirmButton = deleteConfirmButton;
        this.deleteModeButton = deleteModeButton;
        this.issuesRecyclerView = issuesRecyclerView;
        this.magazinesButton = magazinesButton;
        this.magazinesTabletButton = magazinesTabletButton;
        this.prospectsButton = prospectsButton;
        this.prospectsTabletButton = prospectsTabletButton;
        this.tabletButtonsContainer = tabletButtonsContainer;
        this.zeitraumButton = zeitraumButton;
    }

    /**
     * Returns the top-level view of the layout, which is the same instance inflate added to the
     * parent when attachToParent was true.
     */
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * When attachToParent is true, parent must be non-null because parent.addView is called on it;
     * when it is false, parent may be null.
     */
    @NonNull
    public static FragmentArchiveBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is passed as false so that the call returns the layout root itself rather
        // than the parent; a non-null parent still supplies layout parameters for that root.
        View rootView = inflater.inflate(R.layout.fragment_archive, parent, false);
        // Attaching happens before any lookup, so if a lookup below fails, the root has already
        // been added to the parent when the exception is thrown.
        if (attachToParent) {
            parent.addView(rootView);
        }
        // Always holds the id of the lookup most recently attempted, which is the value the error
        // path reads after a break.
        int id;
        // Leaving this block early means the view with the current id is missing.
        missingId: {
            // Lookups stop at the first null, so only the first absent view in this order is
            // reported. For example, if all_issues_button and zeitraum_button are both absent, the
            // message names all_issues_button.
            id = R.id.all_issues_button;
            // A view that has this id but a different type fails with ClassCastException here, not
            // with the missing-view error.
            TextView allIssuesButton = (TextView) rootView.findViewById(id);
            if (allIssuesButton == null) {
                break missingId;
            }

            id = R.id.all_issues_tablet_button;
            TextView allIssuesTabletButton = (TextView) rootView.findViewById(id);
            if (allIssuesTabletButton == null) {
                break missingId;
            }

            // The app bar layout is looked up only so that its absence makes inflate fail.
            id = R.id.app_bar_layout;
            AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(id);
            if (appBarLayout == null) {
                break missingId;
            }

            id = R.id.buttons_container;
            ConstraintLayout buttonsContainer = (ConstraintLayout) rootView.findViewById(id);
            if (buttonsContainer == null) {
                break missingId;
            }

            id = R.id.delete_cancel_button;
            TextView deleteCancelButton = (TextView) rootView.findViewById(id);
            if (deleteCancelButton == null) {
                break missingId;
            }

            id = R.id.delete_confirm_button;
            TextView deleteConfirmButton = (TextView) rootView.findViewById(id);
            if (deleteConfirmButton == null) {
                break missingId;
            }

            id = R.id.delete_mode_button;
            TextView deleteModeButton = (TextView) rootView.findViewById(id);
            if (deleteModeButton == null) {
                break missingId;
            }

            // The guideline, like the app bar layout, is required to be present even though the
            // holder keeps no field for it.
            id = R.id.dropdown_guideline;
            Guideline dropdownGuideline = (Guideline) rootView.findViewById(id);
            if (dropdownGuideline == null) {
                break missingId;
            }

            id = R.id.issues_recycler_view;
            RecyclerView issuesRecyclerView = (RecyclerView) rootView.findViewById(id);
            if (issuesRecyclerView == null) {
                break missingId;
            }

            id = R.id.magazines_button;
            TextView magazinesButton = (TextView) rootView.findViewById(id);
            if (magazinesButton == null) {
                break missingId;
            }

            id = R.id.magazines_tablet_button;
            TextView magazinesTabletButton = (TextView) rootView.findViewById(id);
            if (magazinesTabletButton == null) {
                break missingId;
            }

            id = R.id.prospects_button;
            TextView prospectsButton = (TextView) rootView.findViewById(id);
            if (prospectsButton == null) {
                break missingId;
            }

            id = R.id.prospects_tablet_button;
            TextView prospectsTabletButton = (TextView) rootView.findViewById(id);
            if (prospectsTabletButton == null) {
                break missingId;
            }

            id = R.id.tablet_buttons_container;
            ConstraintLayout tabletButtonsContainer = (ConstraintLayout) rootView.findViewById(id);
            if (tabletButtonsContainer == null) {
                break missingId;
            }

            id = R.id.zeitraum_button;
            TextView zeitraumButton = (TextView) rootView.findViewById(id);
            if (zeitraumButton == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded; the cast requires the layout's top element
            // to be a CoordinatorLayout.
            return new FragmentArchiveBinding((CoordinatorLayout) rootView, allIssuesButton,
                    allIssuesTabletButton, appBarLayout, buttonsContainer, deleteCancelButton,
                    deleteConfirmButton, deleteModeButton, dropdownGuideline, issuesRecyclerView,
                    magazinesButton, magazinesTabletButton, prospectsButton, prospectsTabletButton,
                    tabletButtonsContainer, zeitraumButton);
        }
        // Converts the numeric id into its resource name, so the message identifies the missing
        // view by name rather than by number.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here rather than returning means inflate never returns null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
