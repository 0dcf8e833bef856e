/*
 * Holds the process-wide application object, which owns the loaded app state, the abo and archive
 * models, SSO and tracking, and ties purchases, platform sync, document downloads and app start-up
 * together. onCreate publishes the singleton and builds config and tracking, initComponents sets
 * up the storage-backed managers, and initApp starts an init task whose end is handled by
 * onAppInitFinished. Purchase callbacks and platform results add items to the abo model, then
 * startProcessing hands pending items to buyItem, which reports each one to Platform and tracking.
 * syncFromPlatform fetches the payment list, and syncPurchases rebuilds the model from it. Most
 * methods that change the models are synchronized on this object, so those changes run one at a
 * time.
 */
package com.obnomex.p4p;

import strings.builder.outline.support.ClientKeyUtil;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.obnomex.analytics.AppInstanceDataProvider;
import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.analytics.TrackingManager;
import com.obnomex.events.EV;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageCouponTask;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.AutoAboPeriod;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfBundle;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.sso.SSO;
import com.obnomex.p4p.tracking.P4PTracking;
import com.obnomex.p4plib.P4PLibUtils;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.DeviceIdentificationHash;
import com.obnomex.util.FLog;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.UpdateableTextAssets;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;
import com.obnomex.util.gui.UITask;
import com.obnomex.util.images.ImageManager;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract so that a subclass supplies createConfig and getMainProcessName. It passes itself as
 * the restore listener to PayLib in restorePurchases and as the completion listener on every
 * download started in downloadDocument.
 */
