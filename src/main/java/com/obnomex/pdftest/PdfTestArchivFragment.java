/*
 * Shows a grid of archived PDF documents and lets the user download, open or update each one, and
 * select downloaded ones for deletion. On resume it registers for evAppInitDone and asks the app
 * to initialise. When that event arrives, handleAppState either shows an update or error dialog or
 * rebuilds the adapter from the archive model. GridAdapter binds each row through ItemViewHolder,
 * which reads the download state of the document's ZipDir and listens for thumbnail and download
 * callbacks to refresh itself. EditModeController holds the edit flag and selection set that
 * clicks and bindings read; confirmed deletion runs ArchiveDeleteTask, and dismissing its progress
 * dialog reloads the archive.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadListener;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class PdfTestArchivFragment extends P4PFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		DialogInterface.OnDismissListener, EvReceiver {

	/**
	 * SimpleDateFormat is not thread-safe; this shared instance is used only by bind, which runs
	 * from getView on the UI thread.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	GridView gridView;
	View editButton;
	View editCancelButton;
	View editConfirmButton;
	EditModeController editModeController;
	GridAdapter gridAdapter;
	ProgressDialog progressDialog;

	/**
	 * Document and zoom flags picked in the long-click dialog; multiChoiceListener updates the
	 * flags and openClickListener reads them when Open is pressed.
	 */
	PdfDocument selectedDocument = null;
	boolean portraitZoom;
	boolean landscapeZoom;
	/**
	 * Opens selectedDocument with the zoom choices ticked in the dialog, instead of the group
	 * defaults that a plain tap uses.
	 */
	DialogInterface.OnClickListener openClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			PdfTestActivity act = (PdfTestActivity) getActivity();
			PdfDocument pd = selectedDocument;
			boolean portrait50Zoom = portraitZoom;
			boolean landscape50Zoom = landscapeZoom;
			PdfReader.Opener opener = act.createOpener(pd, 0, false);
			opener.setPortrait50Zoom(portrait50Zoom);
			opener.setLandscape50Zoom(landscape50Zoom);
			opener.start();
		}

	};
	/**
	 * Indices 0 and 1 follow the order of the items array built in onItemLongClick, portrait first
	 * and landscape second.
	 */
	DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			switch (which) {
			case 0:
				portraitZoom = isChecked;
				break;
			case 1:
				landscapeZoom = isChecked;
				break;
			}
		}

	};

	/**
	 * Replaced as a whole by reloadArchive and shared with the adapter built there.
	 */
	List<PdfDocumentArchived> archivedDocuments;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag is the holder set in getView, so its zipDir and document are those of the row's
		// last bind.
		ItemViewHolder ivh = (ItemViewHolder) view.getTag();
		if (editModeController.isEditing()) {
			// only documents that exist on the device can be selected for deletion
			if (ivh.zipDir.getState() != 0) {
				editModeController.toggleSelection(ivh.document);
			}
		} else {
			int state = ivh.zipDir.getState();
			switch (state) {
			// not downloaded yet
			case 0:
				Log.i("PDF_DOWNLOAD", ivh.zipDir.getCurrentFile());
				App.getInstance().downloadDocument(ivh.document);
				break;
			// download finished
			case 3:
				if (!ivh.document.isChanged()) {
					PdfTestActivity act = (PdfTestActivity) getActivity();
					PdfDocument pd = ivh.document;
					boolean portrait50Zoom = pd.getGroup().getProperties().isPortrait50Zoom();
					boolean landscape50Zoom = ivh.document.getGroup()
							.getProperties().isLandscape50Zoom();
					PdfReader.Opener opener = act.createOpener(pd, 0, false);
					opener.setPortrait50Zoom(portrait50Zoom);
					opener.setLandscape50Zoom(landscape50Zoom);
					opener.start();
				} else {
					// A changed document is added to the archive model again (second argument
					// true), its local ZipDir is deleted and a new download is started, so the
					// next bind shows it as downloading.
					App.getInstance().getArchiveModel()
							.add(ivh.document, true);
					ivh.zipDir.delete();
					App.getInstance().downloadDocument(ivh.document);
				}
				break;
			}
		}
		// invalidateViews makes the grid rebind its visible rows, so a new download state,
		// selection mark or label shows at once.
		gridView.invalidateViews();
	}

	@Override
	public boolean onEvent(String event, Object data) {
		// Events are ignored while isAdded() is false; isAdded() is checked again after
		// handleAppState because the dialogs there may end the activity.
		if (!isAdded())
			return false;
		if (event.equals("evAppInitDone")) {
			handleAppState((AppState) data);
			if (!isAdded())
				return false;
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App app = App.getInstance();
		// setRetainInstance(true) runs before initComponents(), so services start only after the
		// superclass setup done there.
		setRetainInstance(true);
		app.initComponents();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.pdftest_act_archive, container,
				false);
		gridView = (GridView) layout.findViewById(R.id.archGridView);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		editButton = layout.findViewById(R.id.archEditBtn);
		editCancelButton = layout.findViewById(R.id.archEditCancelBtn);
		editConfirmButton = layout.findViewById(R.id.archEditConfirmBtn);
		// Created once per view and passed through EditModeController to ArchiveDeleteTask; its
		// dismiss listener is what triggers the reload after deletion.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getText(R.string.deleteProgressText));
		// reload the archive once deletion has finished
		progressDialog.setOnDismissListener(this);
		// Confirm and Cancel are the views shown only in edit mode, while the Edit button is shown
		// only outside it; EditModeController.onClick swaps their visibility.
		editModeController = new EditModeController(editButton,
				editCancelButton, editConfirmButton, new View[] {
						editConfirmButton, editCancelButton },
				new View[] { editButton }, getText(R.string.deleteComfirmText),
				progressDialog);
		return layout;
	}

	/**
	 * Builds a new GridAdapter on each call instead of notifying the old one, so the first-item
	 * view cached in the old adapter is dropped along with it.
	 */
	protected void reloadArchive() {
		boolean offline = App.getInstance().getAppState().isOffline();
		archivedDocuments = App.getInstance().getArchiveModel()
				.getArchivedDocuments(offline,
						false, App.getInstance().getAboModel());
		gridAdapter = new GridAdapter(archivedDocuments);
		gridView.setAdapter(gridAdapter);
	}

	/**
	 * Status 100 shows the update text with the store link. Status -1 (network error) and -1000
	 * (loading error) show dialogs that finish the activity on OK or cancel. Any other code loads
	 * the archive, so only that path fills the grid.
	 */
	public void handleAppState(AppState as) {
		((PdfTestActivity) getActivity()).hideProgressDialog();
		if (as.getStatusCode() == 100) {
			MainJSON mj = as.getMainJson();
			((PdfTestActivity) getActivity()).showMessageDialog(null,
					mj.getUpdateText(), mj.getAndroidStoreLink());
		} else if (as.getStatusCode() == -1) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setMessage(getText(R.string.networkError)
					.toString());
			b.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			b.create().show();
		} else if (as.getStatusCode() == -1000) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setMessage(R.string.appLoadingError);
			b.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			b.create().show();
		} else {
			reloadArchive();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		reloadArchive();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only finished downloads outside edit mode open the zoom dialog; in every other case the
		// long click is reported as unhandled.
		if (editModeController.isEditing())
			return false;
		ItemViewHolder ivh = (ItemViewHolder) view.getTag();
		if (ivh.zipDir.getState() == 3) {
			selectedDocument = ivh.document;
			portraitZoom = selectedDocument.getGroup().getProperties()
					.isPortrait50Zoom();
			landscapeZoom = selectedDocument.getGroup().getProperties()
					.isLandscape50Zoom();
			CharSequence[] items = { "pdfPortrait50zoom",
					"pdfLandscape50zoom" };
			boolean[] checked = { portraitZoom, landscapeZoom };
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setMultiChoiceItems(items, checked, multiChoiceListener);
			b.setPositiveButton("Open", openClickListener);
			b.create().show();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume; onEvent checks isAdded, so events that arrive after the
		// fragment is detached are ignored.
		EV.register("evAppInitDone", this);
		// Loading is shown only when initApp reports that init has started; the result then
		// comes back through the evAppInitDone event.
		if (App.getInstance().initApp(false)) {
			// The archive model can be null before the app is initialised, so it is reloaded only
			// if it exists.
			if (App.getInstance().getArchiveModel() != null)
				App.getInstance().getArchiveModel().reload();
			((PdfTestActivity) getActivity()).showProgressDialog();
		}
	}

	/**
	 * Switches the fragment between normal and edit mode and collects the documents to delete.
	 * Confirming runs the delete task and leaves edit mode through the same path as Cancel.
	 */
	class EditModeController implements android.view.View.OnClickListener,
			android.content.DialogInterface.OnClickListener {

		private View editButton;
		private View cancelButton;
		private View confirmButton;
		private boolean editing = false;
		/**
		 * Documents chosen for deletion; cleared whenever edit mode is left.
		 */
		private HashSet<PdfDocument> selectedDocuments = new HashSet<PdfDocument>();
		private View[] normalViews;
		private View[] editViews;
		private AlertDialog deleteDialog;
		private ProgressDialog progressDialog;

		public EditModeController(View editButton, View cancelButton,
				View confirmButton, View[] editViews, View[] normalViews,
				CharSequence confirmTitle, ProgressDialog progressDialog) {
			this.editButton = editButton;
			editButton.setOnClickListener(this);
			this.cancelButton = cancelButton;
			cancelButton.setOnClickListener(this);
			this.confirmButton = confirmButton;
			confirmButton.setOnClickListener(this);
			this.normalViews = normalViews;
			this.editViews = editViews;
			// A single confirmation dialog is reused for every delete; both of its buttons call
			// back into onClick(DialogInterface, int).
			deleteDialog = new AlertDialog.Builder(getActivity())
					.setMessage(confirmTitle).setPositiveButton(R.string.yes, this)
					.setNegativeButton(R.string.no, this).create();
			this.progressDialog = progressDialog;
		}

		public boolean isEditing() {
			return editing;
		}

		public boolean isSelected(Object o) {
			return selectedDocuments.contains(o);
		}

		/** Returns true if now selected/false if now not selected */
		public boolean toggleSelection(PdfDocument d) {
			// Example: selecting A and then B enables Confirm; removing A leaves B, so Confirm
			// stays enabled; removing B as well empties the set and disables it.
			if (selectedDocuments.remove(d)) {
				if (selectedDocuments.size() == 0) {
					confirmButton.setEnabled(false);
					confirmButton.postInvalidate();
				}
				return false;
			} else {
				selectedDocuments.add(d);
				confirmButton.setEnabled(true);
				confirmButton.postInvalidate();
				return true;
			}
		}

		@Override
		public void onClick(View v) {
			if (v == editButton) {
				for (int i = 0; i < normalViews.length; i++) {
					normalViews[i].setVisibility(View.GONE);
				}
				for (int j = 0; j < editViews.length; j++) {
					editViews[j].setVisibility(View.VISIBLE);
				}
				// Confirm stays disabled until toggleSelection adds the first document.
				confirmButton.setEnabled(false);
				editing = true;
				gridView.invalidateViews();
			} else if (v == cancelButton) {
				for (int i = 0; i < editViews.length; i++) {
					editViews[i].setVisibility(View.GONE);
				}
				for (int j = 0; j < normalViews.length; j++) {
					normalViews[j].setVisibility(View.VISIBLE);
				}
				editing = false;
				gridView.invalidateViews();
				selectedDocuments.clear();
			} else if (v == confirmButton) {
				deleteDialog.show();
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The negative button does nothing here, so edit mode stays on. The positive
				// button always leaves edit mode, even when nothing is selected.
				if (selectedDocuments.size() > 0) {
					ArchiveDeleteTask task = new ArchiveDeleteTask(
							selectedDocuments, progressDialog);
					task.execute((Void) null);
				}
				onClick(cancelButton);
			}
		}

	}

	/**
	 * Getting items through getItem is not supported; onItemClick reads each row's ItemViewHolder
	 * from the view tag instead.
	 */
	class GridAdapter extends BaseAdapter {

		/**
		 * Position 0 always uses this dedicated view, and other positions refuse to recycle it
		 * (the convertView == first check), so the first row's holder is never rebound to another
		 * document.
		 */
		private View first;
		private List<PdfDocumentArchived> pdfAssets;

		public GridAdapter(List<PdfDocumentArchived> pdfAssets) {
			super();
			this.pdfAssets = pdfAssets;
		}

		@Override
		public int getCount() {
			return pdfAssets.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder ivh;
			if (position == 0) {
				if (first == null) {
					first = LayoutInflater.from(getActivity()).inflate(
							R.layout.pdftest_arch_magitem, parent, false);
					{
						ItemViewHolder ivh1 = new ItemViewHolder(first);
						first.setTag(ivh1);
					}
				}
				ivh = (ItemViewHolder) first.getTag();
				ivh.bind(pdfAssets.get(position));
				return first;
			} else {
				if (convertView == null || convertView == first) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.pdftest_arch_magitem, parent, false);
					ItemViewHolder ivh1 = new ItemViewHolder(convertView);
					convertView.setTag(ivh1);
				}
				ivh = (ItemViewHolder) convertView.getTag();
				ivh.bind(pdfAssets.get(position));
				return convertView;
			}
		}
	}

	class ItemViewHolder implements ThumbListener, ZipDownloadListener {
		PdfDocumentArchived document;
		ZipDir zipDir;
		Thumb thumb;
		ImageView coverView;
		ImageView deleteMarkView;
		TextView progressText;
		TextView detailsText;
		View overlayView;
		View newLabel;
		View updateLabel;
		ProgressBar progressBar;
		View coverContainer;

		/**
		 * Looks up the child views once per inflated item; bind then only updates them.
		 */
		ItemViewHolder(View v) {
			coverView = (ImageView) v.findViewById(R.id.archItemCoverImageView);
			deleteMarkView = (ImageView) v
					.findViewById(R.id.archItemDelMarkImageView);
			progressText = (TextView) v
					.findViewById(R.id.archItemProgressText);
			detailsText = (TextView) v
					.findViewById(R.id.archItemDetailsTextView);
			overlayView = v.findViewById(R.id.archItemOverlay);
			newLabel = v.findViewById(R.id.archItemNewLabel);
			updateLabel = v.findViewById(R.id.archItemUpdateLabel);
			progressBar = (ProgressBar) v.findViewById(R.id.archItemProgressBar);
			coverContainer = v.findViewById(R.id.coverContainer);
		}

		void bind(PdfDocumentArchived d) {
			document = d;
			detailsText.setText(this.document.getGroup().getName() + "\n"
					+ PdfTestArchivFragment.dateFormat.format(document.getReleaseDate())
					+ " / " + TextUtils.formatSize(d.getPdfSize()));
			// The holder is the listener for the thumbnail; the PDF's update time is passed as a
			// string alongside the cover URL.
			thumb = ThumbsManager.getInstance().load(
					document.getCoverUrl(false),
					Long.toString(document.getPdfUpdate().getTime()), this);
			Bitmap bm = thumb.getBitmap();
			// The bitmap can be null until loading finishes; clearing the image keeps a recycled
			// view from showing the previous document's cover.
			if (bm == null) {
				coverView.setImageBitmap(null);
			} else {
				coverView.setImageBitmap(bm);
			}

			zipDir = App.getInstance().getDownloadDir(document);

			// Reset on every bind because views are recycled; only state 3 with a changed document
			// shows it again.
			updateLabel.setVisibility(View.INVISIBLE);
			switch (zipDir.getState()) {
			// downloading or waiting for download
			case 1:
			case 2:
				// Attaching this holder as the listener lets progress and state callbacks update
				// this row while it is still bound to the download's directory.
				ZipDownload download = zipDir.obtainDownload(true);
				download.setListener(this);
				newLabel.setVisibility(View.INVISIBLE);
				progressText.setText(TextUtils.formatProgress(
						download.getProgress(),
						download.getProgressScale()));
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				overlayView.setVisibility(View.VISIBLE);
				if (editModeController.isEditing()) {
					deleteMarkView.setVisibility(View.VISIBLE);
					deleteMarkView.setEnabled(editModeController
							.isSelected(document));
				} else {
					deleteMarkView.setVisibility(View.INVISIBLE);
				}
				break;
			// not downloaded yet
			case 0:
				progressText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				newLabel.setVisibility(View.VISIBLE);
				overlayView.setVisibility(View.INVISIBLE);
				deleteMarkView.setVisibility(View.INVISIBLE);
				break;
			// download finished
			case 3:
				progressText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				if (document.isChanged()) {
					newLabel.setVisibility(View.INVISIBLE);
					updateLabel.setVisibility(View.VISIBLE);
					overlayView.setVisibility(View.VISIBLE);
				} else {
					overlayView.setVisibility(View.INVISIBLE);
				}
				coverContainer
						.setBackgroundResource(document.isChanged() ? R.drawable.pdftest_arch_magazin_bg
								: R.drawable.pdftest_arch_magazin_bg_ondevice);
				if (editModeController.isEditing()) {
					deleteMarkView.setVisibility(View.VISIBLE);
					deleteMarkView.setEnabled(editModeController
							.isSelected(document));
				} else {
					deleteMarkView.setVisibility(View.INVISIBLE);
				}
				// State 3 sets its own background and returns early, and unknown states leave the
				// background untouched; only states 0, 1 and 2 reach the default background below.
				return;
			default:
				return;
			}
			coverContainer
					.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
		}

		@Override
		public boolean onThumbLoaded(Thumb t) {
			// Compares references: if the holder has since been rebound to another document, a
			// callback for its earlier thumb is ignored and false is returned.
			if (thumb == t) {
				Bitmap b = t.getBitmap();
				if (b != null) {
					coverView.setImageBitmap(b);
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onStateChanged(ZipDownload download,
				int newState) {
			// only a finished download (state 3) ends the progress display
			if (newState != 3)
				return;
			// getActivity is null once the fragment is detached; otherwise runOnUiThread posts the
			// view changes to the UI thread.
			Activity activity = getActivity();
			if (activity == null)
				return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ZipDir zipDir = download.getDir();
					// The row may have been recycled for another document between the callback and
					// this run, so views change only if it is still bound to the same directory.
					if (zipDir == PdfTestArchivFragment.ItemViewHolder.this.zipDir) {
						progressText.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						newLabel.setVisibility(View.VISIBLE);

						gridView.invalidateViews();

					}
				}
			});
		}

		@Override
		public void onProgress(ZipDownload download,
				int downloaded, int total) {
			Activity activity = getActivity();
			if (activity == null)
				return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ZipDir zipDir = download.getDir();
					if (zipDir == PdfTestArchivFragment.ItemViewHolder.this.zipDir) {
						// Example: 40 of 100 updates the progress text. At 100 of 100 the text is
						// hidden, the overlay is hidden unless in edit mode, and the on-device
						// background is set.
						if (downloaded < total) {
							progressText
									.setText(TextUtils.formatProgress(downloaded, total));
							progressText.invalidate();
						} else {
							progressText.setVisibility(View.INVISIBLE);
							if (!editModeController.isEditing())
								overlayView.setVisibility(View.INVISIBLE);
							coverContainer
									.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
							overlayView.postInvalidate();
						}
						// The bar takes its scale and value from the download itself, not from the
						// downloaded and total arguments.
						progressBar.setMax(download.getProgressScale());
						progressBar.setProgress(download.getProgress());
						progressBar.invalidate();
					}
				}
			});
		}
	}
}
