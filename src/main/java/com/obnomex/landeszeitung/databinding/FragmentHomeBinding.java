package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.landeszeitung.R;

/**
 * The holder is immutable, and its fields refer to views inside the tree returned by getRoot.
 */
public final class FragmentHomeBinding {
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final LinearLayout buttonsContainer;

    @NonNull
    public final TextView copyrightText;

    @NonNull
    public final RecyclerView issuesRecyclerView;

    @NonNull
    public final AppCompatButton loginButton;

    @NonNull
    public final LinearLayout magazineContainer;

    @NonNull
    public final RecyclerView magazineRecyclerView;

    @NonNull
    public final LinearLayout prospectsContainer;

    @NonNull
    public final RecyclerView prospectsRecyclerView;

    /**
     * contentContainer is accepted here but not stored in a field; every argument is non-null
     * because inflate calls this only after all lookups succeed.
     */
    private FragmentHomeBinding(@NonNull NestedScrollView rootView,
            @NonNull LinearLayout buttonsContainer, @NonNull LinearLayout contentContainer,
            @NonNull TextView copyrightText, @NonNull RecyclerView issuesRecyclerView,
            @NonNull AppCompatButton loginButton, @NonNull LinearLayout magazineContainer,
            @NonNull RecyclerView magazineRecyclerView, @NonNull LinearLayout prospectsContainer,
            @NonNull RecyclerView prospectsRecyclerView) {
        this.rootView = rootView;
        this.buttonsContainer = buttonsContainer;
        this.copyrightText = copyrightText;
        this.issuesRecyclerView = issuesRecyclerView;
        this.loginButton = loginButton;
        this.magazineContainer = magazineContainer;
        this.magazineRecyclerView = magazineRecyclerView;
        this.prospectsContainer = prospectsContainer;
        this.prospectsRecyclerView = prospectsRecyclerView;
    }

    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * A true attachToParent needs a non-null parent, because addView is called on it; false allows
     * a null parent.
     */
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false in this call, so the result is the layout root and not the
        // parent.
        View rootView = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        // Tracks the id being looked up, so that after a break the message can name the missing
        // view.
        int id;
        // Leaving this block early means the view with the current id is missing.
        missingId: {
            // Lookups run in this fixed order and stop at the first null. For example, if
            // buttons_container and login_button are both missing, the message names
            // buttons_container.
            id = R.id.buttons_container;
            LinearLayout buttonsContainer = (LinearLayout) rootView.findViewById(id);
            if (buttonsContainer == null) {
                break missingId;
            }

            // Looked up only so that a layout without this id fails to inflate.
            id = R.id.content_container;
            LinearLayout contentContainer = (LinearLayout) rootView.findViewById(id);
            if (contentContainer == null) {
                break missingId;
            }

            id = R.id.copyright_text;
            TextView copyrightText = (TextView) rootView.findViewById(id);
            if (copyrightText == null) {
                break missingId;
            }

            id = R.id.issues_recycler_view;
            RecyclerView issuesRecyclerView = (RecyclerView) rootView.findViewById(id);
            if (issuesRecyclerView == null) {
                break missingId;
            }

            // The cast requires the view to be an AppCompatButton; a view of another type with
            // this id throws ClassCastException instead.
            id = R.id.login_button;
            AppCompatButton loginButton = (AppCompatButton) rootView.findViewById(id);
            if (loginButton == null) {
                break missingId;
            }

            id = R.id.magazine_container;
            LinearLayout magazineContainer = (LinearLayout) rootView.findViewById(id);
            if (magazineContainer == null) {
                break missingId;
            }

            id = R.id.magazine_recycler_view;
            RecyclerView magazineRecyclerView = (RecyclerView) rootView.findViewById(id);
            if (magazineRecyclerView == null) {
                break missingId;
            }

            id = R.id.prospects_container;
            LinearLayout prospectsContainer = (LinearLayout) rootView.findViewById(id);
            if (prospectsContainer == null) {
                break missingId;
            }

            id = R.id.prospects_recycler_view;
            RecyclerView prospectsRecyclerView = (RecyclerView) rootView.findViewById(id);
            if (prospectsRecyclerView == null) {
                break missingId;
            }

            // Reached only after all nine lookups succeed; the layout root must be a
            // NestedScrollView for this cast to work.
            return new FragmentHomeBinding((NestedScrollView) rootView, buttonsContainer,
                    contentContainer, copyrightText, issuesRecyclerView, loginButton,
                    magazineContainer, magazineRecyclerView, prospectsContainer,
                    prospectsRecyclerView);
        }
        // The message is built from the resource name, so it points to the id by name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
