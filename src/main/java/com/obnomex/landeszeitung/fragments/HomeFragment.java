package com.obnomex.landeszeitung.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.adapters.HomeMainIssuesAdapter;
import com.obnomex.landeszeitung.adapters.SupplementsAdapter;
import com.obnomex.landeszeitung.databinding.FragmentHomeBinding;
import com.obnomex.landeszeitung.model.DocSet;
import com.obnomex.landeszeitung.util.IssueComparators;
import com.obnomex.p4p.model.PdfDocument;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends LuneburgerFragment implements View.OnClickListener, EvReceiver {

    private FragmentHomeBinding binding;

    /**
     * The adapters live as long as the fragment, so a recreated view shows their previous contents
     * until refreshContent sets new data.
     */
    private final HomeMainIssuesAdapter mainIssuesAdapter = new HomeMainIssuesAdapter(this);
    private final SupplementsAdapter supplementsAdapter = new SupplementsAdapter(this);
    private final SupplementsAdapter secondSupplementsAdapter = new SupplementsAdapter(this);

    public HomeFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentHomeBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The button text is chosen only here; a later ev_lz_login event changes the container's
        // visibility through updateLoginButton but not this text.
        binding.loginButton.setText(getString(LuneburgerApp.getInstance2().hasActiveExternalAbo() ? R.string.homeFragmentLogoutButton : R.string.homeFragmentLoginButton));
        binding.loginButton.setOnClickListener(this);

        binding.issuesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        binding.issuesRecyclerView.setAdapter(mainIssuesAdapter);

        binding.magazineRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        binding.magazineRecyclerView.setAdapter(supplementsAdapter);

        binding.prospectsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        binding.prospectsRecyclerView.setAdapter(secondSupplementsAdapter);

        binding.copyrightText.setText(getString(R.string.copyright_text, new SimpleDateFormat("yyyy", Locale.GERMANY).format(new Date())));

        refreshContent();
    }

    private void refreshContent() {
        final List<PdfDocument> mgzDocuments = LuneburgerApp.getInstance2().getMgzDocuments();
        // An empty list hides the shelf without clearing the adapter, so the adapter keeps its
        // older documents while hidden.
        binding.magazineContainer.setVisibility(mgzDocuments.isEmpty() ? View.GONE : View.VISIBLE);
        // The sort reorders the list object returned by getMgzDocuments in place, newest release
        // first.
        Collections.sort(mgzDocuments, PdfDocument.RELEASE_DATE_DESC);
        if (!mgzDocuments.isEmpty()) {
            supplementsAdapter.setDocuments(mgzDocuments);
        }

        final List<PdfDocument> prpDocuments = LuneburgerApp.getInstance2().getPrpDocuments();
        binding.prospectsContainer.setVisibility(prpDocuments.isEmpty() ? View.GONE : View.VISIBLE);
        Collections.sort(prpDocuments, PdfDocument.RELEASE_DATE_DESC);
        if (!prpDocuments.isEmpty()) {
            secondSupplementsAdapter.setDocuments(prpDocuments);
        }

        final int maxIssueCount = 7;

        // At most seven sets are taken before sorting. With ten sets, the first seven in the
        // list's current order are kept; with three, all three are kept. Because subList is a
        // view, sorting it reorders those entries in the list that getMainIssues returns.
        final List<DocSet> documents = getMainIssues().subList(0, Math.min(maxIssueCount, getMainIssues().size()));
        Collections.sort(documents, IssueComparators.MAIN_ISSUES_ORDER);

        mainIssuesAdapter.setIssues(documents);
    }

    /**
     * The main issues: the app's LAND issue sets, newest first (the list is the app's own, not a
     * copy).
     */
    private List<DocSet> getMainIssues() {
        return getDocSets();
    }

    @Override
    public void onClick(@NonNull final View view) {
        // For a logged-in user this logs out by clearing the external subscription and posting
        // ev_lz_login; this fragment receives that event too and shows the buttons container
        // again.
        if (view == binding.loginButton) {
            if (LuneburgerApp.getInstance2().hasActiveExternalAbo()) {
                LuneburgerApp.getInstance2().getExternalAbo().clearAndRefresh();
                EV.post("ev_lz_login", null);
            } else {
                getMainActivity().showLoginDialog();
            }
        }
    }

    private void updateLoginButton() {
        // The whole buttons container is hidden while an external subscription is active, not only
        // the login button.
        binding.buttonsContainer.setVisibility(LuneburgerApp.getInstance2().hasActiveExternalAbo() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration happens on every start. Before acting, onEvent checks
        // isReadyForInteraction().
        EV.register("ev_lz_login", this);
        EV.register("evMainDocsUpdated", this);
        EV.register("evAppInitDone", this);

        updateLoginButton();
    }

    @Override
    public boolean onEvent(String evName, Object evData) {
        // Returning false leaves the event unhandled, so nothing touches the binding when the
        // fragment is not ready.
        if (!isReadyForInteraction()) {
            return false;
        }

        if (evName.equals("evMainDocsUpdated") || evName.equals("evAppInitDone")) {
            refreshContent();
            return true;
		} else if (evName.equals("ev_lz_login")) {
			updateLoginButton();
			return true;
        }
        return false;
    }
}
