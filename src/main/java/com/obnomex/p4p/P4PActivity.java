/*
 * Base activity for the app's screens: it tracks which activity is in front, builds PDF reader
 * openers for issues, and shows hello and in-app message dialogs plus simple alert dialogs.
 * onResume pushes the activity onto a shared static stack and reports it to App, while onStop and
 * onDestroy pop or remove it so App points at the stack top or at null. Issue opening runs from
 * openDocument or openPdf through createOpener, which picks a source file from the issue's
 * directory, into finaliseOpener, which copies group and issue settings into the reader intent.
 * The message methods read the hello message or the in-app message service, fill a Bundle for an
 * InAppMessageDialogFragment and either show it as a floating dialog or put it into a container
 * view. exitApp and showMessageDialog set a flag that makes onDestroy end the whole process.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfReader;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.uilib.P4PPopupRatingManager;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.gui.ProgressDialogProvider;
import com.obnomex.util.gui.UITask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Implements ProgressDialogProvider through loadingDialog, which exists only after onCreate has
 * run.
 */
public class P4PActivity extends P4PActivityBase implements ProgressDialogProvider
{
    //region ------------------------------ Static members ------------------------------
    private static final Stack<P4PActivity> activityStack = new Stack<>();

    /**
     * Whether the next state loaded from cache tells the user so (App.onAppInitFinished clears it
     * after showing and sets it again on a fresh load).
     */
    static boolean showCacheMessage = true;
    //endregion

    //region ------------------------------ Instance members ------------------------------
    
    protected com.obnomex.p4p.P4PStorageManager.ActivityStorageMonitor storageMonitor;

    /**
     * Set in onCreate; hideKeyboard dereferences it, so it must not be called before onCreate.
     */
    private InputMethodManager inputMethodManager;

    protected static boolean sStartupEnabled = true;

    /**
     * True between onResume and onPause; read through isActivityResumed.
     */
    private boolean resumed = false;
    /**
     * Holds the dialog from showTimedDialog so onDestroy can dismiss it if it is still showing;
     * the timer clears it after dismissing.
     */
    protected AlertDialog dialog = null;
    /**
     * Set only when layoutShowNewInappMessages shows its fragment as a floating dialog, so the
     * next call can dismiss it first.
     */
    protected InAppMessageDialogFragment inAppMessageFragment = null;

    /**
     * Set by exitApp and showMessageDialog; when true, onDestroy calls System.exit(0) after its
     * cleanup.
     */
    private boolean exitOnDestroy = false;

    /**
     * Indeterminate and not cancelable by touching outside; created in onCreate and reused by
     * showProgressDialog and hideProgressDialog.
     */
    private ProgressDialog loadingDialog;
    //endregion // ------------------------------ Instance members end ------------------------------

    //region ------------------------------ Instance methods ------------------------------
    protected void openDocument(PdfDocument doc){
        // Any document that is not a PDF raises IllegalStateException, so callers must pass only
        // PDFs or be ready to catch it.
        if(!doc.isPdf()) {
            PdfGroup group = doc.getGroup();
            App app=App.getInstance();
            File downloadDir=app.getDownloadDir(doc).getDir();
            throw new IllegalStateException("HtmlReader not initialized!");
        }
        // Opens at page 0 without preview; the boolean result of openPdf is not passed on, so a
        // missing file gives no signal to the caller.
        openPdf(doc, 0, false);

    }

