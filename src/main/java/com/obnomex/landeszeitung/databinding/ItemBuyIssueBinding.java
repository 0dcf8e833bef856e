/*
 * Builds the holder for an issue item on the purchase screen from R.layout.item_buy_issue, which
 * has a ConstraintLayout root. inflate requires a cover image and a title text, keeps both as
 * public final fields, and throws a NullPointerException that names the first id it cannot find.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnomex.landeszeitung.R;

public final class ItemBuyIssueBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageView issueCover;

    @NonNull
    public final TextView issueTitle;

    /**
     * The cover and title are non-null because inflate calls this only after both are found.
     */
    private ItemBuyIssueBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatImageView issueCover, @NonNull TextView issueTitle) {
        this.rootView = rootView;
        this.issueCover = issueCover;
        this.issueTitle = issueTitle;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBuyIssueBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the layout root comes back directly; attaching, if requested,
        // happens next and needs a non-null parent.
        View rootView = inflater.inflate(R.layout.item_buy_issue, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        // Holds the id being looked up, so the error path can name it.
        int id;
        // Leaving this block early means the view with the current id is missing.
        missingId: {
            // The cover is checked first, so if both views are missing, issue_cover is the id
            // reported; the view must be an AppCompatImageView, or the cast throws
            // ClassCastException.
            id = R.id.issue_cover;
            AppCompatImageView issueCover = (AppCompatImageView) rootView.findViewById(id);
            if (issueCover == null) {
                break missingId;
            }

            id = R.id.issue_title;
            TextView issueTitle = (TextView) rootView.findViewById(id);
            if (issueTitle == null) {
                break missingId;
            }

            // Reached only when both views exist; the root must be a ConstraintLayout.
            return new ItemBuyIssueBinding((ConstraintLayout) rootView, issueCover, issueTitle);
        }
        // Uses the resource name in the message so the missing view is identified by name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
