/*
 * Offers the ways to buy or open one issue, chosen by the "kIssueId" argument that onCreate reads.
 * onViewCreated attaches two adapters: a horizontal strip holding the issue and its regional
 * versions, and a list of buy options. onStart, once app state exists, fills both adapters by
 * looking the issue up in LuneburgerApp. The option list holds a single-issue product,
 * subscription products (only for the newest issue of its group), a login entry, a preview entry
 * and, outside the needsPurchase() layout, a data privacy entry. PayLib reports purchases through
 * onPurchaseResult. A success applies the purchase, posts events, marks the issue as pending and
 * leaves the screen.
 */
package com.obnomex.landeszeitung.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.adapters.BuyIssuesAdapter;
import com.obnomex.landeszeitung.adapters.BuyOptionsAdapter;
import com.obnomex.landeszeitung.databinding.FragmentBuyBinding;
import com.obnomex.landeszeitung.util.LZTextUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.List;

public class BuyFragment extends LuneburgerFragment implements View.OnClickListener, PayLib.PayLibPurchaseListener {

    private FragmentBuyBinding binding;
    /**
     * Both adapters belong to the fragment rather than the view, so they keep their data when the
     * view is recreated; onViewCreated only reattaches them to the new RecyclerViews.
     */
    private final BuyIssuesAdapter issuesAdapter = new BuyIssuesAdapter();
    private final BuyOptionsAdapter optionsAdapter = new BuyOptionsAdapter(this);

    /**
     * Stays -1 only when the fragment has no arguments; onStart then looks up that id, and if the
     * lookup returns null nothing is filled.
     */
    private int issueId = -1;

    public BuyFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt without a default returns 0, not -1, when the bundle exists but lacks the
            // key.
            issueId = getArguments().getInt("kIssueId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentBuyBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        binding.purchaseItemsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        binding.purchaseItemsRecyclerView.setAdapter(issuesAdapter);

        final LinearLayoutManager layoutManager;

        // GridLayoutManager is a subclass of LinearLayoutManager, so one variable can hold either
        // the two-column grid (needsPurchase) or the vertical list.
        if (needsPurchase()) {
            layoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        }

        binding.purchaseOptionsRecyclerView.setLayoutManager(layoutManager);
        binding.purchaseOptionsRecyclerView.setAdapter(optionsAdapter);

        binding.backButton.setOnClickListener(this);
        // The back label and the tablet data protection button show only in the needsPurchase()
        // layout; in the other layout, data privacy is offered as the last option row instead.
        binding.backButtonText.setVisibility(needsPurchase() ? View.VISIBLE : View.GONE);

        binding.dataProtectionButtonTablet.setVisibility(needsPurchase() ? View.VISIBLE : View.GONE);
        binding.dataProtectionButtonTablet.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without app state the method leaves early, and both adapters keep whatever they showed
        // before.
        if (App.getInstance().getAppState() == null) {
            return;
        }

        final PdfDocument mainDoc = LuneburgerApp.getInstance2().getDocumentById(issueId);

        if (mainDoc == null) {
            return;
        }

        // The issue itself always comes first in the strip, followed by whatever regional versions
        // findLandVersisions returns for it.
        final List<PdfDocument> docs = new ArrayList<>();
        docs.add(mainDoc);

        final LuneburgerApp app = LuneburgerApp.getInstance2();
        final List<PdfDocument> landDocs = app.findLandVersisions(mainDoc);
        docs.addAll(landDocs);

        issuesAdapter.setDocuments(docs);

        binding.issueDateText.setText(LZTextUtils.formatReleaseDate(mainDoc.getReleaseDate()));

		final List<BuyOptionsAdapter.BuyOption> options = new ArrayList<>();

        //Einzelkauf Dokument
		final AboProduct singleProduct = mainDoc.findSinglePurchaseProduct();
        if (singleProduct != null) {
            final String product = LZTextUtils.getProductLabel(getContext(), singleProduct);
            options.add(new BuyOptionsAdapter.BuyOption(singleProduct, product, mainDoc));
        }

        // Subscriptions are offered only when this issue's release date equals that of the latest
        // document in its group; an older issue gets just the single purchase, login, preview and
        // possibly privacy entries.
        if (mainDoc.getReleaseDate().equals(mainDoc.getGroup().getLatestDocument().getReleaseDate())) {
            final PdfGroup rootGroup = mainDoc.getGroup().getRootGroup();

            final List<AboProduct> allProdList = new ArrayList<>();
            final List<AboProduct> availableProdList = new ArrayList<>();

            for (final AboProduct product : rootGroup.getProducts()) {
                // && binds tighter than ||, so a product qualifies when its period is above 1, or
                // when its period is 0 and its id is a probe subscription id; a period of 1 is
                // always excluded.
                if (product.getSubscriptionPeriod() > 1 || product.getSubscriptionPeriod() == 0 && AboProduct.isProbeAboId(product.getProductId())) {
                    allProdList.add(product);
                    if (product.isAvailable()) {
                        availableProdList.add(product);
                    }
                }
            }

            final List<AboProduct> activeProdList = new ArrayList<>(availableProdList);

            final List<AboProduct> filteredProdList = new ArrayList<>();
            for (final AboProduct prod : activeProdList) {
                // only the product types with ordinals 3 to 8 are offered here
                switch (prod.getType().ordinal()) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        filteredProdList.add(prod);
                    break;
                }
            }

            for (final AboProduct product : filteredProdList) {
                final String productName = LZTextUtils.getProductLabel(getContext(), product);
                options.add(new BuyOptionsAdapter.BuyOption(product, productName, mainDoc));
            }
        }

