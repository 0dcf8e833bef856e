/*
 * Application class for a PDF test build that feeds the P4P framework with fixed configuration and
 * permissive document access. createConfig reads the constants, sets static client flags and
 * registers the PDF media, bookmark and activity classes. transformState flattens all groups into
 * one document list with the first document after sorting as current. syncPurchases defers to the
 * base class, may start one trial-subscription probe, and always installs this object as the
 * access filter. Initialization end, app-id changes and probe results feed back into the base App
 * through onStateLoaded and onProbeAbo.
 */
package com.obnomex.pdftest;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdOldIdVerifiedTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.ProbeAboTask;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements DocAccessFilter {

    private static final String productIds[] = {"free-P4PDemoAndroid"};

    public PdfTestApp() {
        super();
    }

    @Override
    public AppState transformState(AppState state) {
        final Vector<PdfDocument> tempDocs;
        // With no groups the current document is left unchanged and only an empty list is stored.
        if (state.getPdfPlaces().getGroups().size() > 0) {
            tempDocs = new Vector<PdfDocument>();
            for (PdfGroup g : state.getPdfPlaces().getGroups()) {
                tempDocs.addAll(g.getDocuments());
            }
            // The first document after sorting with RELEASE_DATE_DESC becomes the current
            // document.
            Collections.sort(tempDocs, PdfDocument.RELEASE_DATE_DESC);
            if(tempDocs.size() > 0) {
                state.setDocument(tempDocs.get(0));
            } else {
                state.setDocument(null);
            }
        } else {
            tempDocs = new Vector<PdfDocument>();
        }
        state.setDocuments(tempDocs);
        // Bookmarks are reloaded after every state transformation so they match the new document
        // list.
        BookmarksManager.getInstance().reload();
        return state;
    }

    @Override
    public synchronized void onAppInitFinished() {
        // The current activity's progress dialog is hidden before the base class handles the
        // finished initialization.
        if (getActivity() != null) {
            getActivity().hideProgressDialog();
        }
        super.onAppInitFinished();

        // After App has handled status 3 (onAppIdChanged), it is turned into 1 and listeners are
        // told about the change again.
        if (getAppState().getStatusCode() == 3) {
            getAppState().setStatusCode(1);
            onStateLoaded();
        }
    }

    @Override
    public boolean isAccessible(PdfDocument pdfDoc) {
        // Every document is accessible, whatever the purchase state.
        return true;
    }

    @Override
    public String[] getAllowedProductIds(PdfDocument pdfDoc) {
        // Every document gets the same shared array, so callers must not modify it.
        return productIds;
    }

    @Override
    public synchronized boolean syncPurchases(List<Platform.PaymentsResult> paymentResults, AppState appState, AboModel aboModel, ArchiveModel archiveModel, boolean forceReload, boolean fromRestore) {
        final boolean success = super.syncPurchases(paymentResults, appState, aboModel, archiveModel, forceReload, fromRestore);
        // Probing happens only when no payment results arrived. The first group that has a latest
        // document and a PROBE_ABO product with more than 0 probe days starts one ProbeAboTask,
        // and the method returns right away, so each call starts at most one probe.
        if (paymentResults.isEmpty()) {
            for (PdfGroup group : getAppState().getPdfPlaces().getGroups()) {
                if (group.getLatestDocument() != null) {
                    for (AboProduct product : group.getProducts()) {
                        if (product.getType() == AboProduct.TYPE.PROBE_ABO
                                && group.getProperties().getProbeAboDays() > 0) {

                            new ProbeAboTask(group, null, new ProbeAboTask.ProbeAboResultListener() {
                                @Override
                                public void onProbeResult(Platform.PlatformResult<Platform.ProbeAboResult> event) {
                                    // Reads the group's latest document when the result arrives,
                                    // not when the task started.
                                    PdfTestApp.this.onProbeAbo(group.getLatestDocument(), event.data, false);
                                }
                            }).execute(new String[]{product.getProductId()});
                            // The filter is set on this early-return path as well as at the end,
                            // so every return installs it.
                            aboModel.setDocAccessFilter(this);
                            return success;
                        }
                    }
                }
            }
        }
        aboModel.setDocAccessFilter(this);
        return success;
    }

    @Override
    public synchronized void onAppIdChanged(String newUxNummer) {
        // The new id is not used here; the task works from the current app state.
        new AppIdOldIdVerifiedTask(getAppState()).execute(new Void[]{null});
    }

    @Override
    protected ClientConfig createConfig() {

        // Must run first, because every value below is read from Consts.instance.
        Consts.init();
        ClientConfig config = new ClientConfig(Consts.instance.appId, Consts.instance.apiVersion, Consts.instance.appName, Consts.instance.publicationId, Consts.instance.publisherId, Consts.instance.shopId, Consts.instance.serverUrl, Consts.instance.pollingDelay, Consts.instance.serverUrl, Consts.instance.backupServerUrl, Consts.instance.storeType, Consts.instance.trackingId, null, null);
        config.setUserAgentOverride(Consts.instance.userAgentOverride);
        config.pollingDelay = Consts.instance.pollingDelay;
        ClientConfig.testMode = true;
        ClientConfig.offlineMode = true;
        // These static flags switch the whole client into test and offline operation for the
        // process.
        ClientConfig.defaultMode = 10;

        // setup pdf module
        PdfMediaManager.initialize(new File(getExternalFilesDir(null), ".zips"));
        BookmarksManager.initialize(getApplicationContext());

        // setup customized pdf activities
        PdfReader.Initializer init = new PdfReader.Initializer(this, PdfReaderActivity.class);
        init.setIndexActivityClass(PdfIndexActivity.class);
        init.setArticleViewActivityClass(PdfArticleViewActivity.class);
        init.setHtml5ActivityClass(PdfHTML5Activity.class);
        // The custom activities take effect only after init().
        init.init();

        return config;
    }

    @Override
    public AboProduct.AboDescriptionTexts getAboTexts() {
        // The arguments go in a fixed order: single purchase, trial day and days, then
        // subscription x days, month, x months and year.
        return new AboProduct.AboDescriptionTexts(
                getText(R.string.product_singlepurchase),

                getText(R.string.product_probeabo_day),
                getText(R.string.product_probeabo_days),

                getText(R.string.product_abo_xdays),
                getText(R.string.product_abo_month),
                getText(R.string.product_abo_xmonths),
                getText(R.string.product_abo_year));
    }

    @Override
    protected String getMainProcessName() {
        // A fixed process name, independent of this package's name.
        return "com.obnomex.p4plib";
    }

}