    /**
     * Returns null when no usable file is found or when a preview is asked for a group with no
     * preview pages; otherwise the opener has already been through finaliseOpener.
     */
    public PdfReader.Opener createOpener(PdfDocument doc, int pageIdx, boolean preView){
        PdfGroup group = doc.getGroup();

        {
            // The AV HTML template update starts for the root group on every call, before any
            // check, even when null is returned afterward.
            PdfGroup rootGroup = group.getRootGroup();
            AvHtmlTemplateUpdateTask avHtmlTemplateUpdateTask = new AvHtmlTemplateUpdateTask(rootGroup);
            avHtmlTemplateUpdateTask.start();
        }

        // A preview limit of zero means no preview at all, so no opener is built.
        if(preView && group.getProperties().getPagesReview()==0)
            return null;

        PdfReader.Opener opener;
        App app=App.getInstance();
        // Previews read from the document directory and full reads from the download directory.
        ZipDir dir;
        if (preView)
            dir = app.getDocumentDir(doc);
        else
            dir = app.getDownloadDir(doc);
        boolean isSecure = App.getInstance().isSecureDownload();


        // 1. Check for per-page pdf
        if(!preView && doc.isPageByPage() && group.getProperties().isPageByPageDownload() && ClientConfig.offlineMode) {
            // The page-by-page path is tried first only for a full read of a page-by-page issue,
            // when the group allows page-by-page download and offline mode is on; here only the
            // presence of PagesMap.json matters, and a whole-issue PDF in the same directory is
            // ignored.
            boolean pagesMap = false;
            for(File f : dir.getFiles()) {
                if(f.getName().equals("PagesMap.json")) {
                    pagesMap = true;
                    break;
                }
            }
            if(pagesMap){
                opener = PdfReader.createOpener(P4PActivity.this, dir.getDir());
                opener.getIntent().putExtra("ppdUrlTemplate", doc.getZipPathTemplate());
                // The Akamai template is added only for Akamai-hosted issues, next to the plain
                // path template.
                if (doc.isAkamai()) {
                    opener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getZipUrl());
                }
                opener.getIntent().putExtra("ppdSecureDownload", isSecure);

                return finaliseOpener(opener, doc, group, pageIdx, preView);
            }
        }