        // The login entry is skipped while an external subscription is active.
        if (!LuneburgerApp.getInstance2().hasActiveExternalAbo()) {
            options.add(new BuyOptionsAdapter.BuyOption(BuyOptionsAdapter.BuyOption.Opt.LOGIN_BUTTON, getString(R.string.buyFragmentLogin)));
        }

        options.add(new BuyOptionsAdapter.BuyOption(BuyOptionsAdapter.BuyOption.Opt.PREVIEW_BUTTON, getString(R.string.preview), mainDoc));

        if (!needsPurchase()) {
            options.add(new BuyOptionsAdapter.BuyOption(BuyOptionsAdapter.BuyOption.Opt.DATA_PRIVACY_BUTTON, getString(R.string.abo_datenschutz_button)));
        }

        // The final order is single purchase, filtered subscriptions, login, preview, data
        // privacy, each present only if its condition held.
        optionsAdapter.setOptions(options);
    }

    @Override
    public void onPurchaseResult(String productId, SkuItem item, boolean success, Object token) {
        // A failed purchase changes nothing here.
        if (success) {
            // The token must be the PurchaseTag given when the purchase was started; any other
            // type throws ClassCastException on this cast.
            final PurchaseTag purchaseTag = (PurchaseTag) token;

            App.getInstance().applyPurchase(purchaseTag, item.getLocalizedPrice(), true);

            EV.post("evPayLibPurchaseSuccess", null);
            App.getInstance().notifyDocAccessUpdated();

            // The issue is looked up again by issueId and stored as pending before the back press
            // leaves this screen.
            LuneburgerApp.getInstance2().setPendingDocument(LuneburgerApp.getInstance2().getDocumentById(issueId));

            if (getActivity() != null)
                getActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the binding releases the view tree; onClick and onStart use binding and rely on
        // being called only while a view exists.
        binding = null;
    }

    @Override
    public void onClick(@NonNull final View view) {
        // Views are matched by identity against the bound buttons; any other view does nothing.
        if (view == binding.backButton && getActivity() != null) {
            getActivity().onBackPressed();
		}
		else if (view == binding.dataProtectionButtonTablet) {
			getMainActivity().showInfoFragment(InfoFragment.INFO_TYPE_DATASAFETY);
		}
	}
}
