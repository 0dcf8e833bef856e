/*
 * Builds analytics events for purchases, logins, logouts, external subscriptions, opened issues
 * and download outcomes, and sends them to P4PLifeTracker. Most events end with an autologin flag
 * "1" or "0" read from shared preferences. The constructor subscribes to evZipDirReady and
 * evZipDirDlError, and onEvent turns them into download and download_fail events. setIssueTracked
 * records which downloads the user started and when; onEvent and trackDownloadFail read that state
 * for the initiated flag and start time. Most methods swallow every exception; trackLogin and
 * trackLogout let exceptions reach the caller.
 */
package com.obnomex.p4p.tracking;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PTracking implements EvReceiver{

    /**
     * JSON payload for a purchase event. The setters return this for chaining, and a null argument
     * leaves its key absent. Flags are stored as the strings "0"/"1", and transaction_id,
     * is_restored and is_renewal are set at construction.
     */
    public static class PurchaseJson extends JSONObject {


        public PurchaseJson(String transactionId) {
            try {
                put("transaction_id",transactionId);
                put("is_restored","0");
                put("is_renewal","0");



            } catch (Throwable e) {

            }


        }

        public PurchaseJson setGpToken(String gpToken) {
            if(gpToken==null) return this;
            try {
                put("gp_token",gpToken );
            } catch (Throwable e) {

            }
            return this;
        }

        public PurchaseJson setRestored(boolean restored) {
            try {
                put("is_restored",restored?"1":"0");
            } catch (Throwable e) {

            }
            return this;
        }

        public PurchaseJson setOriginalStoreProduct(String productId) {
            if(productId==null) return this;
            try {
                put("original_store_product",productId );
            } catch (Throwable e) {

            }
            return this;
        }

        public PurchaseJson setAmount(String amount) {
            if(amount==null) return this;
            try {
                put("amount",amount );
            } catch (Throwable e) {

            }
            return this;
        }

        public PurchaseJson setOrderId(String orderId) {
            if(orderId==null) return this;
            try {
                put("order_id",orderId );
            } catch (Throwable e) {

            }
            return this;
        }

        public PurchaseJson setCurrency(String currency) {
            if(currency==null) return this;
            try {
                put("currency",currency );
            } catch (Throwable e) {

            }
            return this;
        }



    }

    public enum PURCHASE_TYPE {ABO,AUTORENEWAL,BUNDLE,COUPON,FREEISSUE,PRINTABO,PROBEABO,SINGLE};

    /**
     * Fallback used by isAnonymized when the p4pTrackingAnonymized preference has never been
     * written.
     */
    protected final boolean anonymizedDefault;
    /**
     * Downloads the user marked as started. onEvent removes an id only for a non-default source;
     * trackDownloadFail never removes one.
     */
    protected HashSet<Integer> trackedIssueIds = new HashSet<>();
    /**
     * Start time per issue id; entries are only overwritten, never removed.
     */
    protected SparseArray<Long> downloadStartTimes = new SparseArray<>();

    protected SharedPreferences prefs;

    /**
     * Missing preference counts as false, giving "0".
     */
    protected String autologinFlag() {
        if(prefs.getBoolean("p4pTrackingAutologin",false)) {
            return "1";
        } else return "0";
    }

    public void trackPurchase(String item_code,PURCHASE_TYPE type,int issueNummer,
                              int quantity,Date purchaseStart,Date purchaseEnd,PurchaseJson purchaseData) {
        //item_code : productId
        //type: ABO, SINGLE, FREEISSUE, PROBEABO, ...
        //issue_id: issue id
        //purchase_start: unix timestamp
        //purchase_end: unix timestamp
        try {
            PURCHASE_TYPE type2 = type;
            // Prefixes are matched case-sensitively and take priority over duration. 129600000 ms
            // is 36 hours: a 24-hour range gives SINGLE, a 30-day range gives ABO. A zero or
            // negative duration, or exactly 36 hours, leaves type2 null. The switch then throws,
            // the catch drops the event, and nothing is sent.
            if(type2 == null) {
                //try to calculate it
                long duration = purchaseEnd.getTime()-purchaseStart.getTime();


                if(item_code.startsWith("freeIssue.")) {
                    type2 = PURCHASE_TYPE.FREEISSUE;
                } else if(item_code.startsWith("probeAbo.")) {
                    type2 = PURCHASE_TYPE.PROBEABO;
                } else if(item_code.startsWith("Coupon-")) {
                    type2 = PURCHASE_TYPE.COUPON;
                } else if(item_code.startsWith("PrintAbo.")) {
                    type2 = PURCHASE_TYPE.PRINTABO;
                } else if(duration>0 && duration<129600000) {
                    type2 = PURCHASE_TYPE.SINGLE;
                } else if(duration>129600000) {
                    type2 = PURCHASE_TYPE.ABO;
                }
            }

            // Milliseconds to Unix seconds; a null purchaseStart or purchaseEnd throws and the
            // event is dropped.
            long startTs = (purchaseStart.getTime() / 1000L);
            long endTs = (purchaseEnd.getTime() / 1000L);

            String typeName;
            switch (type2) {
                case ABO: typeName = "ABO"; break;
                case AUTORENEWAL: typeName = "AUTORENEWAL"; break;
                case BUNDLE: typeName = "BUNDLE"; break;
                case COUPON: typeName = "COUPON"; break;
                case FREEISSUE: typeName = "FREEISSUE"; break;
                case PRINTABO: typeName = "PRINTABO"; break;
                case PROBEABO: typeName = "PROBEABO"; break;
                case SINGLE: typeName = "SINGLE"; break;
                default: typeName = ""; break;
            }

            // Arguments are positional. A null purchaseData throws on toString and the event is
            // dropped silently.
            P4PLifeTracker.getInstance().trackEvent("purchase",
                    item_code,
                    issueNummer,
                    typeName,"android",quantity,startTs,endTs,purchaseData.toString(),autologinFlag());
        } catch (Throwable e) {

        }


    }

    public P4PTracking(App app,boolean anonymizedDefault) {
        this.anonymizedDefault = anonymizedDefault;
        this.prefs = App.getPreferences();
        EV.register("evZipDirReady",this);
        EV.register("evZipDirDlError",this);
    }

    /**
     * The stored preference wins; anonymizedDefault applies only while it is absent.
     */
    public boolean isAnonymized() {
        return prefs.getBoolean("p4pTrackingAnonymized",anonymizedDefault);
    }

    /**
     * The start time is recorded even when tracked is false, replacing any earlier value for that
     * issue.
     */
    public void setIssueTracked(int issueId,boolean tracked,long startTs) {
        if(tracked) {
            trackedIssueIds.add(issueId);
        } else {
            trackedIssueIds.remove(issueId);
        }
        downloadStartTimes.put(issueId,startTs);
    }

    /**
     * Not wrapped in try, so a null newPurchases throws to the caller. A null expiry is sent as 0
     * and a null token as "".
     */
    public void trackLogin(boolean loginSuccessFulMonitor,JSONArray newPurchases,Date accountExpires,String sessionToken) {
        String newPurchases1 = newPurchases.toString();
        long accountExpires1 = (accountExpires==null)?0:(accountExpires.getTime()/1000L);
        String sessionToken1 = (sessionToken==null)?"":sessionToken;
        P4PLifeTracker.getInstance().trackEvent("login",loginSuccessFulMonitor?1:0,newPurchases1,accountExpires1,sessionToken1,autologinFlag());
    }

    @Override
    public boolean onEvent(String evName, Object argument) {
        try {
            // This name is matched ignoring case, but evZipDirDlError below is matched exactly.
            if (evName.equalsIgnoreCase("evZipDirReady")) {

                ZipDir zipDir = (ZipDir) argument;

                // A document id with no matching issue makes the next calls throw, and the catch
                // drops the event.
                PdfDocument issue = App.getInstance().getAppState().getPdfPlaces().getDocumentById(zipDir.getNumber());
                // Strategy is 1 for a default source. Only non-default downloads (0) clear the
                // tracked mark, so a default-source issue stays marked for later events.
                int strategy = PdfDocument.isDefaultSource(zipDir.getTitle())?1:0;
                String fullTitle = issue.getFullTitle();

                // Labelled if the zip title equals the issue's full title, or if the download
                // counts as complete below.
                boolean labelled = zipDir.getTitle().equals(fullTitle);


                // Complete means an Akamai issue whose zip is paused and whose title lacks the
                // "&AKAMAIFAILED=1" marker.
                boolean complete = issue.isAkamai() && zipDir.isPaused() && !(zipDir.getTitle().contains("&AKAMAIFAILED=1"));

                labelled = labelled || (complete);
                // Initiated only for user-marked downloads while GlobalAppMonitor reports
                // inactive.
                boolean initiated = trackedIssueIds.contains(issue.getDocumentId()) && !GlobalAppMonitor.isActive();
                if(strategy==0) {
                    trackedIssueIds.remove(issue.getDocumentId());
                }

                JSONArray articles = new JSONArray();
                String[] openedArticles = App.getInstance().getDocumentFiles(issue);
                for (int ix = 0; ix < openedArticles.length; ix++) {

                    articles.put(openedArticles[ix]);
                }
                // With no document files the article list is sent as ["free"] rather than empty.
                if(articles.length()==0) articles.put("free");


                // The start time falls back to the current App time when setIssueTracked never ran
                // for this issue.
                P4PLifeTracker.getInstance().trackEvent("download",
                        initiated?1:0,
                        issue.getDocumentId(),
                        issue.getIssueType(),
                        labelled?1:0,
                        strategy,
                        articles,
                        zipDir.isPreview()?1:0,
                        downloadStartTimes.get(zipDir.getNumber(),Long.valueOf(App.getInstance().getTimeSeconds())),
                        autologinFlag());
            } else if(evName.equals("evZipDirDlError")) {

                //ZIPDIR ERROR

                ZipDir dir = (ZipDir)argument;
                PdfDocument issue = App.getInstance().getAppState().getPdfPlaces().getDocumentById(dir.getNumber());

                // Same source test as above, kept as a boolean and sent as 1/0.
                boolean strategy = PdfDocument.isDefaultSource(dir.getTitle());
                boolean initiated = trackedIssueIds.contains(issue.getDocumentId()) && !GlobalAppMonitor.isActive();
                if(!strategy) {
                    trackedIssueIds.remove(issue.getDocumentId());
                }

                String errorMessage = dir.getSubtitle();

                NetworkMonitor.NETWORK nr = NetworkMonitor.getInstance().getNetwork();
                String networkName = "UNKNOWN";
                // Only WIFI and MOBILE are named, MOBILE as "3G"; any other state, including null,
                // is sent as "UNKNOWN".
                if(nr==NetworkMonitor.NETWORK.WIFI) networkName = "WIFI";
                else if(nr==NetworkMonitor.NETWORK.MOBILE) networkName = "3G";

                P4PLifeTracker.getInstance().trackEvent("download_fail",
                        initiated?1:0,
                        issue.getDocumentId(),
                        issue.getIssueType(),
                        strategy?1:0,
                        errorMessage,
                        networkName,
                        dir.isPreview()?1:0,
                        downloadStartTimes.get(dir.getNumber(),Long.valueOf(App.getInstance().getTimeSeconds())),
                        autologinFlag());
            }
        } catch (Throwable e) {

        }

        // Returns true for every event, including unhandled names and failed handling.
        return true;
    }

    /**
     * An external subscription was confirmed: local tells a first check of a new login, groups
     * lists the ids of the groups it opens.
     */
    public void trackExtAboValid(boolean local, JSONArray groups, Date validUntil, String receipt) {
        try {
            // A null date is sent as 0, null groups as "[]" and a null receipt as "".
            long untilTs = (validUntil == null) ? 0 : (validUntil.getTime() / 1000L);
            P4PLifeTracker.getInstance().trackEvent("extabo_valid", local ? 1 : 0,
                    groups == null ? "[]" : groups.toString(), untilTs, receipt == null ? "" : receipt,
                    autologinFlag());
        } catch (Throwable e) {

        }
    }

    /**
     * An external subscription was dropped, by the user (logout) or because it was no longer valid.
     */
    public void trackExtAboRemoved(boolean byUser) {
        try {
            P4PLifeTracker.getInstance().trackEvent("extabo_removed", byUser ? 1 : 0, autologinFlag());
        } catch (Throwable e) {

        }
    }

    public void trackLogout(boolean success) {
        // No autologin flag here and no try, so a tracker failure reaches the caller.
        P4PLifeTracker.getInstance().trackEvent("logout",success?1:0);
    }



    public void trackOpenIssue(int issueId,int issueDate,int duration,String issueType) {
        try {
            // Only exactly "html" counts as HTML; a null issueType throws and the event is
            // dropped.
            boolean isHTML = issueType.equals("html");
            P4PLifeTracker.getInstance().trackEvent("open_issue","",issueId,issueDate,
                    duration,isHTML?1:0,autologinFlag());
        } catch (Throwable e) {

        }


    }


    public void trackDownloadFail(File destination,int errorCode,String errorDescription) {
        try {
            // The file name must be a bare integer issue id: "1234" works, while "1234.zip" throws
            // NumberFormatException and nothing is sent.
            int filename = Integer.parseInt(destination.getName());
            PdfDocument model = App.getInstance().getAppState().getPdfPlaces().getDocumentById(filename);
            NetworkMonitor.NETWORK nr = NetworkMonitor.getInstance().getNetwork();
            String networkName = "UNKNOWN";
            if(nr== NetworkMonitor.NETWORK.WIFI) networkName = "WIFI";
            else if(nr==NetworkMonitor.NETWORK.MOBILE) networkName = "3G";

            boolean initiated = trackedIssueIds.contains(model.getDocumentId()) && !GlobalAppMonitor.isActive();

            // Unlike the evZipDirDlError form, this sends errorCode in the strategy position, with
            // no preview flag and no start time. It also leaves the tracked mark in place.
            P4PLifeTracker.getInstance().trackEvent("download_fail",
                    initiated?1:0,
                    filename,
                    model.getIssueType(),
                    errorCode,
                    errorDescription,
                    networkName,
                    autologinFlag()
                    );

        } catch (Throwable e) {

        }
    }

}
