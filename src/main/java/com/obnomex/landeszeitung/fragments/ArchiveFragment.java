/*
 * Shows archived PDF documents in a grid by category (all issues, magazines or prospects), lets
 * the user narrow them to a year or month through a period picker, and offers an edit mode that
 * deletes the selected documents. showDocs is the central path: it gathers the category's
 * documents, rebuilds a DateOrderTree and gives the adapter either the stored period's node or the
 * whole list, and onResume calls it every time. The period picker gets that tree and the stored
 * year and month, and reports back through onPeriodSelected. Category, period and edit state are
 * saved in the Bundle; onCreate reads them back and onViewCreated replays edit mode and marked
 * items onto a new EditModeController.
 */
package com.obnomex.landeszeitung.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.adapters.ArchiveAdapter;
import com.obnomex.landeszeitung.databinding.FragmentArchiveBinding;
import com.obnomex.landeszeitung.listeners.ZeitraumListener;
import com.obnomex.landeszeitung.model.DocSet;
import com.obnomex.landeszeitung.util.LZArchiveDeleteTask;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.uilib.EditModeController;
import com.obnomex.util.dateorder.DateOrderTree;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ArchiveFragment extends LuneburgerFragment implements View.OnClickListener, ZeitraumListener<PdfDocument> {

	/**
	 * Rebuilt by every showDocs call from the current category's documents, so the period picker
	 * opened from onClick offers only periods of that category.
	 */
	protected DateOrderTree<PdfDocument> dateOrderTree;

	/**
	 * Created with the fragment and kept across view recreation, while its EditModeController is
	 * replaced for each new view in onViewCreated.
	 */
	private final ArchiveAdapter archiveAdapter = new ArchiveAdapter(this);

	/**
	 * Built lazily by getEditModeController from the current binding's buttons and cleared in
	 * onDestroyView, so each view gets a controller tied to its own buttons.
	 */
	private EditModeController editModeController;

	private FragmentArchiveBinding binding;

	private ZeitraumFragment<PdfDocument> zeitraumFragment;

	/**
	 * Integer.MAX_VALUE in zeitraumYear and zeitraumMonth stands for no chosen period; when the
	 * tree has no node for the stored values, showDocs shows the whole category.
	 */
	private ArchiveDocs currentDocs = ArchiveDocs.ALL_ISSUES;
	private int zeitraumYear = Integer.MAX_VALUE;
	private int zeitraumMonth = Integer.MAX_VALUE;

	/**
	 * These two hold restored edit state only between onCreate and onViewCreated; once a view
	 * exists, onSaveInstanceState reads the live controller instead.
	 */
	private boolean editModeEnabled;
	private HashSet<Object> pendingMarkedItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = FragmentArchiveBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// needsPurchase picks which of the two button rows is shown; both rows are wired and kept
		// activated in step, so either row drives the same state.
		binding.buttonsContainer.setVisibility(needsPurchase() ? View.GONE : View.VISIBLE);
		binding.tabletButtonsContainer.setVisibility(needsPurchase() ? View.VISIBLE : View.GONE);

		binding.allIssuesButton.setOnClickListener(this);
		binding.allIssuesTabletButton.setOnClickListener(this);
		binding.magazinesButton.setOnClickListener(this);
		binding.magazinesTabletButton.setOnClickListener(this);
		binding.prospectsButton.setOnClickListener(this);
		binding.prospectsTabletButton.setOnClickListener(this);
		binding.zeitraumButton.setOnClickListener(this);

		// Edit mode is re-entered before the saved selections are toggled back on, rebuilding the
		// state that onSaveInstanceState captured.
		if(this.editModeEnabled){
			getEditModeController().enterEditMode();
		}
		if(this.pendingMarkedItems !=null){
			for(Object item : pendingMarkedItems){
				getEditModeController().toggleSelection(item);
			}
			// Cleared so the restored items are replayed only once.
			pendingMarkedItems = null;
		}

		// Gives the adapter this view's controller, so items can show their selection state.
		archiveAdapter.setEditModeController(getEditModeController());

		// The column count comes from a resource integer, so it can differ by screen
		// configuration.
		binding.issuesRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.libraryColumnsNumber), RecyclerView.VERTICAL, false));
		binding.issuesRecyclerView.setAdapter(archiveAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			currentDocs = (ArchiveDocs) savedInstanceState.getSerializable(KEY_CURRENT_DOCS);
			// A missing key falls back to Integer.MAX_VALUE, which means no period.
			zeitraumYear = savedInstanceState.getInt(KEY_ZEITRAUM_YEAR, Integer.MAX_VALUE);
			zeitraumMonth = savedInstanceState.getInt(KEY_ZEITRAUM_MONTH, Integer.MAX_VALUE);
			editModeEnabled = savedInstanceState.getBoolean(KEY_EDIT_MODE_ENABLED);
			Object pendingMarkedItems = savedInstanceState.getSerializable(KEY_EDIT_MODE_MARKED_ITEMS);
			// Only a non-empty HashSet is kept; an empty set or any other value leaves
			// pendingMarkedItems null, so onViewCreated replays nothing.
			if(pendingMarkedItems instanceof HashSet && ((HashSet)pendingMarkedItems).size()>0){
				this.pendingMarkedItems = (HashSet<Object>) pendingMarkedItems;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both are dropped with the view, so getEditModeController builds a new controller from
		// the next binding.
		editModeController = null;
		binding = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the current category's documents on every resume and reapplies the stored
		// period.
		showDocs(currentDocs);
	}

	@Override
	public void onPeriodSelected(List<PdfDocument> items, String selection, int year, int month) {
		// The picker passes items it has already filtered together with their label; the stored
		// year and month are used again by showDocs after a category switch or resume.
		binding.zeitraumButton.setText(selection);
		zeitraumYear = year;
		zeitraumMonth = month;
		archiveAdapter.updateIssues(items);
	}

	@Override
	public void onClick(View v) {
		// Each category has a phone-row button and a tablet-row button, and both lead to the same
		// category.
		if (v == binding.allIssuesButton || v == binding.allIssuesTabletButton) {
			showDocs(ArchiveDocs.ALL_ISSUES);
		} else if (v == binding.magazinesButton || v == binding.magazinesTabletButton) {
			showDocs(ArchiveDocs.MAGAZINES);
		} else if (v == binding.prospectsButton || v == binding.prospectsTabletButton) {
			showDocs(ArchiveDocs.PROSPECTS);
		} else if (v == binding.zeitraumButton) {
			// The picker instance is reused, but its tree, listener and period are set again on
			// every click because the category or period may have changed since it was built.
			ZeitraumFragment<PdfDocument> fragment = getZeitraumFragment();
			fragment.dateOrderTree = dateOrderTree;
			fragment.listener = this;
			fragment.selectedYear = zeitraumYear;
			fragment.selectedMonth = zeitraumMonth;
			fragment.show(this.getParentFragmentManager(), "zeitraum");
		}
	}

	/**
	 * Marks the active category's buttons, collects its documents and narrows them with the stored
	 * period; the button label changes only when a node is found.
	 */
	private void showDocs(ArchiveDocs newCurrentDocs) {
		currentDocs = newCurrentDocs;

		binding.allIssuesButton.setActivated(currentDocs == ArchiveDocs.ALL_ISSUES);
		binding.allIssuesTabletButton.setActivated(currentDocs == ArchiveDocs.ALL_ISSUES);
		binding.magazinesButton.setActivated(currentDocs == ArchiveDocs.MAGAZINES);
		binding.magazinesTabletButton.setActivated(currentDocs == ArchiveDocs.MAGAZINES);
		binding.prospectsButton.setActivated(currentDocs == ArchiveDocs.PROSPECTS);
		binding.prospectsTabletButton.setActivated(currentDocs == ArchiveDocs.PROSPECTS);

		List<PdfDocument> items = new ArrayList<>();
		switch (currentDocs) {
			case ALL_ISSUES: {
				List<DocSet> docSets = this.getDocSets();
				for(DocSet set : docSets){
					// Each DocSet contributes its archived document to the all-issues list.
					items.add(set.getArchivedDocument());
				}
				break;
			}
			case MAGAZINES: {
				List<PdfDocument> mgzDocuments = LuneburgerApp.getInstance2().getMgzDocuments();
				items.addAll(mgzDocuments);
				break;
			}
			case PROSPECTS:{
				List<PdfDocument> prpDocuments = LuneburgerApp.getInstance2().getPrpDocuments();
				items.addAll(prpDocuments);
				break;
			}
			default:
				break;
		}

		// Example: with year Y and month M stored and no node for M, the node for year Y supplies
		// the items and the label; with neither node, the unfiltered list is shown and the button
		// keeps its previous text.
		dateOrderTree = new DateOrderTree<>(items);
		// fall back to the whole year when the selected month has no node
		DateOrderTree.DateOrderTreeNode node = dateOrderTree.findYearMonthNode(zeitraumYear, zeitraumMonth);
		if (node == null) {
			node = dateOrderTree.findYearNode(zeitraumYear);
		}

		if (node != null) {
			archiveAdapter.updateIssues(node.getItems());
			binding.zeitraumButton.setText(node.formatLabel(getString(R.string.zeitraumAllOption), false));
		} else {
			archiveAdapter.updateIssues(items);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Icepick saves the fragment's annotated state first; the category, period and edit keys
		// are then written explicitly.
		Icepick.saveInstanceState(this, outState);
		outState.putSerializable(KEY_CURRENT_DOCS, currentDocs);
		outState.putInt(KEY_ZEITRAUM_YEAR, zeitraumYear);
		outState.putInt(KEY_ZEITRAUM_MONTH, zeitraumMonth);
		// Edit state is read from the live controller while a view exists, else from the fields
		// restored in onCreate.
		if (binding == null) {
			outState.putBoolean(KEY_EDIT_MODE_ENABLED, editModeEnabled);
			outState.putSerializable(KEY_EDIT_MODE_MARKED_ITEMS, pendingMarkedItems);
			return;
		}
		outState.putBoolean(KEY_EDIT_MODE_ENABLED, getEditModeController().isInEditMode());
		outState.putSerializable(KEY_EDIT_MODE_MARKED_ITEMS, getEditModeController().getSelectedItems());
	}

	@NonNull
	private ZeitraumFragment<PdfDocument> getZeitraumFragment() {
		// Built once per fragment instance, so the window position is worked out from the button's
		// place at the first open and reused after that.
		if (zeitraumFragment == null) {
			zeitraumFragment = new ZeitraumFragment<>();
			// The needsPurchase layout uses a fixed position from dimension resources.
			if(needsPurchase()){
				zeitraumFragment.setWindowPosition(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupX), getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
			}
			else{
				int[] location = new int[2];
				binding.zeitraumButton.getLocationInWindow(location);
				// The status bar height is looked up by its platform dimension name and stays 0 if
				// the name is not found. Example: button top at 300 in the window, status bar 60
				// and button height 48 give a window Y of 288, just below the button.
				@SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				int statusBarHeight = 0;
				if (resourceId > 0) {
					statusBarHeight = getResources().getDimensionPixelSize(resourceId);
				}
				zeitraumFragment.setWindowY(location[1] - statusBarHeight + binding.zeitraumButton.getMeasuredHeight());
				zeitraumFragment.setWindowX(location[0]);
				zeitraumFragment.setWindowGravity(Gravity.TOP | Gravity.START);
				zeitraumFragment.setWindowWidth(binding.zeitraumButton.getMeasuredWidth());
			}
		}
		return zeitraumFragment;
	}

	@NonNull
	private EditModeController getEditModeController() {
		if (editModeController == null) {
			// The controller switches between the confirm and cancel views for edit mode and the
			// period and delete buttons for normal mode; on the needsPurchase layout the tablet
			// row is also hidden while editing.
			editModeController = new EditModeController(getActivity(), binding.deleteModeButton, binding.deleteCancelButton, binding.deleteConfirmButton,
					new View[]{binding.deleteConfirmButton, binding.deleteCancelButton},
					needsPurchase() ?
							new View[]{binding.zeitraumButton, binding.deleteModeButton, binding.tabletButtonsContainer} :
							new View[]{binding.zeitraumButton, binding.deleteModeButton},
					getString(R.string.archiveDeleteConfirmMsg), getString(R.string.archDeleteTaskRunning)) {

				@Override
				public void performAction(HashSet<Object> selectedItems, ProgressDialog dialog) {
					// Selected items are Integer document ids; any id the archive model cannot
					// resolve is skipped, and the rest are deleted by LZArchiveDeleteTask, which
					// is given the progress dialog.
					if (selectedItems.size() > 0) {
						ArrayList<PdfDocument> deleteItems = new ArrayList<PdfDocument>();
						for (Object o : selectedItems) {
							int docId = ((Integer) o).intValue();
							PdfDocument document = App.getInstance().getArchiveModel().getDocumentById(docId);
							if (document != null) {
								deleteItems.add(document);
							}
						}
						new LZArchiveDeleteTask(deleteItems, dialog).execute((Void) null);
					}
				}

				@Override
				public void onEditModeChanged(boolean cancel) {
					// Rebinds every grid item so selection marks appear or disappear with the
					// mode.
					archiveAdapter.notifyDataSetChanged();
				}
			};
		}
		return editModeController;
	}

	/**
	 * These keys link onSaveInstanceState with onCreate.
	 */
	private static final String KEY_CURRENT_DOCS = "keyCurrentDocs";
	private static final String KEY_ZEITRAUM_YEAR = "keyZeitraumYear";
	private static final String KEY_ZEITRAUM_MONTH = "keyZeitraumMonth";
	private static final String KEY_EDIT_MODE_ENABLED = "keyEditModeEnabled";
	private static final String KEY_EDIT_MODE_MARKED_ITEMS = "keyEditModeMarkedItems";

	/**
	 * Stored in the Bundle as a Serializable under KEY_CURRENT_DOCS.
	 */
	enum ArchiveDocs {
		ALL_ISSUES,
		MAGAZINES,
		PROSPECTS
	}

}