        // 2. Take the issue PDF or the page-by-page assets, whichever file is listed first
        String pdfName = Integer.toString(doc.getDocumentId()) + ".pdf";
        // Looks for "<documentId>.pdf", e.g. id 1234 gives 1234.pdf, or PagesMap.json; the loop
        // returns on the first file matching either name, so when both exist the order of
        // dir.getFiles decides which source is used.
        for(File ff : dir.getFiles()) {
            if(ff.getName().equals(pdfName)) {
                opener = PdfReader.createOpener(P4PActivity.this, ff);
                return finaliseOpener(opener, doc, group, pageIdx, preView);
            }
            if(ff.getName().equals("PagesMap.json")) {
                // Same extras as the page-by-page branch above, here reached without the
                // offline-mode and group checks.
                opener = PdfReader.createOpener(P4PActivity.this, dir.getDir());
                opener.getIntent().putExtra("ppdUrlTemplate", doc.getZipPathTemplate());

                if (doc.isAkamai()) {
                    opener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getZipUrl());
                }
                opener.getIntent().putExtra("ppdSecureDownload", isSecure);

                return finaliseOpener(opener, doc, group, pageIdx, preView);
            }
        }

        // No source file found
        return null;
    }


    /**
     * Copies zoom, media, email and bookmark settings from the group and issue into the opener,
     * then adds the title and identifying extras; a null opener is returned untouched.
     */
    private PdfReader.Opener finaliseOpener(PdfReader.Opener opener, PdfDocument doc, PdfGroup group,
                                            int pageIdx, boolean preView) {
        if (opener != null) {
            opener.setPortrait50Zoom(group.getProperties().isPortrait50Zoom());
            opener.setLandscape50Zoom(group.getProperties().isLandscape50Zoom());
            opener.setHasMedia(doc.isMediaAvailable());
            opener.setSendPageByEmail(group.getProperties().isSendPageViaEmail());

            // The bookmark prefix is built from the group id, the issue id and the release time in
            // milliseconds.
            opener.setBookmarksPrefix(
                    BookmarksManager.buildDocPrefix(doc.getGroupId(), doc.getDocumentId(),
                            doc.getReleaseDate().getTime()));

            // A page index of -1 leaves the start page to the reader, 0 or more sets the logical
            // start page, and values below -1 are ignored.
            if (pageIdx == -1) {
                if (ClientConfig.featureEnabled) {
                }
            } else if (pageIdx >= 0) {
                opener.setStartLogicalPageIdx(pageIdx);
            }

            // createOpener already returned null for a zero preview limit, so the else branch is
            // reached only for a negative limit.
            if (preView) {
                int maxPreviewPages = group.getProperties().getPagesReview();
                if (maxPreviewPages > 0) {
                    opener.setPreviewMaxPages(maxPreviewPages);
                } else {
                    opener.setPreviewNoPages();
                }
            }

            // Title is the group name, a space and the release date formatted with
            // ClientConfig.dotDateFormat.
            opener.setTitle(group.getName() + " " + ClientConfig.dotDateFormat.format(doc.getReleaseDate()));

            // These extras let the reader identify the issue by group id, release time in
            // milliseconds and issue id.
            opener.getIntent().putExtra("PDF_GROUP_ID", doc.getGroupId());
            opener.getIntent().putExtra("PDF_RELEASE_DATE", doc.getReleaseDate().getTime());
            opener.getIntent().putExtra("PDF_ISSUE_ID", doc.getDocumentId());

            // The custom template path is passed only when the group has an AV template zip URL;
            // the directory is looked up by the group's effective id.
            if (group.getAvTemplateZipUrl() != null) {
                File indexedTemplateDir = PdfReader.getCompanyTemplateDir(group.getEffectiveId());
                opener.getIntent().putExtra("pdfAVCustomTemplatePath", indexedTemplateDir.getAbsolutePath());
            }
        }
        return opener;
    }
    
    /**
     * Shows the view with the given id, searched in parent or in the activity when parent is null,
     * when there is something to show, and otherwise sets visibilityOnHide. Something to show
     * means a normal or update hello message exists, or else an EOL message exists and the user
     * holds a subscription item whose product is known. Example: with no hello message at all the
     * view gets visibilityOnHide; a missing view is skipped.
     */
    public void setViewVisibility(@Nullable View parent, int viewToHideOrShowResId, int visibilityOnHide) {
        int[] viewsToHideOrShowResIds = new int[] {
                viewToHideOrShowResId };
        
        HelloMessage helloMessage = App.getInstance().getAppState().getMainJson().getHelloMessage();
        
        boolean shouldAlwaysShowView =
                helloMessage != null &&
                (helloMessage.getNormalMessage() != null || helloMessage.getUpdateMessage() != null);
        // The EOL case is checked only when no normal or update message already forces the view
        // visible.
        if (!shouldAlwaysShowView && helloMessage != null && helloMessage.getEolMessage() != null) {
            boolean found = false;
            // Any error while reading subscriptions is swallowed and keeps whatever found held at
            // that point, so a failure before a match counts as no subscription.
            try {
                List<AboModel.Item> abos = App.getInstance().getAboModel().getItems(Settings.getInstance().getCurrentDate());
                for (AboModel.Item item : abos) {
                    // Only AboItem and PrintAboItem entries count, and only when their product id
                    // resolves in the current PDF places.
                    if (item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) {
                        if (App.getInstance().getAppState().getPdfPlaces().getProductByKey(item.getProductId()) != null) {
                            found = true;
                        }
                    }
                }
            } catch (Throwable th) {}
            shouldAlwaysShowView = found;
        }
        
        for (int i = 0; i < viewsToHideOrShowResIds.length; i++) {
            View view = null;
            if (parent == null) {
                view = findViewById(viewsToHideOrShowResIds[i]);
            } else {
                view = parent.findViewById(viewsToHideOrShowResIds[i]);
            }
            if (view != null) {
                if (shouldAlwaysShowView) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(visibilityOnHide);
                }
            }
        }
    }
    
    /**
     * Shows every pending in-app message in one fragment; nothing happens when the dialog layout
     * is 0, the state is missing or invalid, or the pending list is null or empty.
     */
    public void layoutShowAllInappMessages(@Nullable View parentView) {
        if(ClientConfig.inAppDialogLayout == 0) return;
        AppState appState = App.getInstance().getAppState();
        if(appState ==null || !appState.isValid()) return;
        
        InappMsgService inappMsgService = InappMsgService.getInstance();
        List<InappMessage> pendingMessages = inappMsgService.getPendingMessages();
        if(pendingMessages != null && pendingMessages.size() > 0) {
            
            int inAppDialogLayouId = ClientConfig.inAppDialogLayout;
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            InAppMessageDialogFragment newFragment = createInAppMessageFragment();
            
            Bundle args = new Bundle();
            args.putInt("dialogLayoutResId", ClientConfig.inAppDialogLayout);
            // The cast needs the service to hand back an ArrayList of Parcelable messages, as the
            // bundle stores them as a parcelable list.
            args.putParcelableArrayList("pendingMessages", (ArrayList<? extends Parcelable>) pendingMessages);
            // Full-screen mode is set only when the configured layout is the full-screen in-app
            // layout.
            boolean isFullScreen = ClientConfig.inAppDialogLayout == R.layout.in_app_message_dialog_fullscreen;
            if(isFullScreen) {
                args.putBoolean("shouldDialogBeFullScreen", true);
            }
            newFragment.setArguments(args);
            newFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
            
            // A nonzero ClientConfig.retryCount is used as a container view id whose content the
            // fragment replaces; zero shows the fragment as a floating dialog.
            if(ClientConfig.retryCount != 0) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(ClientConfig.retryCount, newFragment);
                transaction.commit();
            } else {
                newFragment.show(fragmentManager,"");
            }
        }
    }
    
    /**
     * Shows only the hello messages that are flagged as due: the first-start text on the first
     * start, otherwise the normal message when flagged, plus the EOL and update messages when
     * flagged. After taking a message it calls the matching reset or dismiss method on the hello
     * message; nothing is shown when all three texts end up null.
     */
    public void layoutShowNewHelloMessages(@Nullable View parentView) {
        if(ClientConfig.inAppMessageLayout == 0) return;
        AppState appState = App.getInstance().getAppState();
        if(appState ==null || !appState.isValid()) return;

        HelloMessage helloMessage = appState.getMainJson().getHelloMessage();
        if(helloMessage != null){
            String messageContent = null;
            String messageEolContent = null;
            String messageUpdateContent = null;
            
            //First start message shown on app first start only
            if(App.getInstance().getTextAssets().getText("FIRST_START_MESSAGE") != null
            && App.getInstance().firstStart) {
                // The first-start text takes the place of the normal message and still resets the
                // normal flag.
                messageContent = App.getInstance().getTextAssets().getText("FIRST_START_MESSAGE");
                helloMessage.resetNormalShown();
            }
            //otherwise get normal message
            else if(helloMessage.isNormalShown()) {
                messageContent = helloMessage.getNormalMessage();
                helloMessage.resetNormalShown();
            }
            
            //get eol message
            if(helloMessage.isEolShown()) {
                // The EOL text is kept only for users with a matching subscription; otherwise it
                // is dropped and its flag is left untouched.
                messageEolContent = helloMessage.getEolMessage();
                if(messageEolContent != null){
                    boolean found = false;
                    try {
                        List<AboModel.Item> abos = App.getInstance().getAboModel().getItems(Settings.getInstance().getCurrentDate());
                        for (AboModel.Item item : abos) {
                            if (item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) {
                                if (App.getInstance().getAppState().getPdfPlaces().getProductByKey(item.getProductId()) != null) {
                                    found = true;
                                }
                            }
                        }
                    } catch (Throwable th) { }

                    if (found) {
                        helloMessage.resetEolShown();
                    } else {
                        messageEolContent = null;
                    }
                }
            }
            
            //get update message
            if(helloMessage.isUpdateShown()) {
                messageUpdateContent = helloMessage.getUpdateMessage();
                helloMessage.dismissUpdateMessage();
            }
            
            // A dialog is built only when at least one of the three texts is non-null; the null
            // ones still go into the bundle.
            if(messageUpdateContent != null || messageContent != null || messageEolContent != null) {
                int inAppMessageLayoutId = ClientConfig.inAppMessageLayout;
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                InAppMessageDialogFragment newFragment = createInAppMessageFragment();

                Bundle args = new Bundle();
                // This passes inAppMessageLayout, as
                // layoutShowAllHelloMessages does.
                args.putInt("dialogLayoutResId", ClientConfig.inAppMessageLayout);
                args.putString("updateMessageString",messageUpdateContent);
                args.putString("helloMessageString",messageContent);
                args.putString("eolMessageString",messageEolContent);
                boolean isFullScreen = isHelloFullScreen();
                if(isFullScreen) {
                    args.putBoolean("shouldDialogBeFullScreen", true);
                }
                newFragment.setArguments(args);
                newFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
                
                // A nonzero ClientConfig.errorCount serves as the container view id whose content
                // is replaced; zero shows a floating dialog.
                if(ClientConfig.errorCount != 0) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(ClientConfig.errorCount, newFragment);
                    transaction.commit();
                } else {
                    newFragment.show(fragmentManager,"");
                }
            }
        }
    }
    
    /**
     * Shows archived in-app messages without coupons; a fragment still shown by an earlier call is
     * dismissed first, even if the state then turns out invalid.
     */
    public void layoutShowNewInappMessages(@Nullable View parentView) {
        if(ClientConfig.inAppDialogLayout == 0) return;
        
        if(inAppMessageFragment != null && inAppMessageFragment.isAdded()) {
            inAppMessageFragment.dismiss();
            inAppMessageFragment = null;
        }
            
        AppState appState = App.getInstance().getAppState();
        if(appState ==null || !appState.isValid()) return;
        List<InappMessage> pendingMessages = InappMsgService.getInstance().getArchivedMessages();
        //skip coupon messages
        for (Iterator<InappMessage> i = pendingMessages.iterator(); i.hasNext(); ) {
            // Coupons are removed through the iterator, changing the returned list in place;
            // getType must not return null here.
            InappMessage item = i.next();
            if (item.getType().equals("COUPON"))
                i.remove();
        }
        if(pendingMessages.size() > 0) {
            
            int inAppDialogLayouId = ClientConfig.inAppDialogLayout;
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            InAppMessageDialogFragment newFragment = createInAppMessageFragment();
            
            Bundle args = new Bundle();
            args.putInt("dialogLayoutResId", ClientConfig.inAppDialogLayout);
            args.putParcelableArrayList("pendingMessages", (ArrayList<? extends Parcelable>) pendingMessages);
            boolean isFullScreen = ClientConfig.inAppDialogLayout == R.layout.in_app_message_dialog_fullscreen;
            if(isFullScreen) {
                args.putBoolean("shouldDialogBeFullScreen", true);
            }
            newFragment.setArguments(args);
            newFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
            
            // Unlike layoutShowAllInappMessages, the fragment is added to the container instead of
            // replacing its content, and only the floating dialog is remembered in
            // inAppMessageFragment.
            if(ClientConfig.retryCount != 0) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(ClientConfig.retryCount, newFragment);
                transaction.commit();
            } else {
                newFragment.show(fragmentManager,"");
                inAppMessageFragment = newFragment;
            }
        }
    }

    /**
     * Shows the normal, update and EOL hello messages whatever their shown flags, calling the
     * reset or dismiss method for each as it is read; the EOL text still needs a matching
     * subscription.
     */
    public void layoutShowAllHelloMessages(@Nullable View parentView) {
        if(ClientConfig.inAppMessageLayout == 0) return;

        AppState appState = App.getInstance().getAppState();
        if(appState ==null || !appState.isValid()) return;

        HelloMessage helloMessage = App.getInstance().getAppState().getMainJson().getHelloMessage();
        if(helloMessage != null){
            String messageContent = helloMessage.getNormalMessage();
            helloMessage.resetNormalShown();

            String messageUpdateContent = helloMessage.getUpdateMessage();
            helloMessage.dismissUpdateMessage();

            List<AboModel.Item> abos = null;
            String messageEolContent = helloMessage.getEolMessage();
            if(messageEolContent != null){
                boolean found = false;
                try {
                    abos = App.getInstance().getAboModel().getItems(Settings.getInstance().getCurrentDate());
                    for (AboModel.Item item : abos) {
                        if (item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) {
                            if (App.getInstance().getAppState().getPdfPlaces().getProductByKey(item.getProductId()) != null) {
                                found = true;
                            }
                        }
                    }
                } catch (Throwable th) { }

                if (found) {
                    helloMessage.resetEolShown();
                } else {
                    messageEolContent = null;
                }
            }

            if(messageUpdateContent != null || messageContent != null || messageEolContent != null) {
                int inAppMessageLayoutId = ClientConfig.inAppMessageLayout;
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                InAppMessageDialogFragment newFragment = createInAppMessageFragment();

                Bundle args = new Bundle();
                args.putInt("dialogLayoutResId", ClientConfig.inAppMessageLayout);
                args.putString("updateMessageString",messageUpdateContent);
                args.putString("helloMessageString",messageContent);
                args.putString("eolMessageString",messageEolContent);
                boolean isFullScreen = isHelloFullScreen();
                if(isFullScreen) {
                    args.putBoolean("shouldDialogBeFullScreen", true);
                }
                newFragment.setArguments(args);
                newFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);

                // Adds rather than replaces, so repeated calls put several fragments into the
                // container with id errorCount.
                if(ClientConfig.errorCount != 0) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(ClientConfig.errorCount, newFragment);
                    transaction.commit();
                } else {
                    newFragment.show(fragmentManager,"");
                }
            }
        }
    }
    
    /**
     * Factory hook so subclasses can supply their own fragment type to all four message methods.
     */
    protected InAppMessageDialogFragment createInAppMessageFragment() {
        return new InAppMessageDialogFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // storageMonitor is created in onCreate, which always runs before onStart.
        GlobalAppMonitor.notifyComponentStart(this);
        storageMonitor.enable();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pops this activity only when it is on top, then points App at the new top, or at null
        // when the stack is empty.
        GlobalAppMonitor.notifyComponentStop(this);

        if(activityStack.size() > 0) {
            if(activityStack.peek() == this) {
                activityStack.pop();
                App.getInstance().setActivity(activityStack.isEmpty() ? null : activityStack.peek());
            }
        }
        // Storage monitoring runs only while the activity is started; onStart enables it again.
        storageMonitor.enabled = false;
    }


    @Override
    public void showProgressDialog()
    {
        // Does nothing before onCreate has built loadingDialog.
        if(loadingDialog==null)
            return;
        loadingDialog.setMessage(getText(R.string.app_loading));
        loadingDialog.show();

    }

    @Override
    public void hideProgressDialog()
    {
        if(loadingDialog==null)
            return;
        // Dismisses only a dialog that is showing, so repeated calls are harmless.
        if(loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item 0 re-downloads the issue after a network check and item 1 opens it; both run on the
        // focused fragment's activity when one is set.
        builder.setItems(R.array.updateIssuePopupOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0 :
                        if (!Settings.isNetworkAvailable()) {
                            Toast.makeText(getBaseContext(), R.string.networkErrorTryAgain, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // currentFragment routes the action to the activity that owns the focused
                        // fragment; it is cleared afterward except on the no-network and
                        // unknown-item paths, which return early.
                        if (currentFragment == null) {
                            updateIssue(null);
                        } else {
                            currentFragment.getP4PActivity().updateIssue(null);
                        }
                        break;
                    case 1 :
                        if (currentFragment == null) {
                            openDocument(null);
                        } else {
                            currentFragment.getP4PActivity().openDocument(null);
                        }
                        break;
                    default :
                        return;
                }
                // Disengage
                currentFragment = null;
            }
        });
        builder.setTitle(R.string.updateIssuePopupMessage);
        builder.create();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getText(R.string.app_loading));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCanceledOnTouchOutside(false);

        // Created here and enabled in onStart, so it cannot be used before onCreate.
        storageMonitor = new P4PStorageManager.ActivityStorageMonitor(this);
        
        // The launch intent goes to P4PLife on creation; later intents arrive through onNewIntent.
        P4PLife.getInstance().handleIntent(getIntent());
    }
    
