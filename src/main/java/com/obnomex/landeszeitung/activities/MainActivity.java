/*
 * Main screen, with two fragment hosts: `container` for content screens that replace each other,
 * and `fullscreen_container` for start, buy and some info screens, which join the back stack. Most
 * screens are created on first use and cached in fields, so later calls reuse the same instance.
 * Issue opening runs through access and download checks to the reader, a download, the buy screen
 * or a free-issue purchase. The activity also builds the feedback mail and shows hello, update and
 * end-of-life messages. Back presses go to drawer settings first, then the current fragment, then
 * an in-app message, then the default.
 */
package com.obnomex.landeszeitung.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AlphaAnimation;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.landeszeitung.FCMIntentService;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.databinding.MainActivityBinding;
import com.obnomex.landeszeitung.databinding.TopBarBinding;
import com.obnomex.landeszeitung.fragments.ArchiveFragment;
import com.obnomex.landeszeitung.fragments.BookmarksFragment;
import com.obnomex.landeszeitung.fragments.BuyFragment;
import com.obnomex.landeszeitung.fragments.HomeFragment;
import com.obnomex.landeszeitung.fragments.InfoFragment;
import com.obnomex.landeszeitung.fragments.LZInAppMessageDialogFragment;
import com.obnomex.landeszeitung.fragments.LoginDialogFragment;
import com.obnomex.landeszeitung.fragments.LuneburgerFragment;
import com.obnomex.landeszeitung.fragments.NavigationDrawerFragment;
import com.obnomex.landeszeitung.fragments.OnlineArchiveFragment;
import com.obnomex.landeszeitung.fragments.SearchFragment;
import com.obnomex.landeszeitung.fragments.StartFragment;
import com.obnomex.landeszeitung.fragments.ThemenArticlesFragment;
import com.obnomex.landeszeitung.fragments.ThemenMonitorFragment;
import com.obnomex.landeszeitung.fragments.ThemenMonitorNewThemeDialogFragment;
import com.obnomex.landeszeitung.util.LogUtils;
import com.obnomex.landeszeitung.views.animations.AnimationUtils;
import com.obnomex.landeszeitung.xmlfeatures.Article;
import com.obnomex.landeszeitung.xmlfeatures.ThemenMonitorManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.FreeIssuePurchaseListener;
import com.obnomex.p4p.PurchaseFreeIssueTask;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.PushService;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.util.download.zip.ZipDir;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends LuneburgerActivity implements View.OnClickListener, FreeIssuePurchaseListener {

	private final static String TAG = LogUtils.makeLogTag(MainActivity.class);

	private StartFragment startFragment;
	private SearchFragment searchFragment;
	private ThemenMonitorFragment themenMonitorFragment;
	private ThemenArticlesFragment themenArticlesFragment;
	private ThemenMonitorNewThemeDialogFragment themenMonitorNewThemeDialogFragment;
	private HomeFragment homeFragment;
	private ArchiveFragment archiveFragment;
	private BookmarksFragment bookmarksFragment;
	private LoginDialogFragment loginDialogFragment;
	private OnlineArchiveFragment onlineArchiveFragment;
	/**
	 * Numbering differs from the info types: 1 holds data safety, 2 imprint, 3 terms and 4 help,
	 * as assigned in showInfoFragment.
	 */
	private InfoFragment infoFragment1;
	private InfoFragment infoFragment3;
	private InfoFragment infoFragment2;
	private InfoFragment infoFragment4;

	private NavigationDrawerFragment navigationDrawerFragment;

	/**
	 * Set in onCreate; every view access below assumes onCreate has run.
	 */
	private MainActivityBinding binding;

	/**
	 * initComponents runs before the app state is read. Without a state, the start screen is
	 * pushed into the fullscreen container. With a state, home is shown only on a fresh launch,
	 * because on recreation the fragment manager restores the container's fragment itself. The
	 * drawer fragment is looked up only after setContentView, so it can be found in the layout.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.binding = MainActivityBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		binding.mainTopBar.topBarBurgerButton.setOnClickListener(this);
		binding.mainTopBar.topBarLogo.setOnClickListener(this);
		binding.mainTopBar.topBarOnlineArchivButton.setOnClickListener(this);

		App.getInstance().initComponents();

		if (App.getInstance().getAppState() == null) {
			if (this.startFragment == null) {
				this.startFragment = new StartFragment();
			}
			replaceFullscreenFragment(this.startFragment);
		} else if (savedInstanceState == null) {
			showHome();
		}

		NavigationDrawerFragment navigationDrawerFragment = getNavigationDrawerFragment();
		navigationDrawerFragment.setDrawerLayout(binding.drawerLayout);

	}

	@Override
	protected boolean isHelloFullScreen() {
		// Fullscreen is chosen purely by comparing the configured message layout with the
		// fullscreen layout resource.
		return ClientConfig.inAppMessageLayout == R.layout.hello_message_dialog_fullscreen;
	}

	/**
	 * Decides between the buy screen and a free-issue purchase. An accessible document, or one
	 * whose main product is inactive, opens BuyFragment in the fullscreen container with the issue
	 * id under "kIssueId". Otherwise the document is stored as pending on the app object and a
	 * PurchaseFreeIssueTask starts, with this activity as its FreeIssuePurchaseListener.
	 */
	public void purchaseDocument(final PdfDocument doc) {
		AboModel aboModel = App.getInstance().getAboModel();

		if (aboModel.isAccessible(doc) || !doc.isMainProductActive()) {

			final Fragment buyFragment = new BuyFragment();
			final Bundle b = new Bundle();
			b.putInt("kIssueId", doc.getDocumentId());
			buyFragment.setArguments(b);
			replaceFullscreenFragment(buyFragment);

		} else {
			LuneburgerApp.getInstance2().setPendingDocument(doc);

			// purchase free issue
			if (doc.isMainProductActive()) {
				new PurchaseFreeIssueTask(doc, null, true, this).executeOnAppExecutor((Void) null);
			}

		}
	}

	/**
	 * The lookup is repeated on each call until the fragment is found, after which the cached
	 * reference is returned.
	 */
	public NavigationDrawerFragment getNavigationDrawerFragment() {
		if (this.navigationDrawerFragment == null) {
			this.navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
		}
		return this.navigationDrawerFragment;
	}

	public void showBookmarks() {
		if (this.bookmarksFragment == null) {
			this.bookmarksFragment = new BookmarksFragment();
		}
		showInContainer(this.bookmarksFragment, true);
	}

	/**
	 * Anything in the fullscreen container is first closed through this class's onBackPressed, so
	 * drawer settings or the current fragment may consume that press instead of popping the
	 * screen.
	 */
	public void showHome() {
		if (getSupportFragmentManager().findFragmentById(R.id.fullscreen_container) != null) {
			onBackPressed();
		}

		if (this.homeFragment == null) {
			this.homeFragment = new HomeFragment();
		}
		showInContainer(this.homeFragment, true);
	}

	/**
	 * Each type keeps its own cached instance. An id that matches no case leaves infoFragment
	 * null, and nothing is shown.
	 */
	public void showInfoFragment(final int fragmentId) {

		InfoFragment infoFragment = null;
		switch (fragmentId) {

			case InfoFragment.INFO_TYPE_DATASAFETY:
				if (this.infoFragment1 == null) {
					this.infoFragment1 = new InfoFragment();
				}

				try {
					final Bundle b = new Bundle();
					b.putInt("info_fragment_id", InfoFragment.INFO_TYPE_DATASAFETY);
					this.infoFragment1.setArguments(b);
				} catch (IllegalStateException e) {
					// arguments cannot be set once the fragment is added
				}
				infoFragment = this.infoFragment1;
				break;

			case InfoFragment.INFO_TYPE_IMPRINT:
				if (this.infoFragment2 == null) {
					this.infoFragment2 = new InfoFragment();
				}

				try {
					final Bundle b = new Bundle();
					b.putInt("info_fragment_id", InfoFragment.INFO_TYPE_IMPRINT);
					this.infoFragment2.setArguments(b);
				} catch (IllegalStateException e) {
					// arguments cannot be set once the fragment is added
				}
				infoFragment = this.infoFragment2;
				break;

			case InfoFragment.INFO_TYPE_TERMS:
				if (this.infoFragment3 == null) {
					this.infoFragment3 = new InfoFragment();
				}

				try {
					final Bundle b = new Bundle();
					b.putInt("info_fragment_id", InfoFragment.INFO_TYPE_TERMS);
					this.infoFragment3.setArguments(b);
				} catch (IllegalStateException e) {
					// arguments cannot be set once the fragment is added
				}
				infoFragment = this.infoFragment3;
				break;

			case InfoFragment.INFO_TYPE_HELP:
				if (this.infoFragment4 == null) {
					this.infoFragment4 = new InfoFragment();
				}

				try {
					final Bundle b = new Bundle();
					b.putInt("info_fragment_id", InfoFragment.INFO_TYPE_HELP);
					this.infoFragment4.setArguments(b);
				} catch (IllegalStateException e) {
					// arguments cannot be set once the fragment is added
				}
				infoFragment = this.infoFragment4;
				break;

		}

		// While a fullscreen screen is open, the info page replaces it there and joins the back
		// stack; otherwise it goes into the content container without a back-stack entry.
		if(infoFragment != null) {
			if (getSupportFragmentManager().findFragmentById(R.id.fullscreen_container) != null) {
				replaceFullscreenFragment(infoFragment);
			} else {
				showInContainer(infoFragment, true);
			}
		}

	}

	public void showArchive() {
		if (this.archiveFragment == null) {
			this.archiveFragment = new ArchiveFragment();
		}

		showInContainer(this.archiveFragment, true);
	}

	public void showOnlineArchive() {
		if (this.onlineArchiveFragment == null) {
			this.onlineArchiveFragment = new OnlineArchiveFragment();
		}

		showInContainer(this.onlineArchiveFragment, true);
	}

	public void showSearch() {
		if (this.searchFragment == null) {
			this.searchFragment = new SearchFragment();
		}

		showInContainer(this.searchFragment, true);
	}

	/**
	 * A new fragment is built on each call so it carries the given articles. The cast needs
	 * listArticles to actually be an ArrayList, otherwise it throws ClassCastException. It is
	 * shown without the slide animation.
	 */
	public void showThemenArticles(List<Article> listArticles, String themeName) {
		this.themenArticlesFragment = new ThemenArticlesFragment();
		final Bundle b = new Bundle();
		b.putParcelableArrayList("articles_bundle", (ArrayList<? extends Parcelable>) listArticles);
		b.putString("theme_name_bundle", themeName);
		this.themenArticlesFragment.setArguments(b);

		showInContainer(this.themenArticlesFragment, false);
	}

	/**
	 * Back from a theme's article list to the Themenmonitor; from anywhere else back home.
	 */
	public void goBack() {
		if (getCurrentFragment() instanceof ThemenArticlesFragment) {
			showThemenMonitor();
		} else {
			showHome();
		}
	}

	/**
	 * Opens the buy screen for the issue the product unlocks. Unknown products, and products no
	 * issue of their group matches, do nothing.
	 */
	public void startPurchase(final String productId) {
		AppState appState = App.getInstance().getAppState();
		if (productId == null || appState == null || appState.getPdfPlaces() == null) {
			return;
		}
		// The product key is looked up in the current state's PDF places; the product's group then
		// picks the matching document.
		AboProduct product = appState.getPdfPlaces().getProductByKey(productId);
		if (product == null || product.getGroup() == null) {
			return;
		}
		PdfDocument doc = product.getGroup().documentForProduct(product);
		if (doc != null) {
			purchaseDocument(doc);
		}
	}

	public void showThemenMonitor() {
		if (this.themenMonitorFragment == null) {
			this.themenMonitorFragment = new ThemenMonitorFragment();
		}
		showInContainer(this.themenMonitorFragment, true);
	}

	/**
	 * The back-stack entry lets a back press pop this screen. executePendingTransactions applies
	 * the change at once, so the next findFragmentById(R.id.fullscreen_container) already sees it.
	 * Plain commit throws if the activity's state has already been saved.
	 */
	private void replaceFullscreenFragment(final Fragment f) {
		final FragmentTransaction t = getSupportFragmentManager().beginTransaction();

		t.replace(R.id.fullscreen_container, f);

		t.addToBackStack(null);
		t.commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Unlike fullscreen screens, these replacements are not added to the back stack.
	 * commitAllowingStateLoss lets them run even after the state is saved, at the risk of the
	 * change being lost on restore.
	 */
	private void showInContainer(final Fragment f, final boolean animate) {
		final FragmentTransaction t = getSupportFragmentManager().beginTransaction();

		if (animate) {
			t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}

		t.replace(R.id.container, f);
		t.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Returns false without an app state, or when no app can take the mail intent. Returns true
	 * when the intent is started, and also when the main JSON is missing, in which case no mail is
	 * sent.
	 */
	public boolean sendFeedbackMail() {
		AppState appState = App.getInstance().getAppState();
		if (appState == null) {
			return false;
		}

		MainJSON mainJSON = App.getInstance().getAppState().getMainJson();
		if (mainJSON == null) {
			return true;
		}

		// The recipient is looked up by the current language code, then by "de", and ends as an
		// empty string if both lookups fail.
		String recipient = mainJSON.getFeedbackEmails().get(Settings.getInstance().getLanguageCode());
		if (recipient == null) {
			recipient = mainJSON.getFeedbackEmails().get("de");
		}

		if (recipient == null || recipient.length() == 0) {
			recipient = "";
		}

		final StringBuilder deviceInfo = new StringBuilder();
		final Settings settings = Settings.getInstance();
		// With a device id hash, the hashed Android id gets it appended in parentheses, plus the
		// MD5 of the Wi-Fi MAC address when one is available, e.g. "A ( D; M )". Without it, only
		// the hashed Android id is used.
		String hashedAndroidId = settings.getHashedAndroidId();
		final String deviceIdHash = settings.getDeviceIdHash();
		if (deviceIdHash != null) {

			final String hashedMacAddresss = Settings.getWifiMacAddress(App.getInstance().getApplicationContext());
			if (hashedMacAddresss != null) {
				hashedAndroidId += " ( " + deviceIdHash + "; " + Settings.md5Hex(hashedMacAddresss) + " )";
			} else {
				hashedAndroidId += " ( " + deviceIdHash + " )";
			}
		} else {
			hashedAndroidId = settings.getHashedAndroidId();
		}
		deviceInfo.append(hashedAndroidId);

		if (ClientConfig.feedbackShowsAppId) {
			deviceInfo.append(" / " + Settings.getInstance().getAppId());
		}
		final StringBuilder screenInfo = new StringBuilder();
		// Masking leaves only the screen size bucket of the screen layout bits.
		final int screenLayout = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		final int denistyDpi = App.getInstance().getResources().getDisplayMetrics().densityDpi;

		// Density thresholds are the same for each size: ≤140 ldpi, ≤180 mdpi, ≤260 hdpi, >340
		// xxhdpi, else xhdpi. For example, a normal screen at 320 dpi gives "normal-xhdpi", and at
		// 480 dpi "normal-xxhdpi". Sizes outside the four buckets give "unknown screen".
		switch (screenLayout) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				if (denistyDpi <= 140) {
					screenInfo.append("small-ldpi");
				} else if (denistyDpi <= 180) {
					screenInfo.append("small-mdpi");
				} else if (denistyDpi <= 260) {
					screenInfo.append("small-hdpi");
				} else {
					if (denistyDpi > 340) {
						screenInfo.append("small-xxhdpi");
					} else {
						screenInfo.append("small-xhdpi");
					}
				}
				break;

			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				if (denistyDpi <= 140) {
					screenInfo.append("normal-ldpi");
				} else if (denistyDpi <= 180) {
					screenInfo.append("normal-mdpi");
				} else if (denistyDpi <= 260) {
					screenInfo.append("normal-hdpi");
				} else {
					if (denistyDpi > 340) {
						screenInfo.append("normal-xxhdpi");
					} else {
						screenInfo.append("normal-xhdpi");
					}
				}
				break;

			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				if (denistyDpi <= 140) {
					screenInfo.append("large-ldpi");
				} else if (denistyDpi <= 180) {
					screenInfo.append("large-mdpi");
				} else if (denistyDpi <= 260) {
					screenInfo.append("large-hdpi");
				} else {
					if (denistyDpi > 340) {
						screenInfo.append("large-xxhdpi");
					} else {
						screenInfo.append("large-xhdpi");
					}
				}
				break;

			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				if (denistyDpi <= 140) {
					screenInfo.append("xlarge-ldpi");
				} else if (denistyDpi <= 180) {
					screenInfo.append("xlarge-mdpi");
				} else if (denistyDpi <= 260) {
					screenInfo.append("xlarge-hdpi");
				} else {
					if (denistyDpi > 340) {
						screenInfo.append("xlarge-xxhdpi");
					} else {
						screenInfo.append("xlarge-xhdpi");
					}
				}
				break;

			default:
				screenInfo.append("unknown screen");
				break;
		}

		// Template arguments in order: full app version, OS release, manufacturer and model with
		// the screen label, device info, app name, and an empty string.
		final String body = String.format(getResources().getText(R.string.feedbackMailBodyTemplate).toString(),
				App.getInstance().getString(R.string.fullAppVersionFormat, ClientConfig.instance.appVersion, App.getInstance().getString(R.string.appRev), App.getInstance().getString(R.string.p4pLibRev)),
				Build.VERSION.RELEASE, Build.MANUFACTURER + " / " + Build.MODEL + " ( " + screenInfo.toString() + " )", deviceInfo, getString(R.string.app_name),
				"");

		// ACTION_SENDTO with a "mailto:" URI limits the chooser to email apps; the recipient
		// travels in EXTRA_EMAIL.
		final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(Uri.parse("mailto:"));
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.feedbackMailSubject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);

		try {
			startActivity(sendIntent);
			return true;
		} catch (ActivityNotFoundException exc) {
			return false;
		}
	}

	/**
	 * For an accessible document the download directory state decides: state 3 opens the reader at
	 * page -1 in the foreground, and state 0 stores the document as pending and starts its
	 * download. Any other state does nothing. Documents that are not accessible go to
	 * purchaseDocument.
	 */
	public void openDocument2(final PdfDocument doc) {
		final AboModel aboModel = App.getInstance().getAboModel();
		if (aboModel.isAccessible(doc)) {
			final ZipDir dl = App.getInstance().getDownloadDir(doc);

			if (dl.getState() == 3) {
				openPdf(doc, -1, false);
			} else if (dl.getState() == 0) {
				LuneburgerApp.getInstance2().setPendingDocument(doc);

				App.getInstance().downloadDocument(doc);
			}
		} else {
			purchaseDocument(doc);
		}
	}

	/**
	 * The online-archive button is visible only while an archive screen is current. It fades in
	 * over 1000 ms only from GONE, and fillAfter keeps it opaque after the animation ends.
	 */
	public void updateTopBarVisibility() {

		if (getCurrentFragment() instanceof ArchiveFragment || getCurrentFragment() instanceof OnlineArchiveFragment) {

			final View v1 = binding.mainTopBar.topBarOnlineArchivButton;
			if (v1.getVisibility() == View.GONE) {
				v1.setVisibility(View.VISIBLE);
				AlphaAnimation a1 = new AlphaAnimation(0, 1);
				a1.setDuration(1000);
				a1.setFillAfter(true);
				v1.startAnimation(a1);
			}

		} else {
			AnimationUtils.fadeOutView(binding.mainTopBar.topBarOnlineArchivButton);
		}

	}

	public void showLoginDialog() {
		if (loginDialogFragment == null) {
			loginDialogFragment = new LoginDialogFragment();
		}

		loginDialogFragment.show(getSupportFragmentManager(), "");
	}

	public void showNewThemeDialog() {
		if (themenMonitorNewThemeDialogFragment == null) {
			themenMonitorNewThemeDialogFragment = new ThemenMonitorNewThemeDialogFragment();
		}

		themenMonitorNewThemeDialogFragment.show(getSupportFragmentManager(), "");
	}

	@Override
	public void onClick(final View v) {
		final TopBarBinding topBar = binding.mainTopBar;
		if (v == topBar.topBarBurgerButton) {
			getNavigationDrawerFragment().openDrawer();
		} else if (v == topBar.topBarLogo) {
			showHome();
		} else if (v == topBar.topBarOnlineArchivButton) {
			if (!(getCurrentFragment() instanceof OnlineArchiveFragment)) {
				if (this.onlineArchiveFragment == null) {
					this.onlineArchiveFragment = new OnlineArchiveFragment();
				}
				showInContainer(this.onlineArchiveFragment, true);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		FCMIntentService.setEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		App.getInstance().initApp(false);
		FCMIntentService.setEnabled(true);

		// Restores the close button's opacity when the drawer was left open.
		if (getNavigationDrawerFragment().isDrawerOpen()) {
			this.binding.navigationDrawerCloseButton.setAlpha(1f);
		}
	}

	public View getOverlayView() {
		return this.binding.navigationDrawerCloseButton;
	}

	@Override
	public boolean openPdf(final PdfDocument Doc, final int pagenum, final boolean inBackground) {
		final PdfReader.Opener pdfOpener = createOpener(Doc, pagenum, inBackground);
		if (pdfOpener == null) {
			return false;
		}
		pdfOpener.setTitle(Doc.getName());

		boolean started = pdfOpener.start();
		if (started) {
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}

		return started;
	}

	@Override
	public void onStateReady(final AppState appState) {
		appState.getStatusCode();
		DirectPushManager.refreshPushState(appState);

		if (isActivityResumed()) {
			LuneburgerApp.getInstance2().loadDocSets();
		}

		if(appState.getStatusCode() == 1) {
			ThemenMonitorManager.getInstance().updateThemes(null);
			BookmarksManager.getInstance().reload();
		}

		PushService.fetchFcmToken();
	}

	/**
	 * Null when the container is empty or holds a fragment that is not a LuneburgerFragment, such
	 * as an in-app message dialog; callers then treat the screen as unknown.
	 */
	public LuneburgerFragment getCurrentFragment() {
		try {
			return (LuneburgerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		} catch (ClassCastException e) {
			return null;
		}
	}

	/**
	 * removes the InAppMessageDialogFragment shown in the container
	 *
	 * @param view
	 */
	public void layoutDismissDialog(View view) {
		// An empty container or a fragment of another type ends in the catch, and nothing is
		// dismissed.
		try {
			InAppMessageDialogFragment f = (InAppMessageDialogFragment) getSupportFragmentManager().findFragmentById(R.id.container);
			f.dismiss();
		} catch (Exception e) {
			String errMsg = "layoutDismissDialog exception: " + e;
		}
	}

	/**
	 * presents a dialog with all hello messages
	 *
	 * @param view
	 */
	@Override
	public void layoutShowAllHelloMessages(View view) {
		// Unlike layoutShowNewHelloMessages, every message is taken regardless of its shown flag.
		// The normal and end-of-life flags are reset and the update message is dismissed.
		if (ClientConfig.inAppMessageLayout == 0) {
			return;
		}

		AppState appState = App.getInstance().getAppState();
		if (appState != null && appState.isValid()) {
			HelloMessage hm = App.getInstance().getAppState().getMainJson().getHelloMessage();
			if (hm != null) {
				String helloMessageString = hm.getNormalMessage();
				hm.resetNormalShown();

				String updateMessageString = hm.getUpdateMessage();
				hm.dismissUpdateMessage();

				String eolMessageString = hm.getEolMessage();
				if (eolMessageString != null) {
					// The end-of-life message is kept only if an abo or print-abo item for the
					// current date has a product in the PDF places. Any exception during the
					// check, such as missing PDF places, leaves it dropped.
					boolean hasArchive = false;
					try {
						for (AboModel.Item item : App.getInstance().getAboModel().getItems(Settings.getInstance().getCurrentDate())) {
							// check if an abo item has a matching pdf place
							if ((item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) && App.getInstance().getAppState().getPdfPlaces().getProductByKey(item.getProductId()) != null) {
								hasArchive = true;
							}
						}
					} catch (Throwable e) {
						/* ignore */
					}
					// only keep the eol message if user has a matching abo
					if (hasArchive) {
						hm.resetEolShown();
					} else {
						eolMessageString = null;
					}
				}

				if (updateMessageString != null || helloMessageString != null || eolMessageString != null) {
					LZInAppMessageDialogFragment f = new LZInAppMessageDialogFragment();
					Bundle bundle = new Bundle();

					bundle.putInt("dialogLayoutResId", ClientConfig.inAppMessageLayout);
					bundle.putString("updateMessageString", updateMessageString);
					bundle.putString("helloMessageString", helloMessageString);
					bundle.putString("eolMessageString", eolMessageString);
					if (isHelloFullScreen()) {
						bundle.putBoolean("shouldDialogBeFullScreen", true);
					}
					f.setArguments(bundle);

					f.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
					// A non-zero ClientConfig.errorCount is used as the container view id, and the
					// dialog is added there inline; zero shows it as a normal dialog.
					if (0 != ClientConfig.errorCount) {
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.add(ClientConfig.errorCount, f);
						transaction.commit();
					} else {
						f.show(getSupportFragmentManager(), "");
					}
				}

			}
		}
	}

	/**
	 * presents a dialog with all NEW hello messages
	 *
	 * @param view
	 */
	@Override
	public void layoutShowNewHelloMessages(View view) {
		// do nothing if there is no layout
		if (ClientConfig.inAppMessageLayout == 0) {
			return;
		}

		AppState appState = App.getInstance().getAppState();
		if (appState == null || !appState.isValid()) {
			return;
		}

		// A message is taken only when its shown flag reports true, and the matching reset or
		// dismiss call follows. The end-of-life message also needs a matching abo item, as in
		// layoutShowAllHelloMessages. No dialog appears when none of the three messages remains.
		HelloMessage hm = appState.getMainJson().getHelloMessage();
		if (hm != null) {

			String helloMessageString = null;
			if (hm.isNormalShown()) {
				helloMessageString = hm.getNormalMessage();
				hm.resetNormalShown();
			}

			String eolMessageString = null;
			if (hm.isEolShown()) {
				eolMessageString = hm.getEolMessage();
				if (eolMessageString != null) {
					boolean hasArchive = false;
					try {
						for (AboModel.Item item : App.getInstance().getAboModel().getItems(Settings.getInstance().getCurrentDate())) {
							// check if an abo item has a matching pdf place
							if ((item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) && App.getInstance().getAppState().getPdfPlaces().getProductByKey(item.getProductId()) != null) {
								hasArchive = true;
							}
						}
					} catch (Throwable e) {
						/* ignore */
					}
					// only keep the eol message if user has a matching abo
					if (hasArchive) {
						hm.resetEolShown();
					} else {
						eolMessageString = null;
					}
				}
			}

			String updateMessageString = null;
			if (hm.isUpdateShown()) {
				updateMessageString = hm.getUpdateMessage();
				hm.dismissUpdateMessage();
			}

			if (updateMessageString != null || helloMessageString != null || eolMessageString != null) {

				LZInAppMessageDialogFragment f = new LZInAppMessageDialogFragment();
				Bundle bundle = new Bundle();

				bundle.putInt("dialogLayoutResId", ClientConfig.inAppMessageLayout);
				bundle.putString("updateMessageString", updateMessageString);
				bundle.putString("helloMessageString", helloMessageString);
				bundle.putString("eolMessageString", eolMessageString);
				if (isHelloFullScreen()) {
					bundle.putBoolean("shouldDialogBeFullScreen", true);
				}
				f.setArguments(bundle);

				f.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
				if (0 != ClientConfig.errorCount) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.add(ClientConfig.errorCount, f);
					transaction.commit();
				} else {
					f.show(getSupportFragmentManager(), "");
				}

			}
		}
	}

	/**
	 * Order: open drawer settings take the press first, then the current fragment's
	 * handleBackPress. If neither consumes it and the container holds no LuneburgerFragment, an
	 * in-app message in its own container is dismissed. Otherwise the default runs, popping a
	 * fullscreen screen or finishing the activity.
	 */
	@Override
	public void onBackPressed() {
		if (getNavigationDrawerFragment().isSettingsShown()) {
			getNavigationDrawerFragment().handleBackPress2();
		} else {
			LuneburgerFragment currentFragment = getCurrentFragment();
			if(currentFragment == null || !currentFragment.handleBackPress()) {
				if(currentFragment == null
						&& getSupportFragmentManager().findFragmentById(R.id.in_app_message_container) instanceof InAppMessageDialogFragment) {
					((InAppMessageDialogFragment) getSupportFragmentManager()
							.findFragmentById(R.id.in_app_message_container)).dismiss();
				} else {
					super.onBackPressed();
				}
			}
		}
	}
}
