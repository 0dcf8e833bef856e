/*
 * Builds the holder for one archive list item from R.layout.item_archive, which has a
 * ConstraintLayout root. inflate looks up the delete mark, the buy and download badges, the cover,
 * the date and size texts, and the download container with its progress bar and text. It stops at
 * the first absent id with a NullPointerException that names it. When all are found, they become
 * public final fields, so a caller can update one item without repeated findViewById calls.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnomex.landeszeitung.R;

/**
 * Each instance is immutable and covers one inflated item view.
 */
public final class ItemArchiveBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * All nine views are required, so the item layout must contain every id looked up below.
     */
    @NonNull
    public final ImageView deleteMark;

    @NonNull
    public final ImageView issueBuyBadge;

    /**
     * The cover and date text are typed as AppCompat views, so the layout must use those classes
     * or a subclass, or else the casts in inflate fail.
     */
    @NonNull
    public final AppCompatImageView issueCover;

    @NonNull
    public final AppCompatTextView issueDateText;

    @NonNull
    public final ImageView issueDownloadBadge;

    @NonNull
    public final ConstraintLayout issueDownloadContainer;

    @NonNull
    public final ProgressBar issueDownloadProgressBar;

    @NonNull
    public final TextView issueDownloadProgressText;

    @NonNull
    public final TextView issueSizeText;

    /**
     * Every argument is non-null because inflate calls this only after all lookups succeed, and
     * each one is stored.
     */
    private ItemArchiveBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView deleteMark,
            @NonNull ImageView issueBuyBadge, @NonNull AppCompatImageView issueCover,
            @NonNull AppCompatTextView issueDateText, @NonNull ImageView issueDownloadBadge,
            @NonNull ConstraintLayout issueDownloadContainer,
            @NonNull ProgressBar issueDownloadProgressBar, @NonNull TextView issueDownloadProgressText,
            @NonNull TextView issueSizeText) {
        this.rootView = rootView;
        this.deleteMark = deleteMark;
        this.issueBuyBadge = issueBuyBadge;
        this.issueCover = issueCover;
        this.issueDateText = issueDateText;
        this.issueDownloadBadge = issueDownloadBadge;
        this.issueDownloadContainer = issueDownloadContainer;
        this.issueDownloadProgressBar = issueDownloadProgressBar;
        this.issueDownloadProgressText = issueDownloadProgressText;
        this.issueSizeText = issueSizeText;
    }

    /**
     * Returns the ConstraintLayout item root that inflate created.
     */
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * A non-null parent is needed only when attachToParent is true, because addView is then called
     * on it.
     */
    @NonNull
    public static ItemArchiveBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the item root is returned directly; a parent, if given, still
        // supplies its layout parameters.
        View rootView = inflater.inflate(R.layout.item_archive, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        // Keeps the id of the lookup in progress for the error message.
        int id;
        // Leaving this block early means the view with the current id is missing.
        missingId: {
            // The checks run in this order and stop at the first miss. For example, if delete_mark
            // and issue_size_text are both missing, only delete_mark is reported.
            id = R.id.delete_mark;
            ImageView deleteMark = (ImageView) rootView.findViewById(id);
            if (deleteMark == null) {
                break missingId;
            }

            id = R.id.issue_buy_badge;
            ImageView issueBuyBadge = (ImageView) rootView.findViewById(id);
            if (issueBuyBadge == null) {
                break missingId;
            }

            id = R.id.issue_cover;
            AppCompatImageView issueCover = (AppCompatImageView) rootView.findViewById(id);
            if (issueCover == null) {
                break missingId;
            }

            id = R.id.issue_date_text;
            AppCompatTextView issueDateText = (AppCompatTextView) rootView.findViewById(id);
            if (issueDateText == null) {
                break missingId;
            }

            id = R.id.issue_download_badge;
            ImageView issueDownloadBadge = (ImageView) rootView.findViewById(id);
            if (issueDownloadBadge == null) {
                break missingId;
            }

            id = R.id.issue_download_container;
            // The download container is itself a ConstraintLayout, and the cast fails at runtime
            // if the layout uses another type for this id.
            ConstraintLayout issueDownloadContainer = (ConstraintLayout) rootView.findViewById(id);
            if (issueDownloadContainer == null) {
                break missingId;
            }

            id = R.id.issue_download_progress_bar;
            ProgressBar issueDownloadProgressBar = (ProgressBar) rootView.findViewById(id);
            if (issueDownloadProgressBar == null) {
                break missingId;
            }

            id = R.id.issue_download_progress_text;
            TextView issueDownloadProgressText = (TextView) rootView.findViewById(id);
            if (issueDownloadProgressText == null) {
                break missingId;
            }

            id = R.id.issue_size_text;
            TextView issueSizeText = (TextView) rootView.findViewById(id);
            if (issueSizeText == null) {
                break missingId;
            }

            // Reached only when all nine views were found; the root must be a ConstraintLayout.
            return new ItemArchiveBinding((ConstraintLayout) rootView, deleteMark, issueBuyBadge,
                    issueCover, issueDateText, issueDownloadBadge, issueDownloadContainer,
                    issueDownloadProgressBar, issueDownloadProgressText, issueSizeText);
        }
        // The numeric id is turned into its resource name so the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