//region ---------- Focus ----------
    P4PFragment currentFragment;
//endregion

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        // PayLib sees every result first; the base class is still called afterward.
        PayLib.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes every entry of this activity, since onResume pushes on each resume.
        boolean removed = false;
        // remove takes out one entry per call, so the loop clears all duplicates; App is updated
        // only when something was removed.
        while(activityStack.remove(this)) {
            removed = true;
        }
        if(removed) {
            App.getInstance().setActivity(activityStack.isEmpty() ? null : activityStack.peek());
        }

        if (dialog != null  && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Ends the whole process after the dialog cleanup above.
        if(exitOnDestroy) {
            System.exit(0);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        P4PLife.getInstance().handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;

        // The rating manager may not exist, so each lifecycle hook checks for it before use.
        if(P4PPopupRatingManager.getInstance() != null)
            P4PPopupRatingManager.getInstance().onApplicationPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHandler returns true when it has handled the result, and only otherwise does
        // the base class get it.
        if (!PermissionHandler.getInstance().onPermissionResult(requestCode, permissions, grantResults)) {
            // This applies handling of permissions to all P4PActivities by default
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // Pushed on every resume, so one activity can sit on the stack several times until
        // onDestroy clears it.
        activityStack.push(this);
        App.getInstance().setActivity(this);

        if(P4PPopupRatingManager.getInstance() != null)
            P4PPopupRatingManager.getInstance().onApplicationResume(this);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means no search is started from this activity or its subclasses.
        return false;
    }

    /**
     * A title or message id of 0 is left out, and a button id of 0 falls back to the system OK
     * text; the dialog is shown before it is returned and is not stored in the dialog field.
     */
    public AlertDialog showDialog(int titleId, int messageId, int buttonId, DialogInterface.OnClickListener onButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(titleId!=0)
            builder.setTitle(titleId);
        if(messageId!=0)
            builder.setMessage(messageId);
        if(buttonId==0)
            builder.setPositiveButton(android.R.string.ok, onButtonClickListener);
        else
            builder.setPositiveButton(buttonId, onButtonClickListener);
        AlertDialog dialog=builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows a dialog without buttons that closes itself delayMillis after it is shown; it replaces
     * the dialog field, so onDestroy dismisses it if the activity ends earlier.
     */
    public AlertDialog showTimedDialog(int titleId, int msgId, final int delayMillis )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(titleId!=0)
            builder.setTitle(titleId);

        if(msgId!=0)
            builder.setMessage(msgId);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The wait runs on a new thread so the UI thread is not blocked; an interrupted
                // sleep just dismisses early.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(delayMillis);
                        } catch (Throwable e) { }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dismisses the dialog this timer was started for, and clears
                                // the field only if it still holds that dialog.
                                dialog.dismiss();
                                if (P4PActivity.this.dialog == dialog)
                                    P4PActivity.this.dialog = null;
                            }
                        });
                    }
                }.start();
            }
        });
        dialog.show();
        return dialog;

    }

    /**
     * Hides the soft keyboard of the window that nextFocusView belongs to.
     */
    public void hideKeyboard(View nextFocusView) {
        inputMethodManager.hideSoftInputFromWindow(nextFocusView.getApplicationWindowToken(), 0);
    }
    
    /**
     * finish leads to onDestroy, which sees the flag and exits the process.
     */
    public void exitApp(){
        exitOnDestroy = true;
        finish();
    }

    /**
     * Both the Ok button and cancelling end the app; a failure while building or showing the
     * dialog is swallowed.
     */
    protected void showNoNetworkDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getText(R.string.errorLoadingAppNoNetwork).toString());
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitApp();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    exitApp();
                }
            });
            builder.create().show();
        } catch (Throwable t) {}
    }
    
    /**
     * True only when the configured hello layout is the full-screen hello layout.
     */
    protected boolean isHelloFullScreen() {
        boolean isHelloFullScreen = ClientConfig.inAppMessageLayout ==  R.layout.hello_message_dialog_fullscreen;
        return isHelloFullScreen;
    }
    
    protected boolean isActivityResumed(){
        return resumed;
    }
    
    /**
     * Re-downloads an issue: it is added to the archive and saved, its download directory and
     * bookmarks are removed, and then the download starts. The first failure is logged and skips
     * the remaining steps, so an error in downloadDocument comes after the old files are already
     * deleted.
     */
    protected void updateIssue(PdfDocument pdfDoc) {
        try {
            App.getInstance().getArchiveModel().add(pdfDoc, true);
            App.getInstance().getArchiveModel().save();
            
            App.getInstance().getDownloadDir(pdfDoc).delete();
            
            if(BookmarksManager.getInstance()!=null)
                BookmarksManager.getInstance().removeDocBookmarks(pdfDoc.getDocumentId());
            
            App.getInstance().downloadDocument(pdfDoc);
            
            // Only archived issues have their changed state reset, and only once the download call
            // has returned.
            if(pdfDoc instanceof PdfDocumentArchived) {
                PdfDocumentArchived pdfDocArchive = (PdfDocumentArchived) pdfDoc;
                pdfDocArchive.resetChanged();
            }
        } catch (Throwable th) {
            Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", th);
        }
    }
    
    /**
     * Shows a non-cancelable message; OK opens url when it is non-empty and then finishes the
     * activity. exitOnDestroy is set right away, even if the dialog fails to show, so finishing
     * ends the process.
     */
    protected void showMessageDialog(@Nullable String title, String message, @Nullable String url) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(P4PActivity.this);
            
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                final int which) {
                    if (url != null && url.length() > 0) {
                        final Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets the handler for the URL start in its own task, since this
                        // activity finishes right after.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.setData(Uri.parse(url));
                        
                        startActivity(myIntent);
                    } else if (url == null || url.length() == 0) {
                    }
                    finish();
                }
            });
            
            builder.setCancelable(false);
            
            builder.create().show();
        } catch (Throwable t) {}
        exitOnDestroy = true;
    }

    /**
     * Empty hook for subclasses to apply a ready state; refreshState and StateReadyTask call it.
     */
    public void onStateReady(AppState appState){
    }

    /**
     * Applies the app's current state to this activity again, as init does once a state is
     * loaded (status 1 or 2).
     */
    public void refreshState(){
        AppState appState = App.getInstance().getAppState();
        if (appState != null && (appState.getStatusCode() == 1 || appState.getStatusCode() == 2))
            onStateReady(appState);
    }

    /**
     * Returns false when no opener could be built, otherwise whatever the opener's start reports.
     */
    public boolean openPdf(PdfDocument doc, int pageIdx, boolean preView){
        PdfReader.Opener opener=createOpener(doc, pageIdx, preView);
        if(opener==null)
            return false;

        return opener.start();
    }

    //endregion

    static class ExitAppClickListener implements DialogInterface.OnClickListener {
        final P4PActivity activity;

        ExitAppClickListener(P4PActivity p4PActivity) {
            this.activity = p4PActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Ends the app through exitApp, so the process exits once the activity is destroyed.
            this.activity.exitApp();
        }
    }

    static class ExitAppCancelListener implements DialogInterface.OnCancelListener {
        final P4PActivity activity;

        ExitAppCancelListener(P4PActivity p4PActivity) {
            this.activity = p4PActivity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Same as ExitAppClickListener, for a cancelled dialog.
            this.activity.exitApp();
        }
    }

    static class FinishClickListener implements DialogInterface.OnClickListener {
        final P4PActivity activity;

        FinishClickListener(P4PActivity p4PActivity) {
            this.activity = p4PActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only finishes this activity, without setting the exit flag.
            this.activity.finish();
        }
    }

    static class FinishCancelListener implements DialogInterface.OnCancelListener {
        final P4PActivity activity;

        FinishCancelListener(P4PActivity p4PActivity) {
            this.activity = p4PActivity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.activity.finish();
        }
    }

    /**
     * Sleeps on whatever thread runs it, so it belongs off the UI thread, then posts the task to
     * the UI thread; an interrupt during the sleep is swallowed and the task is not run.
     */
    static class DelayedUiTaskRunner implements Runnable {
        final P4PActivity activity;
        final UITask task;
        final int delayMillis;

        DelayedUiTaskRunner(P4PActivity p4PActivity, int i, UITask uITask) {
            this.activity = p4PActivity;
            this.delayMillis = i;
            this.task = uITask;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(this.delayMillis);
                this.activity.runOnUiThread(this.task);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Calls onStateReady with the captured state when perform runs; a null state is skipped.
     */
    static class StateReadyTask extends UITask {
        final P4PActivity activity;
        final AppState state;

        StateReadyTask(P4PActivity p4PActivity, AppState appState) {
            this.activity = p4PActivity;
            this.state = appState;
        }

        @Override
        protected void perform() {
            if (this.state != null) {
                this.activity.onStateReady(this.state);
            }
        }
    }
}