public abstract class App extends Application implements
	AppIdUnregisterTask.AppIdUnregisterTaskListener,
	ZipDownloadCompletedListener, PayLib.PayLibRestoreListener,
	AppInstanceDataProvider {

	/**
	 * Each executor has a single thread, so tasks given to one of them run one after another in
	 * the order they are scheduled. They are only handed out through the static getters.
	 */
	private static ScheduledExecutorService scheduledExecutor =
		Executors.newSingleThreadScheduledExecutor();

	private static ScheduledExecutorService delayedExecutor =
		Executors.newSingleThreadScheduledExecutor();

	/**
	 * Assigned in onCreate. Static helpers such as getPreferences dereference it, so they fail if
	 * called before onCreate has run.
	 */
	private static App instance = null;

	/**
	 * Replaced by updateState, dropped by initApp when the account changes, and set to a
	 * placeholder with status -1000 by onAppInitFinished when it is still null.
	 */
	private AppState appState;

	/**
	 * This instances model and control for abo / subscriptions
	 */
	private AboModel aboModel;

	private ArchiveModel archiveModel;

	/**
	 * Set through setActivity and may be null. Every dialog path checks it, or getActivity, before
	 * use.
	 */
	private P4PActivity activity;

	private UpdateableTextAssets textAssets;

	private SSO sso;

	//used to prevent running multiple init tasks at once
	private P4PAsyncTask<Boolean, Void, AppState> initTask = null;

	//internal initialized state (off: before model loading)
	private boolean initialized = false;

	//thread processing the pending items
	private Thread reloadThread = null;

	private Class<?> mainActivityClass = null;

	/**
	 * Non-null while a timeout popup is scheduled. startInitTimeout refuses to schedule a second
	 * one, and onAppInitFinished dismisses it and clears the field.
	 */
	private AppInitTimout initTimeout = null;

	private P4PTracking tracking = null;

	/**
	 * Created on first use by getInstanceParams.
	 */
	private P4PInstanceParams instanceParams = null;

	/**
	 * Created on first use by getHttp.
	 */
	private P4PHttp http = null;

	/**
	 * Set only by fetchAppId, when the current device hash was not yet in the stored set of
	 * devices the app has run on.
	 */
	protected boolean firstStart = false;

	public static SharedPreferences getPreferences() {
		// Uses the private "appPreferences" file of the running instance, so it needs onCreate to
		// have set instance first.
		return instance.getSharedPreferences("appPreferences", MODE_PRIVATE);
	}

	/**
	 * Resolves the ZipDir for a document's preview archive, keyed by the preview zip name. When
	 * the document has a published URL, a preview URL is built from it plus ".preview.zip" and
	 * passed together with the preview zip path as candidate sources. Otherwise only the preview
	 * path is used. The size argument is always 0 here.
	 */
	public ZipDir getDocumentDir(PdfDocument doc) {

		String legacy_url = doc.getPublishedUrl();
		String preview_url = null;

		if(legacy_url != null)
			preview_url = ClientKeyUtil.concat(legacy_url, ".preview.zip");

		return (preview_url != null)
			? ZipDlManager.getInstance().getDirForUrls(
				doc.getPreviewZipName(),
				new String[] {
					preview_url,
					doc.getPreviewZipPath()
				},
				doc.getDownloadFlags(),
				0
			)
			: ZipDlManager.getInstance().getDir(
			doc.getPreviewZipName(),
			doc.getPreviewZipPath(),
			doc.getDownloadFlags(),
			0
		);
	}

	public String[] getDocumentFiles(PdfDocument doc) {

		// Delegates to the abo model of the singleton, which decides which product ids the
		// document may be read under.
		return instance.aboModel.getAllowedProductIds(doc);
	}

	/**
	 * Chooses the ZipDir holding a document's full download, keyed by the document id string. The
	 * split path is taken only when the document is split, its group allows split download and
	 * offline mode is on. That path asks only for part 1 and passes size 0, while the normal path
	 * passes the document's PDF size.
	 */
	public ZipDir getDownloadDir(PdfDocument doc) {

		boolean secureFlag = isSecureDownload();
		ZipDir dir;

		//SPLITTED MAG
		if(doc.isSplitted() && doc.getGroup().getProperties().isSplitDownload() &&
			ClientConfig.offlineMode
		) {

			// The split URL format is filled with the string "1". For a format such as
			// "base/part%s.zip" this gives "base/part1.zip", which is then offered alongside
			// getPartUrl(1).
			String legacy_url_p1 = doc.getSplitUrlFormat();

			String splitPart1 = (legacy_url_p1 != null)
				? String.format(legacy_url_p1,
					Integer.toString(1))
				:
				null
			;

			dir = (splitPart1 != null)
				? ZipDlManager.getInstance().getDirForUrls(
					doc.getIdString(),
					new String[] {
						splitPart1,
						doc.getPartUrl(1)
					},
					doc.getDownloadFlags(),
					0
				)
				:
				ZipDlManager.getInstance().getDir(
					doc.getIdString(),
					doc.getPartUrl(1),
					doc.getDownloadFlags(),
					0
				)
			;
		} else {

			// With a published URL, both it and the file path are passed as candidate sources.
			// Without one, only the file path is used.
			String legacy_url = doc.getPublishedUrl();
			dir = (legacy_url == null)
				? ZipDlManager.getInstance().getDir(
					doc.getIdString(),
					doc.getFilePath(),
					doc.getDownloadFlags(),
					doc.getPdfSize()
				)
				: ZipDlManager.getInstance().getDirForUrls(
					doc.getIdString(),
					new String[] {
						legacy_url,
						doc.getFilePath()
					},
					doc.getDownloadFlags(),
					doc.getPdfSize()
				)
			;
		}

		// The secure flag is only ever switched on here, never cleared, so a directory that is
		// already secure stays secure.
		if(dir != null && secureFlag)
			dir.setSecure(secureFlag);

		return dir;
	}

	public boolean isSecureDownload() {

		// The field is read once into a local, so a concurrent updateState cannot swap the state
		// between the null check and the parameter lookups.
		AppState as = appState;

		// True only when the main JSON carries the parameter "secureDownload" with the exact value
		// "1". A missing state, missing JSON or any other value gives false.
		return as != null &&
			as.getMainJson() != null &&
			as.getMainJson().getParameter("secureDownload") != null &&
			as.getMainJson().getParameter("secureDownload").equals(("1"));
	}

	public P4PHttp getHttp() {

		if(http == null)
			http = new P4PHttp();

		return http;
	}

	public P4PInstanceParams getInstanceParams() {

		if(instanceParams == null)
			instanceParams = new P4PInstanceParams();

		return instanceParams;
	}

	/**
	 * Applies one purchase reported by the payment library. Without a loaded state nothing
	 * happens. A parsed tag of product type 2 goes down the bundle path. A tag naming a document
	 * is matched against existing abo items. A tag whose product key is unknown ends here. Every
	 * other case, including a tag that cannot be parsed, falls through to buySinglePurchase.
	 */
	public void onPurchaseResult(String productId, String accountId,
		Object meta, String serverAccountId,
		String orderId, String gpProductId
	) {

		AppState s = appState;

		if(s == null) {
			return;
		}

		PurchaseTag pt = PurchaseTag.parseTag(
			serverAccountId,
			orderId,
			gpProductId,
			accountId
		);

		if(pt != null) {

			int tagType = pt.getProductType();
			int defaultType = PurchaseTag.defaultType;

			//bundle purchase
			if(tagType == 2) {

				//check if bundle has already been applied
				if(aboModel.findItemByAccountId(serverAccountId) != null) {
					return;
				}

				PdfBundle bundle = s.getBundles().findBundle(pt.getBundleId());

				if(bundle != null) {

					String origin = pt.getOrigin();
					String productIdRef = pt.getSkuId();
					String productAlias = pt.getSkuName();
					double price = pt.getPrice();
					String gp_signature = pt.getSignature();
					// Reads appState directly rather than the local s, so this relies on the field
					// still being set at this point.
					String paysysId = appState.getMainJson().getPaymentsBuyV2();
					String priceText = Double.toString(price);

					SimpleDateFormat sdf = Platform.dateFormat;

					// A bundle is sent with an issue count of 0 and no valid-from date. The
					// platform answers with the list of payments it grants for the bundle.
					Platform.PlatformResult pr =
						Platform.buyProduct(
							bundle.getProductId(),                //bundleId
							0,                                    //num issues - 0 = bundle purchase
							bundle.getGroup().getId(),            //paperId
							bundle.getDocument().getDocumentId(),         //issueId
							null,                                 //validFrom
							origin,                               //origin
							paysysId,                             //platform paysys id
							productIdRef,
							productAlias,
							priceText,                            //product price
							gp_signature                          //google play signature
						);

					PdfPlaces places = (appState == null) ? null : appState.getPdfPlaces();

					AboModel model = aboModel;

					// Grants are applied only when places are loaded and the platform call itself
					// succeeded. Otherwise control continues to the pending check below.
					if(places != null && pr.success) {

						Platform.PaymentsBuyResult buyResult = (Platform.PaymentsBuyResult)pr.data;

						if(buyResult.success && buyResult.payments != null) {

							for(int i = 0; i < ((Platform.PaymentsBuyResult)pr.data).payments.size(); i++) {

								Platform.PaymentsResult buy = ((Platform.PaymentsBuyResult)pr.data).payments.get(i);

								//aquire list of resources granted by server
								PdfGroup group = places.getGroupById(buy.groupId);

								// Computes the end of each grant as its start date plus its day
								// count. For example, a purchase dated the 10th with 7 days ends
								// on the 17th. The same Calendar is reset with setTime for every
								// purchase.
								Calendar cal = Calendar.getInstance();

								for(Platform.PaymentResultPurchase pp : buy.purchases) {

									cal.setTime(pp.parsedDate);
									cal.add(Calendar.DAY_OF_YEAR, pp.days);

									P4PTracking.PurchaseJson ptJson =
										new P4PTracking.PurchaseJson(origin);

									ptJson.setAmount(Double.toString(price));
									ptJson.setGpToken(gp_signature);
									ptJson.setOriginalStoreProduct(productAlias);
									ptJson.setOrderId(productIdRef);

									tracking.trackPurchase(
										buy.productId,
										P4PTracking.PURCHASE_TYPE.BUNDLE,
										buy.issueId,
										buy.groupId,
										pp.parsedDate,	//"t_On"
										cal.getTime(), //"t_Off"
										ptJson
									);

									// A subscription period other than 1 is stored as a bundle abo
									// on every group that offers the product. A period of 1 is
									// stored as a single document, if one can be found.
									if(buy.subscriptionPeriod != 1) {

										for(PdfGroup g : places.getGroups()) {

											if(g.hasProduct(buy.productId)) {

												model.addBundleAbo(
													g,
													buy.productId,  //productid
													buy.subscriptionPeriod,      //itemflag
													pp.parsedDate,
													cal.getTime(),
													origin,
													productIdRef,
													productAlias
												);
											}
										}
									}
									else {

										//check for existence of doc
										PdfDocument doc = (group == null) ? null : group.getDocumentById(buy.issueId);

										//try in archive, this might be old doc we have been
										//granted again
										if(doc == null)
											doc = archiveModel.getDocumentById(buy.issueId);

										//try matching on date
										if(doc == null && group != null) {

											// Falls back to the document released on the purchase
											// date. It is kept only if that document's own
											// single-purchase product id equals the granted
											// product id, ignoring case.
											doc = group.findDocument(pp.parsedDate);

											//see if this document can be purchased
											if(doc != null) {

												AboProduct p = doc.findSinglePurchaseProduct();

												if(p == null || !p.getProductId().equalsIgnoreCase(buy.productId)) {
													//no match
													doc = null;
												}
											}
										}

										// When no document can be resolved, this grant adds
										// nothing to the model.
										if(doc != null) {

											aboModel.addBundleDoc(
												doc,
												buy.productId,  //productid
												origin,
												productIdRef,
												productAlias
											);
										} else {

											if(ClientConfig.featureEnabled) {}
										}
									}
								}
							}

							// Returning here after a successful grant keeps the bundle out of the
							// pending list below.
							return;
						}
					}

					//error while buying bundle
					if(!pr.success) {

						model.addPendingBundle(
							bundle,
							origin,
							productIdRef,
							productAlias,
							Double.toString(price),
							gp_signature
						);

						return;
					}
				}

				return;
			}

			//look for item
			if(pt.getDocument() != null) {

				AboModel.Item i = aboModel.findItemByAccountId(serverAccountId);

				//if not found try match on SKU (if it was given)
				if(i == null)
					i = aboModel.findItemBySku(productId, pt.getSkuId());

				if(i == null) {

					applyPurchase(pt, serverAccountId, false);

					return;
				}

				if(!i.isProcessed()) {
					buyItem(i);
				}

				return;
			}

			//if still not known report as applied
			if(s.getPdfPlaces().getProductByKey(productId) == null) {
				return;
			}
		}

		//see if single purchase is applicable
		buySinglePurchase(
			productId,
			serverAccountId,
			orderId,
			gpProductId
		);
	}

	public void reapplyDownloads(boolean delete, int version) {

		// Only the delete flag matters here. It removes downloads the current abo model no longer
		// grants access to.
		if(delete)
			cleanupDownloads(aboModel);
	}

	//synchronized state update
	public void processAutoAbo(
		String productId,
		String accountId,
		Object payload,
		String serverAccountId,
		Date from,
		Date until,
		String orderId,
		String gpProductId
	) {

		Date start = from;

		synchronized(this) {

			// Without a start date nothing is recorded.
			if(from == null) {
				return;
			}

			try {

				AboProduct prod = appState.getPdfPlaces().getProductByKey(productId);

				if(prod == null) {
					return;
				}

				int ordinal = prod.getType().ordinal();

				// Products whose type ordinal is 0, 1, 2 or 9 are not handled as auto abos here
				// and are skipped.
				if(ordinal == 0 || ordinal == 1 || ordinal == 2 || ordinal == 9) {
					return;
				}

				PdfDocument doc = prod.getGroup().getLatestDocument();

				//if archive date is earlier the start is doc's archive date
				if(doc != null && from.after(doc.getReleaseDate())) {
					start = doc.getReleaseDate();
				}

				// The periods are split from the original from date up to now, by the product's
				// subscription period. Only the first stored abo uses the adjusted start, and
				// every later one uses its own period start.
				List<AutoAboPeriod> apList = AutoAboPeriod.split(from, new Date(), prod.getSubscriptionPeriod());

				//first save of period
				if(!aboModel.hasAbo(
					prod.getGroup(),
					prod,
					start,
					apList.get(0).end
				)) {

					// Tracking failures are swallowed so that the abo is still added below.
					try {

						P4PTracking.PurchaseJson metaJson =
							new P4PTracking.PurchaseJson(serverAccountId);

						metaJson.setRestored(true);
						metaJson.setOriginalStoreProduct(gpProductId);
						metaJson.setOrderId(orderId);

						PdfDocument firstDoc = prod.getGroup().nearestDocument(start);

						tracking.trackPurchase(
							prod.getProductId(),
							null,
							firstDoc.getDocumentId(),
							prod.getGroup().getId(),
							start,
							apList.get(0).end,
							metaJson
						);
					} catch (Throwable t) {
					}

					aboModel.addAbo(
						prod.getGroup(),
						prod,
						start,
						apList.get(0).end,
						serverAccountId,
						orderId,
						gpProductId
					).commit();
				}

				//start from 2nd item
				for(int i = 1; i < apList.size(); i++) {

					AutoAboPeriod ap = apList.get(i);

					if(!aboModel.hasAbo(
						prod.getGroup(),
						prod,
						ap.start,
						ap.end
					)) {

						try {

							P4PTracking.PurchaseJson metaJson =
								new P4PTracking.PurchaseJson(serverAccountId);

							metaJson.setRestored(true);

							try {
								metaJson.put("is_renewal", "1");
							} catch (Throwable t) {
							}

							metaJson.setOriginalStoreProduct(gpProductId);
							metaJson.setOrderId(orderId);

							PdfDocument firstDoc = prod.getGroup().nearestDocument(ap.start);

							tracking.trackPurchase(
								prod.getProductId(),
								P4PTracking.PURCHASE_TYPE.AUTORENEWAL,
								firstDoc.getDocumentId(),
								prod.getGroup().getId(),
								ap.start,
								ap.end,
								metaJson
							);
						} catch (Throwable t) {
						}

						aboModel.addAbo(
							prod.getGroup(),
							prod,
							ap.start,
							ap.end,
							serverAccountId,
							orderId,
							gpProductId
						).commit();
					}
				}

				// Persists all periods added in this call.
				aboModel.save();
			} catch(Throwable t) {
			}
		}
	}

	/**
	 * Re-syncs the model from the platform, then reports coupon-granted items to tracking. The
	 * sync runs even when result is null. Tracking only happens when the result is non-empty and
	 * the sync succeeded.
	 */
	public void redeemCoupons(Vector<Platform.CouponRedeemResult> result) {

		P4PTracking.PURCHASE_TYPE type = P4PTracking.PURCHASE_TYPE.COUPON;

		// all change accesses to app model are synchronized
		// server sync is synced too
		synchronized (this) {

			boolean sync_ok = syncFromPlatform(appState, aboModel, getArchiveModel(), true, true);

			if(result == null) {
				return;
			}

			try {

				if(result.size() == 0 || !sync_ok) {
					return;
				}

				PdfPlaces p = appState.getPdfPlaces();

				Objects.requireNonNull(ClientConfig.instance);

				// Only the first result's coupon code is used. For example, code "abc12" matches
				// items whose product id is "COUPON-ABC12", ignoring case.
				String coupon_sku = "COUPON-" + result.get(0).couponCode.toUpperCase();

				Calendar cal = Calendar.getInstance();

				for(AboModel.Item i : aboModel.getItems()) {

					if(!i.getProductId().equalsIgnoreCase(coupon_sku))
						continue;

					P4PTracking.PurchaseJson t_json =
						new P4PTracking.PurchaseJson(i.getOrigin());

					if(i instanceof AboModel.DocItem) {

						AboModel.DocItem di = (AboModel.DocItem)i;

						// A coupon document item is tracked as valid for one day from its own from
						// date.
						cal.setTime(di.getFrom());
						cal.add(Calendar.DAY_OF_YEAR, 1);

						tracking.trackPurchase(
							coupon_sku,
							type,
							di.getDocId(),
							di.getGroupId(),
							di.getFrom(),
							cal.getTime(),
							t_json
						);
					} else if(i instanceof AboModel.AboItem) {

						AboModel.AboItem ai = (AboModel.AboItem)i;
						// For an abo item, the tracked issue is the group document nearest to the
						// abo's start. If the group is missing, the exception stops the remaining
						// items through the catch below.
						PdfDocument firstDoc = p.getGroupById(ai.getGroupId()).nearestDocument(ai.getFrom());

						tracking.trackPurchase(
							coupon_sku,
							type,
							firstDoc.getDocumentId(),
							ai.getGroupId(), //groupId
							ai.getFrom(),    //t_on
							ai.getTo(),      //t_off
							t_json
						);
					}
				}
			} catch(Throwable t) {
			}
		}
	}

	/**
	 * removes stale downloads from DocAccessFileter dac
	 *
	 * @param dac
	 */
	public synchronized void cleanupDownloads(DocAccessFilter dac) {

		// Each download directory name is expected to be a numeric document id. A name that does
		// not parse throws, is caught, and leaves that directory untouched.
		for(ZipDir d : ZipDlManager.getInstance().listDirs()) {

			try {

				int doc_id = Integer.parseInt(d.getName());

				//try to resolve doc from reference
				PdfDocument doc = appState.getPdfPlaces().getDocumentById(doc_id);

				//try from archive (docs are deleted from system after expiring)
				if(doc == null)
					doc = getArchiveModel().getDocumentById(doc_id);

				//no doc can be found
				if(doc == null) {

					d.delete();

					continue;
				}

				//ref was ok but doc can not be accessed anymore
				if(!((AboModel)dac).isAccessible(doc)) {

					instance.getArchiveModel().remove(doc);

					d.delete();

					//remove from bookmarks
					if(BookmarksManager.getInstance() != null) {

						BookmarksManager.getInstance().removeDocBookmarks(doc.getDocumentId());
					}
				}

			} catch(Throwable t) {
			}
		}
	}

	/**
	 * Rebuilds the abo model from the platform's payment list. Document, abo, bundle, coupon and
	 * external-abo items are cleared every time, but print items are cleared only when delete is
	 * set. A copy of them is kept so that matching entries can be reused. With syncArchive the
	 * archive is reset too. Returns the result of saving the model.
	 */
	public synchronized boolean syncPurchases(List<Platform.PaymentsResult> result,
			AppState s, AboModel model, ArchiveModel archive,
			boolean syncArchive, boolean delete) {

		model.clearDocItems();
		model.clearAboItems();
		model.clearBundleItems();
		model.clearCouponItems();
		model.clearExternalAbos();

		ArrayList remainingPrintItems =
			new ArrayList<>(model.getPrintItems());

		if(delete)
			model.clearPrintItems();

		if(syncArchive)
			archive.reset(true);

		for(Platform.PaymentsResult pr : result) {

			// Payments for groups that the loaded places do not know are skipped.
			PdfGroup group = s.getPdfPlaces().getGroupById(pr.groupId);
			if(group == null)
				continue;

			//product id might be known but not the doc id e.g. print-item
			AboProduct abo_product = group.getProduct(pr.productId);

			// An unknown product id is handled only when it is date-specific and has purchases, or
			// when it is a print abo and delete is set. Every other unknown product is skipped by
			// the continue below.
			if(abo_product == null) {

				Vector<Platform.PaymentResultPurchase> vec = pr.purchases;

				//only do this for date-specific purchases
				if(vec != null && !vec.isEmpty() &&
					AboProduct.isDateSpecific(pr.productId)
				) {

					// Only the first purchase of such a payment is used. A temporary AboProduct is
					// built for it from the payment's product id and subscription period.
					Platform.PaymentResultPurchase pp = pr.purchases.firstElement();

					Calendar cal = Calendar.getInstance();
					cal.setTime(pp.parsedDate);
					cal.add(Calendar.DAY_OF_YEAR, pp.days);

					AboProduct newProduct = new AboProduct(
						group,
						pr.productId,
						pr.subscriptionPeriod
					);

					// A non-negative issue id makes this a document purchase, resolved from the
					// group or else from the archive. With no document found, nothing is added.
					if(pr.issueId >= 0) {

						//try referenced issue
						PdfDocument doc = group.getDocumentById(pr.issueId);

						if(doc == null)
							doc = archiveModel.getDocumentById(pr.issueId);

						if(doc != null) {

							String origin = pp.transactionId;
							// Without a transaction id, the origin falls back to the restored-abo
							// prefix plus the product id.
							if(origin == null)
								origin = ClientConfig.instance.restoredAboPrefix + newProduct.getProductId();

							model.addDocPurchase(doc, newProduct, origin, pp.gpToken, pp.originalStoreProductId);
						}

						continue;
					}

					String origin = pp.transactionId;
					if(origin == null)
						origin = ClientConfig.instance.restoredAboPrefix + newProduct.getProductId();

					// A negative issue id stores an abo running from the purchase date for its day
					// count.
					model.addAbo(group, newProduct, pp.parsedDate, cal.getTime(), origin, pp.gpToken, pp.originalStoreProductId);

					continue;
				}

				//Print Abo
				if(pr.productId.startsWith("PrintAbo.") && delete && delete) {

					String[] d1 = Platform.parsePrintAboArgs(pr.productId);

					// Print abos whose arguments do not parse, or which are already present, are
					// skipped.
					if(d1 == null || model.findPrintItem(pr.productId) != null)
						continue;

					//now try match with previously know items and reuse if matched
					AboModel.Item i = model.matchPrintItem(pr.productId, remainingPrintItems);

					// A previous print item that matches and belongs to the same group is re-added
					// as it was, keeping the SKU and price it already had.
					if(i != null &&
						i.getGroupId() == pr.groupId
					) {

						//match => skip re-needing to retrieve remote sku/price
						((List) model.getPrintItems()).add((Object) i);

						continue;
					}

					model.addPrintAbo(
						group,
						d1[0],
						d1[1],
						pr.purchases.firstElement().parsedDate
					);
				}

				continue;
			}

			Calendar cal = Calendar.getInstance();

			// For a known product each purchase is handled on its own. The end date is the
			// purchase date plus its days, for example 1st plus 30 days gives the 31st.
			for(Platform.PaymentResultPurchase pp : pr.purchases) {

				cal.setTime(pp.parsedDate);
				cal.add(Calendar.DAY_OF_YEAR, pp.days);

				//general abo
				if(abo_product.getType().ordinal() != 1) {

					for(PdfGroup g : s.getPdfPlaces().getGroups()) {

						if(g.hasProduct(abo_product.getProductId())) {

							String origin = pp.transactionId;
							if(origin == null)
								origin = ClientConfig.instance.restoredAboPrefix + abo_product.getProductId();

							model.addAbo(
								g,
								abo_product,
								pp.parsedDate,
								cal.getTime(),
								origin,
								pp.gpToken, pp.originalStoreProductId
							);
						}
					}
				}

				//single purchase
				else {

					//check for existence of doc
					PdfDocument doc = group.getDocumentById(pr.issueId);

					if(doc == null)
						doc = archiveModel.getDocumentById(pr.issueId);

					//try matching on date
					if(doc == null) {

						//see if this document can be purchased
						doc = group.findDocument(pp.parsedDate);

						if(doc != null) {

							AboProduct p = doc.findSinglePurchaseProduct();

							if(p == null || !p.getProductId().equalsIgnoreCase(pr.productId)) {
								//no match
								doc = null;
							}
						}
					}

					if(doc != null) {

						String origin = pp.transactionId;
						if(origin == null)
							origin = ClientConfig.instance.restoredAboPrefix + pr.issueId;

						model.addDocPurchase(
							doc,
							abo_product,
							origin,
							pp.gpToken, pp.originalStoreProductId
						);
					} else {
						if(ClientConfig.featureEnabled) {}
					}

					if(ClientConfig.featureEnabled) {}
				}
			}
		}

		//process external abos
		ArrayList<ExternalAbo> extAboList =
			(ArrayList<ExternalAbo>)ExternalAbo.getAll();

		// External abos are appended after platform payments. getAll's result is cast to
		// ArrayList, so it must be one.
		if(!extAboList.isEmpty()) {

			for(ExternalAbo ea : extAboList) {

				model.addExternalAbo(ea);
			}
		}

		// Expired entries are only removed when delete is set. The removal uses the appState
		// field, not the s parameter.
		if(delete)
			model.removeExpired(appState);

		return model.save();
	}

	/**
	 * Checks whether a store purchase can be applied as a single-issue purchase. Returns true when
	 * it is already known or has just been applied. Returns false for an unknown product, a
	 * product that is not a single purchase, a consumable product, a product with no matching
	 * document, or any exception.
	 */
	public synchronized boolean buySinglePurchase(String productId, String serverAccountId,
			String reportId, String gpProductId) {

		try {

			//check for known purchase
			if(aboModel.isKnownPurchase(productId)) {
				return true;
			}

			AboProduct p = appState.getPdfPlaces().getProductByKey(productId);

			if(p == null) {
				return false;
			}

			if(p.getType() != AboProduct.TYPE.SINGLE_PURCHASE) {
				return false;
			}

			if(p.isConsumable()) {
				return false;
			}

			PdfDocument doc = p.getGroup().documentForProduct(p);

			if(doc != null) {

				P4PTracking.PurchaseJson metaTags = new P4PTracking.PurchaseJson(serverAccountId);

				metaTags.setRestored(true);
				metaTags.setOriginalStoreProduct(gpProductId);
				metaTags.setOrderId(reportId);

				// The restored single purchase is tracked as valid from the document's release
				// date to one day later.
				Calendar cal = Calendar.getInstance();
				cal.setTime(doc.getReleaseDate());
				cal.add(Calendar.DAY_OF_YEAR, 1);

				tracking.trackPurchase(
					p.getProductId(),  //productId
					null,
					doc.getDocumentId(),       //docId
					doc.getGroupId(),  //groupId
					doc.getReleaseDate(),
					cal.getTime(),
					metaTags
				);

				// The purchase is applied through a newly built tag without starting a download.
				// applyPurchase then kicks off asynchronous processing.
				applyPurchase(new PurchaseTag(p, doc, reportId, gpProductId),
						serverAccountId, false);

				return true;
			}

			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Sends one abo-model item to the platform and applies the answer to it. The item kind decides
	 * the call. Abo and document items return whether the platform reported them as active. Print
	 * items, and abo items whose group is gone, return true. Any other kind returns false.
	 * onItemBought runs after every handled kind, whatever the outcome.
	 */
	public synchronized boolean buyItem(AboModel.Item item) {

		boolean featureEnabled = false;

		if(item instanceof AboModel.AboItem) {

			AboModel.AboItem abo_item = (AboModel.AboItem)item;

			// The day count sent to the platform is the span between the abo's from and to dates
			// as computed by AboModel.daysBetween.
			int num_days = AboModel.daysBetween(abo_item.getFrom(), abo_item.getTo());

			PdfGroup group = appState.getPdfPlaces().getGroupById(abo_item.getGroupId());

			if(group == null) {
				return true;
			}

			// Without a start date or a nearest document, the issue id sent is 0.
			PdfDocument doc = abo_item.getFrom() != null ? group.nearestDocument(abo_item.getFrom()) : null;

			int issueId = (doc != null) ? doc.getDocumentId() : 0;

			Platform.PlatformResult pr =
					Platform.buyProduct(
							abo_item.getProductId(),            //productid
							num_days,
							abo_item.getGroupId(),              //paperId
							issueId,                            //issueId
							abo_item.getFrom(),                 //validFrom
							abo_item.getOrigin(),               //origin
							appState.getMainJson().getPaymentsBuyV2(), //platform paysys id
							abo_item.getOrderId(),
							abo_item.getGpProductId(),
							abo_item.getPrice(),
							abo_item.getSignature()
					);

			boolean trackedActive;

			if(pr.success && ((Platform.PaymentsBuyResult)pr.data).success) {

				P4PTracking.PurchaseJson t_json =
					new P4PTracking.PurchaseJson(item.getOrigin());

				t_json.setAmount(item.getPrice());
				t_json.setGpToken(item.getSignature());
				t_json.setOriginalStoreProduct(item.getGpProductId());
				t_json.setOrderId(item.getOrderId());

				// A result with mode 0 for an abo longer than one day is tracked with "is_sandbox"
				// and with the item's own dates. Every other successful result is tracked with the
				// start and end dates the server returned.
				if(
					((Platform.PaymentsBuyResult)pr.data).mode == 0 && (num_days > 1)
				) {

					try {
						t_json.put("is_sandbox", "1");
					}
					catch(Throwable t) {
					}

					tracking.trackPurchase(
						abo_item.getProductId(),
						null,
						((Platform.PaymentsBuyResult)pr.data).pdfDocumentId,
						((Platform.PaymentsBuyResult)pr.data).pdfPlaceId,
						abo_item.getFrom(),
						abo_item.getTo(),
						t_json
					);
				}
				else {

					tracking.trackPurchase(
						abo_item.getProductId(),
						null,
						((Platform.PaymentsBuyResult)pr.data).pdfDocumentId,
						((Platform.PaymentsBuyResult)pr.data).pdfPlaceId,
						((Platform.PaymentsBuyResult)pr.data).startDate,
						((Platform.PaymentsBuyResult)pr.data).endDate,
						t_json
					);
				}

				abo_item.applyResult(((Platform.PaymentsBuyResult)pr.data));

				trackedActive = ((Platform.PaymentsBuyResult)pr.data).isActive();
			} else {
				trackedActive = false;
			}

			// Outcome handling. A successful result is applied and its active flag becomes the
			// return value. An unsuccessful result that is neither active nor pending is still
			// applied. A pending result leaves the item unchanged. A failed call returns false,
			// because trackedActive is only set on success.
			if(pr.success) {

				if(((Platform.PaymentsBuyResult)pr.data).success) {

					abo_item.applyResult((Platform.PaymentsBuyResult)pr.data);

					featureEnabled = ((Platform.PaymentsBuyResult)pr.data).isActive();
				}
				else if(!((Platform.PaymentsBuyResult)pr.data).isActive()) {

					if(!((Platform.PaymentsBuyResult)pr.data).isPendingStatus()) {
						abo_item.applyResult((Platform.PaymentsBuyResult)pr.data);
					}
				}
				else {
					featureEnabled = trackedActive;
				}
			} else {
				featureEnabled = trackedActive;
			}

			onItemBought();

			return featureEnabled;
		}

		if(item instanceof AboModel.DocItem) {

			AboModel.DocItem doc_item = (AboModel.DocItem)item;

			// A document item is always sent with a count of 1 and its own document id as the
			// issue.
			Platform.PlatformResult pr =
					Platform.buyProduct(
							doc_item.getProductId(),            //productid
							1,
							doc_item.getGroupId(),              //paperId
							doc_item.getDocId(),                //issueId
							doc_item.getFrom(),                 //validFrom
							doc_item.getOrigin(),               //origin
							appState.getMainJson().getPaymentsBuyV2(), //platform paysys id
							doc_item.getOrderId(),
							doc_item.getGpProductId(),
							doc_item.getPrice(),
							doc_item.getSignature()
					);

			if(pr.success) {

				if(((Platform.PaymentsBuyResult)pr.data).success) {

					P4PTracking.PurchaseJson t_json = new P4PTracking.PurchaseJson(item.getOrigin());

					t_json.setAmount(item.getPrice());
					t_json.setGpToken(item.getSignature());
					t_json.setOriginalStoreProduct(item.getGpProductId());
					t_json.setOrderId(item.getOrderId());

					tracking.trackPurchase(
							doc_item.getProductId(),
							null,
							((Platform.PaymentsBuyResult)pr.data).pdfDocumentId,
							((Platform.PaymentsBuyResult)pr.data).pdfPlaceId,
							((Platform.PaymentsBuyResult)pr.data).startDate,
							((Platform.PaymentsBuyResult)pr.data).endDate,
							t_json
					);

					doc_item.applyResult(((Platform.PaymentsBuyResult)pr.data));

					featureEnabled = ((Platform.PaymentsBuyResult)pr.data).isActive();
				}
				else if(!((Platform.PaymentsBuyResult)pr.data).isActive()) {

					if(!((Platform.PaymentsBuyResult)pr.data).isPendingStatus()) {
						doc_item.applyResult((Platform.PaymentsBuyResult)pr.data);
					}
				}
			}

			onItemBought();

			return featureEnabled;
		}

		if(item instanceof AboModel.PrintAboItem) {

			AboModel.PrintAboItem p_item = (AboModel.PrintAboItem)item;

			// A print abo is sent with count 0 and without order, SKU, price or signature. It is
			// only marked processed when the platform accepts it.
			Platform.PlatformResult pr =
					Platform.buyProduct(
							p_item.getProductId(),              //productid
							0,
							p_item.getGroupId(),                //paperId
							p_item.getIssueId(),                //issueId
							p_item.getFrom(),                   //validFrom
							p_item.getOrigin(),                 //origin
							appState.getMainJson().getPaymentsBuyV2(), //platform paysys id
							null,
							null,
							null,
							null
					);

			if(pr.success && ((Platform.PaymentsBuyResult)pr.data).success) {

				P4PTracking.PurchaseJson t_json = new P4PTracking.PurchaseJson(item.getOrigin());

				tracking.trackPurchase(
						p_item.getProductId(),
						P4PTracking.PURCHASE_TYPE.PRINTABO,
						((Platform.PaymentsBuyResult)pr.data).pdfDocumentId,
						((Platform.PaymentsBuyResult)pr.data).pdfPlaceId,
						((Platform.PaymentsBuyResult)pr.data).startDate,
						((Platform.PaymentsBuyResult)pr.data).endDate,
						t_json
				);

				p_item.markProcessed();
			}

			onItemBought();

			return true;
		}

		return false;
	}

	/**
	 * Registers or refreshes the app id with the server named in the main JSON. Returns null when
	 * the request fails or the result is not successful. A changed id, or a normal answer, stores
	 * the new values, re-syncs the models and restores store purchases. A new or reset id also
	 * records this device in the backed-up device list and may flag the first start. An answer
	 * equal to the stored one returns at once without syncing.
	 */
	public Platform.AppIdGetResult fetchAppId(boolean reremindChanges)  {

		String conf_url = appState.getMainJson().getAppIdUrl();

		Settings.getInstance().ensureAppId();

		SimpleDateFormat sdf = Platform.dateFormat;

		Platform.AppIdGetResult ret;
		boolean serverop_ok;

		try {

			// The request URL is the configured URL plus "?push_enabled=1" or "=0", depending on
			// whether a push token exists, plus "&old_udid=<hash>" when a stored device hash is
			// present.
			String paramList = conf_url + "?push_enabled="
				+ ((PushManager.getInstance().hasToken()) ? "1" : "0")
			;

			//check if a known builtin id is present
			try {
				String old_udid = Settings.getInstance().getDeviceIdHash();
				if (old_udid != null && old_udid.length() > 0) {
					paramList = paramList + "&old_udid=" + old_udid;
				}
			} catch (Throwable t) {
			}

			HttpHelper.Response<String> r1 = HttpHelper.fetch(paramList);

			if(r1.isSuccess()) {

				ret = new Platform.AppIdGetResult(r1.getBody());

				serverop_ok = true;
			} else {

				ret = new Platform.AppIdGetResult();

				serverop_ok = false;
			}
		} catch(Throwable t) {

			ret = null;
			serverop_ok = false;
		}

		// ret is null when the request threw, and in that case serverop_ok is false, so the
		// short-circuit stops ret.success from being read on null.
		if(!serverop_ok || !ret.success) {
			return null;
		}

		if(ret.changed) {

			// A changed id is stored, passed to SSO, and the models are re-synced before the
			// reset-flag URL is called.
			Settings.getInstance().setAppId(ret.appId);

			if(hasSso()) {
				sso.updateSsoId(ret.ssoId);
			}

			//fetch docs and other stuff and try to find docs
			syncFromPlatform(appState, aboModel, archiveModel, reremindChanges, true);

			String verifyUrl = appState.getMainJson().getSetResetFlagUrl();

			String newAppId = ret.appId;

			Settings.getInstance().ensureAppId();

			try {

				HttpHelper.Response<String> r2 = HttpHelper.fetch(verifyUrl);

				if(r2.isSuccess()) {

					// The reset-flag response is read as a JSON array whose first object carries a
					// "status". Anything other than "ok" only reads the error text, and all
					// failures here are swallowed.
					JSONObject jo = new JSONArray(r2.getBody()).getJSONObject(0);

					if(!jo.getString("status").equalsIgnoreCase("ok")) {

						jo.optString("error", "error");
					}
				}
			} catch(Throwable t) {
			}
		}
		//old id was un-registered
		else if(ret.isNew || ret.isReset) {

			Settings.getInstance().setAppId(ret.appId);

			if(hasSso()) {
				sso.updateSsoId(ret.ssoId);
			}

			//fetch docs and other stuff and try to find docs
			syncFromPlatform(appState, aboModel, archiveModel, reremindChanges, true);

			// Purchases are restored after the new id has been synced, so that restored purchases
			// meet the updated model.
			instance.restorePurchases();

			//we get a list of old hashes for the current device
			SharedPreferences dh_prefs =
				getSharedPreferences("backup_appPreferences",
					MODE_PRIVATE
				);

			// The stored set is copied into a new HashSet because Android does not allow changing
			// the instance returned by getStringSet.
			Set<String> hashes = new HashSet<String>(dh_prefs.getStringSet(
				"prefAppRunnedOnDevicesSet",
				new HashSet<String>()
			));

			//get new hash for this device
			DeviceIdentificationHash dih = new DeviceIdentificationHash(this);

			Iterator<String> hashesIterator = hashes.iterator();

			while(hashesIterator.hasNext()) {

				String device_info = hashesIterator.next();
				// Each stored entry and the current identifier are expected to hold at least five
				// "-"-separated fields. A match needs fields 0, 2, 3 and 4 to be equal. Field 1 is
				// compared but does not decide the match.
				String current_device_hash = dih.getIdentifier();

				if (device_info == null || current_device_hash == null) {
					continue;
				}

				//compare all of the older device_info to current hash
				String[] first_fps = device_info.split("-");
				String[] second_fps = current_device_hash.split("-");

				boolean same_bt_fp = first_fps[0].equals(second_fps[0]);
				boolean same_arch = first_fps[1].equals(second_fps[1]);
				boolean same_android_id = first_fps[2].equals(second_fps[2]);
				boolean same_device_id = first_fps[3].equals(second_fps[3]);
				boolean same_dev_name = first_fps[4].equals(second_fps[4]);

				//the app already ran on this device
				if (same_bt_fp && same_android_id && same_device_id && same_dev_name) {
					// A device that is already known returns here, so firstStart stays false and
					// no first-start event is posted.
					return ret;
				}
			}

			// The new device identifier is saved and the backup manager is told that the data
			// changed, so the list can travel to a reinstall.
			hashes.add(dih.getIdentifier());

			dh_prefs.edit().putStringSet(
				"prefAppRunnedOnDevicesSet",
				hashes
			).commit();

			//trigger backup
			BackupManager.dataChanged(getPackageName());

			firstStart = true;

			//fire analytics event
			EV.post("evAppFirstStartOnThisDevice", null);

			return ret;
		}
		else if(ret.sameAsStored) {

			return ret;
		}
		//normal case
		else {

			if(hasSso()) {
				sso.updateSsoId(ret.ssoId);
			}

			//fetch docs and other stuff and try to find docs
			syncFromPlatform(appState, aboModel, archiveModel, reremindChanges, true);
		}

		// Reached by the changed and normal branches, which both restore purchases after syncing.
		instance.restorePurchases();

		return ret;
	}

	/**
	 * Swaps in a new app state and rebuilds SSO from it. An SSO equal to the current one keeps the
	 * existing object. A failure while building it clears SSO, so hasSso turns false.
	 */
	synchronized void updateState(AppState newS) {

		appState = newS;

		try {
			SSO newSso;
			if (sso == null) {
				newSso = new SSO(newS);
			} else {
				newSso = new SSO(newS);
				if (newSso.equals(sso)) {
					return;
				}
			}

			sso = newSso;

		} catch (Throwable t) {
			sso = null;
		}
	}

	/**
	 * Starts downloading a document's archive and records it in the archive model. Returns true
	 * only when a download actually started.
	 */
	public boolean downloadDocument(PdfDocument doc) {

		try {
			P4PStorageManager.Storage s = P4PStorageManager.getInstance().getPrimaryStorage(true);

			boolean lowMemory;

			// Storage that is missing or not mounted skips the space check, and the download goes
			// on.
			if(s != null && s.isMounted()) {

				long size = doc.getPdfSize();

				//require two and a half times the document size
				lowMemory = s.getAvailableBytes() < (size << 1) + (size >> 1);
			} else {
				lowMemory = false;
			}

			if(lowMemory) {

				P4PActivity a = activity;

				String m = getString(R.string.lowMemoryWarning);
				String ok = getString(R.string.ok);

				// Without an activity this throws, the catch below swallows it, and the download
				// proceeds as if there were enough space.
				Objects.requireNonNull(a);

				AlertDialog.Builder builder =
					new AlertDialog.Builder(a);

				if (m != null) {
					builder.setMessage(m);
				}

				if (ok == null) {
					builder.setPositiveButton(android.R.string.ok, null);
				} else {
					builder.setPositiveButton(ok, null);
				}

				builder.create().show();

				return false;
			}
		} catch(Throwable t) {
		}

		ArchiveModel archiveModel = instance.getArchiveModel();

		ZipDir dir = getDownloadDir(doc);

		ZipDownload down = dir.obtainDownload(true);

		down.addCompletedListener(this);

		// The document is added to the archive and saved before the download starts, so it is
		// listed even while the download is still running.
		archiveModel.add(doc, true);

		archiveModel.save();

		// Marked downloaded only when the document is bought outright or its group has an active
		// abo at the current server time.
		if(aboModel.isPurchased(doc) ||
				aboModel.hasActiveAbo(doc.getGroup(), Settings.getInstance().getServerTime())
		) {

			aboModel.markDownloaded(doc);
		}

		// A directory in state 3 is not downloaded again, and the method returns false.
		if(dir.getState() != 3) {

			//zipped ppd-files
			if(PdfDocument.isPpd(dir.getContentType())) {

				// Zipped PPD content gets an extra parts download using the document's zip URL
				// template and the current secure-download setting.
				down.addPartsDownload(new PdfPPDService.PPDPartsDownload(
					dir.getDir(),          //folder
					doc.getZipUrl(),
					doc.getZipPathTemplate(),        //url template
					isSecureDownload(),
					false
				));
			}

			if(down.tryStart()) {

				// A started download is reported to tracking, with a flag that says whether the
				// app was not active at that moment.
				tracking.setIssueTracked(
					doc.getDocumentId(),
					!GlobalAppMonitor.isActive(),
					instance.getTimeSeconds()
				);

				return true;
			}
		}

		return false;
	}

	/*
	 * triggers the init timeout
	 */
	protected void startInitTimeout() {

		if(initTimeout != null)
			return;

		P4PActivity a = activity;

		if(a == null)
			return;

		AppInitTimout t = new AppInitTimout();

		initTimeout = t;

		if(ClientConfig.featureEnabled) {}

		t.attach(a);

		new Thread(new P4PActivity.DelayedUiTaskRunner(a, 60000, t)).start();
	}

	/**
	 * Records a probe abo granted for a document. The origin reads "android.probeAbo.<group unique
	 * key>.<release date in ISO format>". From and to dates come from AboModel.getBuyDates using
	 * the probe result's current date. The abo is added to the root group, processing starts
	 * asynchronously, and a download follows when dl is set.
	 */
	public void onProbeAbo(PdfDocument doc, Platform.ProbeAboResult r, boolean dl) {

		AboProduct ap = doc.getGroup().getRootGroup().getProduct(r.productId);

		String origin = ClientKeyUtil.builder("android.probeAbo.")
			.append(doc.getGroup().getProperties().getUniqueKey())
			.append(".")
			.append(ClientConfig.isoDateFormat.format(doc.getReleaseDate()))
			.toString();

		AboModel.BuyDates bd =
				AboModel.getBuyDates(ap, r.currentDate, doc);

		//any product type is memorized to server
		instance.aboModel.addAboPurchase(
				doc.getGroup().getRootGroup(),
				ap,
				bd.from,
				bd.to,
				origin,
				null, null,
				null, null
		);

		instance.startProcessing(true);

		if(dl)
			downloadDocument(doc);
	}

	/**
	 * Fills the shared tracking parameters. Throws IllegalStateException when Settings, the app id
	 * or the push manager is missing, so callers must wait until these exist. "anonymous" is "1"
	 * when tracking is anonymized and "0" otherwise, and "app_build_type" is always "0".
	 */
	public void fillTrackingParams(Map<String, Object> params) {

		if(Settings.getInstance() == null) {
			throw new IllegalStateException();
		}

		String accountUid = Settings.getInstance().getAppId();

		if(accountUid == null) {
			throw new IllegalStateException();
		}

		if(PushManager.getInstance() == null) {
			throw new IllegalStateException();
		}

		String accountSsoId = Settings.getInstance().getSsoId();

		String pushEnabled = (PushManager.getInstance().isPushEnabled() ? "1" : "0");
		String buildOpt = Integer.toString(0);
		String unreg = !tracking.isAnonymized() ? "0" : "1";

		//static opt
		params.put("app_type", "p4p");
		params.put("app_build_type", buildOpt);

		//dynamic opt
		params.put("push_enabled", pushEnabled);
		params.put("app_id", accountUid);
		params.put("sso_id", accountSsoId);
		params.put("anonymous", unreg);
	}

	/**
	 * Adds a purchase described by a tag to the abo model, then starts asynchronous processing so
	 * the platform is told. Product type ordinal 1 becomes a single document purchase. Ordinals 3
	 * to 8 become abos whose dates come from getBuyDates at the current server time. Any other
	 * type adds nothing, but still triggers processing and returns true. Only a null tag returns
	 * false.
	 */
	public boolean applyPurchase(PurchaseTag pt, String accountUid, boolean downloadDoc) {

		if(pt == null) {
			return false;
		}

		if(ClientConfig.featureEnabled) {}

		switch (pt.getProduct().getType().ordinal()) {

			case 1: {

				aboModel.addSinglePurchase(
					pt.getDocument(),
					pt.getProduct(),
					accountUid,
					pt.getSkuId(),
					pt.getSkuName(),
					pt.getPriceText(), pt.getSignature()
				);
			}
			break;

			//abo purchases
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8: {

				AboModel.BuyDates bDates =
						AboModel.getBuyDates(pt.getProduct(), Settings.getInstance().getServerTime(), pt.getDocument());

				aboModel.addAboPurchase(
					pt.getGroup(),
					pt.getProduct(),
					bDates.from, bDates.to,
					accountUid,
					pt.getSkuId(),
					pt.getSkuName(),
					pt.getPriceText(), pt.getSignature()
				);
			}
			break;

			default:
				break;
		}

		instance.startProcessing(true);

		if(downloadDoc)
			downloadDocument(pt.getDocument());

		return true;
	}

	/**
	 * A locale that differs from the state's locale code invalidates the state. The abo
	 * description texts are reloaded so they follow the new configuration. Errors are swallowed.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {

		super.onConfigurationChanged(configuration);

		try {
			if(appState != null && !configuration.locale.toString().equals(appState.getLocaleCode())) {
				appState.invalidate();
			}

			ClientConfig.aboDescriptionTexts = getAboTexts();
		} catch(Throwable t) {
		}
	}

	/**
	 * Runs once per process. The order matters: the singleton and ClientConfig must exist before
	 * the version check and tracking set-up read them, and P4PTracking is created last.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		ActivityManager.RunningAppProcessInfo info = P4PLibUtils.findRunningProcessInfo(getApplicationContext());

		Log.e("AppLifeCycle", ClientKeyUtil.builder("App.onCreate: ").append(info.processName).toString());

		boolean isMainProcess = info.processName.equals(getMainProcessName());

		//separate WebView data directory for every non-main process
		if(Build.VERSION.SDK_INT >= 28 && !isMainProcess) {

			String mainName = getMainProcessName();
			String suffix;

			if(info.processName.startsWith(mainName)) {
				suffix = info.processName.substring(mainName.length());
			} else {
				suffix = info.processName;
			}

			Log.i("AppLifeCycle", "WebView.setDataDirectorySuffix(" + suffix + ")");

			WebView.setDataDirectorySuffix(suffix);
		}

		if(P4PConsts.instance == null) {
			P4PConsts.init();
		}

		System.currentTimeMillis();

		instance = this;

		NetworkMonitor.init(this);

		ClientConfig.instance = createConfig();
		ClientConfig.aboDescriptionTexts = getAboTexts();

		int logLevel = FLog.level;

		Objects.requireNonNull(ClientConfig.instance);

		String versionName;

		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch(Throwable t) {
			Log.e("getAppVersion", "Error", t);
			versionName = "0.0.0";
		}

		String configVersion = ClientConfig.instance.getAppVersion();

		// The installed version name must start with the configured app version, otherwise
		// start-up fails. For example "3.2.1" passes with config "3.2" but fails with "3.3". A
		// version name that cannot be read becomes "0.0.0".
		if(!versionName.startsWith(configVersion)) {
			throw new IllegalArgumentException("app version IS: " + configVersion + " SHOULD BE: " + versionName);
		}

		InappBrowserActivity.checkDeclaredInManifest(this);

		TrackingManager.init(this);

		P4PLifeTracker.Initializer initializer = P4PLifeTracker.createInitializer(this, this, true);

		List trackingIds = ClientConfig.getTrackingIds();

		// Configured tracking ids are combined with the app, library and global ids from
		// P4PConsts. Without configured ids, only those three are used.
		if(trackingIds != null && trackingIds.size() > 0) {

			ArrayList allIds = new ArrayList<>(trackingIds);

			allIds.add(P4PConsts.instance.appTrackingId);
			allIds.add(P4PConsts.instance.libTrackingId);
			allIds.add(P4PConsts.instance.globalTrackingId);

			String[] ids = new String[allIds.size()];

			initializer.setTrackingIds(P4PConsts.instance.trackerUrl, (String[]) allIds.toArray(ids));
		} else {

			P4PConsts consts = P4PConsts.instance;

			initializer.setTrackingIds(consts.trackerUrl, consts.appTrackingId, consts.libTrackingId, consts.globalTrackingId);
		}

		initializer.setSiteName(ClientConfig.instance.getSiteName() == null
			? ClientConfig.instance.getSiteName()
			: ClientConfig.instance.getSiteName());

		initializer.setLoggingEnabled(!ClientConfig.featureEnabled);

		// A process whose name differs from the package name puts the tracker into multi-process
		// mode.
		if(!getPackageName().equals(info.processName)) {

			int trackerMode = P4PLifeTracker.mode;

			Log.e("P4PLifeTracker", ClientKeyUtil.builder("setNotInMainProcess(), now is: ").append(info.processName).toString());

			initializer.setMultiProcess();
		}

		initializer.initialize();

		this.tracking = new P4PTracking(this, false);
	}

	/**
	 * Goes through the singleton, so it needs both instance and its state to be set.
	 */
	protected void invalidateState() {

		//rebuild whole state instance
		instance.appState.invalidate();

		Log.i("AppLifeCycle", "state invalidated");
	}

	/**
	 * Reacts to the end of app initialisation. It dismisses the timeout popup, sets the license
	 * key for the Google Play payment implementation, and clears initTask once the state is no
	 * longer pending. It then handles the status code. Codes 3, 100, -1, -1000 and -1001 show
	 * their own reaction and return early. Other codes post the init-done event, hand the state to
	 * the activity and show pending in-app messages.
	 */
	public synchronized void onAppInitFinished() {

		try {
			// With no timeout pending this throws on null, and the catch ignores it.
			initTimeout.dismiss();
		} catch (Throwable t) {
		}

		initTimeout = null;

		AppState as = appState;

		if(as != null) {

			try {

				// The license key is only taken from the main JSON for status codes 1 and 2.
				if(PayLib.getInstance() != null &&
					(as.getStatusCode() == 1 || as.getStatusCode() == 2)
				) {

					String signatureHash = as.getMainJson().getLicenseKey();

					if(signatureHash != null &&
						PayLib.getInstance() instanceof PayLibGooglePlayApi
					) {
						PayLib.setLicenseKey(signatureHash);
					}
				}
			} catch (Throwable t) {
			}
		}

		// Keeping initTask while the state is pending stops initApp from starting a second init
		// task.
		if(appState != null && !appState.isPending()) {

			initTask = null;
		}

		if(appState == null) {

			// A missing state is replaced by a placeholder with status -1000. The status branches
			// below are skipped for it in this call, so the init-done event is still posted.
			appState = new AppState(-1000);
		}
		else {

			if(appState.getStatusCode() == 3) {

				try {
					// Status 3 is passed to onAppIdChanged. The base version throws
					// IllegalStateException caused by NoSuchMethodException, which is rethrown so
					// a subclass that forgot to override it fails visibly. Other failures are
					// ignored.
					onAppIdChanged(appState.appIdResult.appId);
				} catch (IllegalStateException ise) {

					if (ise.getCause() instanceof NoSuchMethodException) {
						throw ise;
					}
				} catch (Throwable t) {
				}

				return;
			}

			if(appState.getStatusCode() == 100 && activity != null) {

				MainJSON json = appState.getMainJson();
				String updateUrl = json.getAndroidStoreLink();

				activity.showMessageDialog(null, json.getUpdateText(), updateUrl);

				return;
			}

			if(appState.getStatusCode() == -1 && activity != null) {

				activity.showNoNetworkDialog();

				return;
			}

			// Status -1000 shows a loading error whose button or cancel exits the app. Status
			// -1001 below uses finish listeners instead. Both return only when an activity exists,
			// otherwise the code falls through to the event.
			if(appState.getStatusCode() == -1000 && activity != null) {

				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.appLoadingError);
					builder.setNegativeButton(R.string.ok, new P4PActivity.ExitAppClickListener(activity));
					builder.setOnCancelListener(new P4PActivity.ExitAppCancelListener(activity));
					builder.create().show();
				} catch (Throwable t) {
				}

				return;
			}

			if(appState.getStatusCode() == -1001 && activity != null) {

				try {
					AlertDialog.Builder builder =
						new AlertDialog.Builder(activity);

					builder.setMessage(R.string.appLoadingErrorNoAmazonEnv);
					builder.setNegativeButton(R.string.ok, new P4PActivity.FinishClickListener(activity));
					builder.setOnCancelListener(new P4PActivity.FinishCancelListener(activity));
					builder.create().show();
				} catch (Throwable t) {
				}

				return;
			}

			if(appState.getStatusCode() == 2 && activity != null) {

				try {
					// The loaded-from-cache message is shown once, then the flag is cleared.
					// Status 1 re-arms it so a later cached start shows it again.
					if(P4PActivity.showCacheMessage) {

						activity.showDialog(0, R.string.appLoadedFromCache, R.string.OK, null);

						P4PActivity.showCacheMessage = false;
					}
				} catch (Throwable t) {
				}

				if(ClientConfig.featureEnabled) {}
			} else if(appState.getStatusCode() == 1) {

				P4PActivity.showCacheMessage = true;

				if(ClientConfig.featureEnabled) {}
			}
		}

		EV.post("evAppInitDone", appState);

		// This local shadows the activity field and is read again through getActivity.
		final P4PActivity activity = getActivity();

		if(activity != null) {

			// The state-ready task is posted to the activity's decor view, so it runs on the UI
			// thread after this method returns.
			UITask t0 = new P4PActivity.StateReadyTask(activity, appState);
			t0.attach(activity);
			activity.getWindow().getDecorView().post(t0);
			activity.getWindow().getDecorView().postInvalidate();
		}

		//InAppMessages
		if(ClientConfig.inAppDialogLayout != 0 &&
				activity != null &&
				activity.isActivityResumed() && appState != null &&
				appState.getMainJson().isInAppMsg()
		) {

			List<InappMessage> msgs = InappMsgService.getInstance().getPendingMessages();

			for(int inm = 0; inm < msgs.size(); inm++) {

				final InappMessage msg = msgs.get(inm);

				if(!msg.getType().equals("COUPON"))
					continue;

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						new InappMessageCouponTask().execute(
								new InappMessage[]{ msg }
						);
					}
				});
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if(getActivity() != null) {

						getActivity().layoutShowNewInappMessages(null);
					}
				}
			});
		}

		// Hello messages only need the layout and a resumed activity, not the main JSON flag.
		if(ClientConfig.inAppMessageLayout != 0 &&
			activity != null && activity.isActivityResumed()) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (getActivity() != null) {

						getActivity().layoutShowNewHelloMessages(null);
					}
				}
			});
		}
	}

	/**
	 * Does nothing while updateState has left SSO null.
	 */
	public void refreshSso() {

		if(!hasSso()) {
			return;
		}

		sso.refreshSsoState();
	}

	public static SharedPreferences.Editor getPreferencesEditor() {

		return getPreferences().edit();
	}

	public static App getInstance() {

		return instance;
	}

	public static ScheduledExecutorService getDelayedExecutor() {

		return delayedExecutor;
	}

	public static ScheduledExecutorService getScheduledExecutor() {

		return scheduledExecutor;
	}

	public Class<?> getMainActivityClass() {

		return mainActivityClass;
	}

	public AppState getAppState() {

		return appState;
	}

	public UpdateableTextAssets getTextAssets() {

		return textAssets;
	}

	/**
	 * Returns timestamp of now as seconds
	 */
	public long getTimeSeconds() {

		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Starts or finishes app initialisation. Returns true while an init is running or has just
	 * been started, and false when the state was already usable and has been finished. A change of
	 * account drops the current state first. Statuses 1, 2 and 3 count as usable. Without a
	 * payment library it returns false and does nothing.
	 */
	public synchronized boolean initApp(boolean quick) {

		Boolean isReInit = Boolean.FALSE;

		//account changed - drop the old state
		if(appState != null && !Settings.getInstance().getAccountUid().equals(appState.getAccountUid())) {

			appState = null;
		}

		boolean ok = appState != null &&
			(
				appState.getStatusCode() == 1 ||
				appState.getStatusCode() == 2 ||
				appState.getStatusCode() == 3
			);

		if(initTask == null) {

			if(PayLib.getInstance() == null)
				return false;

			PayLib.getInstance().connect();

			// When the publisher open check succeeds, any existing state is invalidated and a
			// forced init task starts.
			if(Settings.openForPublisher(getApplicationContext(), "NULL_ACCOUNT_UID")) {

				Boolean forceInit = Boolean.TRUE;

				if(appState != null) {
					appState.invalidate();
				}

				(initTask = new AppInitAsyncTask("NULL_ACCOUNT_UID", false)).execute(new Boolean[]{ forceInit });

				return true;
			}

			// A usable state is finished right away unless quick is set. A missing or invalid
			// state, or a quick call, still starts an init task. The return value is then the
			// negation of ok, so a quick call on a usable state returns false even though a task
			// was started.
			if(ok && !quick) {
				onAppInitFinished();
			}

			if(appState == null || !appState.isValid() || quick) {

				(initTask = new AppInitAsyncTask("NULL_ACCOUNT_UID", ok)).execute(new Boolean[]{ isReInit });
			}

			return (!ok);
		}

		// With an init task already running, only a usable state on a non-quick call finishes.
		// Every other call reports the init as still running.
		if(ok && !quick) {

			onAppInitFinished();

			return false;
		}

		return true;
	}

	protected void initPayLib() {

		PayLib.initNoPayLib(this);
	}

	/**
	 * Loads the per-account abo and archive models and creates the push manager from files under
	 * the external files directory. File names come from the account uid. The abo model is keyed
	 * with the first derived key, while the archive and push data use the second, each derived
	 * from the account uid plus the database suffix. The hooks run after their model has loaded.
	 */
	public synchronized void loadAccountModels(String accountUid) {

		String dbSuffix = Settings.getDbSuffix();
		String aboPath = Settings.getFileName(accountUid, "am");
		String archivePath = Settings.getFileName(accountUid, "arch");

		File f = new File(getExternalFilesDirectory(), aboPath);
		File f2 = new File(getExternalFilesDirectory(), archivePath);

		(aboModel = new AboModel(
				f.getAbsolutePath(),
				ClientConfig.instance.deriveFirstKey(
						accountUid + dbSuffix
				)
		)).load();

		onAboModelLoaded(aboModel);

		(archiveModel =
				new ArchiveModel(
						f2.getAbsolutePath(),
						ClientConfig.instance.deriveSecondKey(
								accountUid + dbSuffix
						)
				)).load();

		//////PUSH/////

		String pushPath = Settings.getFileName(accountUid, "push");

		PushManager.create(
			new File(getExternalFilesDirectory(), pushPath).getAbsolutePath(),
			ClientConfig.instance.deriveSecondKey(
				accountUid + dbSuffix
			)
		);

		onArchiveLoaded(archiveModel);
	}

	/**
	 * Initializes the app components, can be run only once.
	 */
	public void initComponents() {

		// Any failure leaves initialized false, so a later call repeats the whole set-up.
		// ZipDlManager is initialised from the primary storage picked above.
		try {

			if (initialized)
				return;

			GlobalAppMonitor.init(this);

			P4PStorageManager sm = P4PStorageManager.getInstance();

			//determine current device storage by utilizing paths
			P4PStorageManager.Storage s = sm.getPrimaryStorage(true);

			System.currentTimeMillis();

			//base thumb manager
			ThumbsManager.init(getApplicationContext(), getExternalCacheDir());

			//base image manager
			ImageManager.init(getApplicationContext(), getExternalCacheDir());

			System.currentTimeMillis();

			ZipDlManager.initFromStorage(getApplicationContext(), s);

			System.currentTimeMillis();

			textAssets = new UpdateableTextAssets(getApplicationContext());

			System.currentTimeMillis();

			initPayLib();

			initialized = true;
		} catch(Throwable t) {
		}
	}

	/**
	 * Runs right after the abo model has loaded and before the archive model is loaded.
	 */
	protected void onAboModelLoaded(AboModel aboModel) {
	}

	protected void onAccountChanged(String aboPath, String archivePath) {
	}

	/**
	 * Runs after the archive has loaded and the push manager has been created.
	 */
	protected void onArchiveLoaded(ArchiveModel archivePath) {
	}

	/**
	 * Called after every buyItem attempt, whatever its outcome.
	 */
	protected void onItemBought() {
	}

	public void onPurchasesUpdated() {
	}

	protected void onStateLoaded() {
	}

	/**
	 * Called by GlobalAppMonitor once no component of the app has been active for a while.
	 */
	public void onAppIdle() {
	}

	public P4PTracking getTracking() {

		return tracking;
	}

	/**
	 * Returns the state unchanged by default.
	 */
	public AppState transformState(AppState as) {
		return as;
	}

	/**
	 * The base version always throws IllegalStateException caused by NoSuchMethodException, the
	 * same kind onAppInitFinished rethrows, so subclasses that use the app id must override it.
	 */
	@Override
	public void onUnregistered(boolean result) {

		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
	}

	/**
	 * Starts a store purchase only when the SKU equals the product id, ignoring case. The
	 * consumable flag is copied from the product and the developer payload is cleared. A mismatch
	 * returns null without contacting PayLib.
	 */
	public String purchaseSku(Activity activity, PayLib.PayLibPurchaseListener listener, AboProduct product, SkuItem item, Object t) {

		if(item.getSku().equalsIgnoreCase(product.getProductId())) {

			item.setConsumable(product.isConsumable());

			item.setDeveloperPayload(null);
		}
		else {
			return null;
		}

		return PayLib.getInstance().purchase(activity, listener, item, t);
	}

	@Override
	public void onCompleted(ZipDownload down) {
	}

	/**
	 * Fetches the payment list from the URL in the main JSON and rebuilds the model from it.
	 * Returns false when the fetch fails, without touching the model.
	 */
	public boolean syncFromPlatform(AppState as, AboModel aboModel, ArchiveModel archiveModel, boolean syncArchive, boolean delete) {

		Platform.PlatformResult pRes = Platform.getPayments(as.getMainJson().getPaymentsList());

		if(pRes.success) {

			return syncPurchases(
					(List<Platform.PaymentsResult>)pRes.data,
					as, aboModel, archiveModel,
					syncArchive, delete
			);
		}

		return false;
	}

	/**
	 * A smallest screen width of 530 dp or more counts as a tablet, so 600 gives true and 360
	 * gives false. An undefined width is treated as a tablet.
	 */
	public boolean isTablet() {

		Configuration c = getResources().getConfiguration();

		int val = c.smallestScreenWidthDp;

		if(val == Configuration.SCREEN_WIDTH_DP_UNDEFINED)
			return true;

		return (val >= 530);
	}

	public void restorePurchases() {

		// This object is passed as the restore listener.
		PayLib.getInstance().restorePurchases(this, null);
	}

	public AboModel getAboModel() {

		return aboModel;
	}

	/**
	 * The purchases: the abo model.
	 */
	public AboModel getPurchaseManager() {

		return aboModel;
	}

	//processes items we got from server response
	public synchronized void processItems(Vector<AboModel.Item> itemsToProcess) {

		try {
			for (int i = 0; i < itemsToProcess.size(); i++) {

				buyItem(itemsToProcess.get(i));
			}
		} catch(Throwable t) {
		}

		aboModel.save();

		reloadThread = null;
	}

	void setActivity(P4PActivity activity) {

		this.activity = activity;
	}

	public void onAppIdChanged(String paramString) {
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
	}

	public void setMainActivityClass(Class<?> mainActivityClass) {

		this.mainActivityClass = mainActivityClass;
	}

	public synchronized ArchiveModel getArchiveModel() {

		return archiveModel;
	}

	protected abstract ClientConfig createConfig();

	public SSO getSso() {

		return sso;
	}

	public boolean hasSso() {

		return sso != null;
	}

	public void notifyDocAccessUpdated() {

		EV.post("evDocAccessUpdated", null);
	}

	/**
	 * Processes pending abo items when there are some and no run is active. Returns true when
	 * processing started. The async thread calls the synchronized processItems, so it waits until
	 * this call has released the monitor. The synchronous path runs inline, because the monitor is
	 * re-entrant.
	 */
	public synchronized boolean startProcessing(boolean async) {

		final Vector items = aboModel.getPendingItems();

		if(items.size() != 0 && reloadThread == null) {

			if(async) {

				(reloadThread = new Thread() {

					@Override
					public void run() {

						processItems(items);
					}
				}).start();
			} else {

				processItems(items);
			}

			return true;
		}

		return false;
	}

	protected boolean isTrackingDisabled() {

		return false;
	}

	/**
	 * Resource texts are read in the current locale, which is why onConfigurationChanged rebuilds
	 * them.
	 */
	public AboProduct.AboDescriptionTexts getAboTexts() {

		return new AboProduct.AboDescriptionTexts(

				//single purchases are mainly magazines
				getText(R.string.product_singlepurchase),

				//probe-abo product description
				getText(R.string.product_probeabo_day),
				getText(R.string.product_probeabo_days),

				getText(R.string.product_abo_xdays),
				getText(R.string.product_abo_month),
				getText(R.string.product_abo_xmonths),
				getText(R.string.product_abo_year)
		);
	}

	protected abstract String getMainProcessName();

	/**
	 * Android returns null here when shared storage is not available, which would make File paths
	 * built from it relative.
	 */
	public File getExternalFilesDirectory() {

		return getApplicationContext().getExternalFilesDir(null);
	}

	public P4PActivity getActivity() {

		return activity;
	}

	//popup offered while the app init takes too long
	class AppInitTimout extends UITask {

		AlertDialog dialog;

		boolean cancelled = false;

		@Override
		protected void perform() {

			try {

				if(!cancelled) {

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);

					builder.setMessage(R.string.appInitTimeoutPopupMsg);

					builder.setPositiveButton(R.string.appInitTimeoutPopupWaitOpt,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

								try {
									P4PActivity a = App.this.getActivity();
									UITask task = App.this.initTimeout;

									if(ClientConfig.featureEnabled) {}

									Objects.requireNonNull(a);

									task.attach(a);

									new Thread(new P4PActivity.DelayedUiTaskRunner(a, 60000, task)).start();
								} catch (Throwable t) {
								}
							}
						});

					builder.setNegativeButton(R.string.appInitTimeoutPopupExitOpt,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

								try {
									P4PAsyncTask task = App.this.initTask;

									if(task != null) {

										synchronized (task) {
											System.exit(0);
										}
									}
								} catch (Throwable t) {
								}
							}
						});

					(dialog = builder.create()).setCanceledOnTouchOutside(false);

					dialog.setCancelable(true);

					dialog.show();

					return;
				}
			} catch (Throwable t) {
				return;
			}

			try {
				// With no dialog shown yet this throws on null, and the catch ignores it.
				dialog.cancel();
				dialog = null;
			} catch (Throwable t) {
			}
		}

		/**
		 * Marks the task cancelled before running it on the UI thread, so that run takes the
		 * cancel path. A null activity throws here, which onAppInitFinished catches.
		 */
		public void dismiss() {

			cancelled = true;

			activity.runOnUiThread(this);
		}
	}
}
