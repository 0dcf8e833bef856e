/*
 * Shows bookmarks grouped by their document in two modes: an overview grid of groups that can be
 * narrowed by period, and a detail grid with one group's bookmarks. mode and selectedIndex choose
 * the grid; reload goes back to the overview, and showDetail opens a group by its index in the
 * full grouping from buildGroupedBookmarks. Each onResume registers the fragment on the EV bus for
 * "ev_lz_bookmarks_deleted", which refreshes the current grid, and "ev_lz_mode_changed", which
 * opens a group. The EditModeController built in onCreateView selects and deletes groups in the
 * overview and single bookmarks in detail, through LZBookmarksDeleteTask.
 */
package com.obnomex.landeszeitung.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.adapters.BookmarksDetailGridAdapter;
import com.obnomex.landeszeitung.adapters.BookmarksGridAdapter;
import com.obnomex.landeszeitung.listeners.ZeitraumListener;
import com.obnomex.landeszeitung.util.LZBookmarksDeleteTask;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;
import com.obnomex.landeszeitung.views.utils.GridSpacingItemDecoration;
import com.obnomex.p4p.App;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.uilib.EditModeController;
import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.dateorder.DateOrdered;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class BookmarksFragment extends LuneburgerFragment implements EvReceiver, ZeitraumListener<BookmarksFragment.GroupedBookmarks> {

	GridLayoutManager layoutManager;

	/**
	 * Filled by BookmarksFragment_ViewBinding when ButterKnife.bind runs in onCreateView.
	 */
	@BindView(R.id.bookmarksFragmentGrid) RecyclerView mBookmarksFragmentGrid;
	@BindView(R.id.bookmarksFragmentDatePicker) AppCompatButton mZeitraumBtn;
	@BindView(R.id.bookmarksFragmentDatePickerContainer) View bookmarksFragmentDatePickerContainer;
	@BindView(R.id.bookmarksFragmentBackButton) View mBookmarksFragmentBackButton;

	private BookmarksGridAdapter bookmarksGridAdapter;
	private BookmarksDetailGridAdapter bookmarksDetailAdapter;
	/**
	 * Built in onCreateView; setMode, refreshGrid and showDetail all use it, so they need a
	 * created view.
	 */
	protected EditModeController editModeController;

	/**
	 * Holds Mode.OVERVIEW or Mode.DETAIL.
	 */
	private int mode;
	/**
	 * Index into the full, sorted result of buildGroupedBookmarks, not into the filtered
	 * groupedBookmarks; -1 means no group is open.
	 */
	private int selectedIndex;
	/**
	 * Created lazily by the date picker click handler in BookmarksFragment_ViewBinding.
	 */
	protected ZeitraumFragment zeitraumFragment;
	protected DateOrderTree<GroupedBookmarks> dateOrderTree;
	/**
	 * The filtered groups shown in the overview; updateDateFilter refills or replaces it.
	 */
	protected List<GroupedBookmarks> groupedBookmarks = new ArrayList<>();

	/**
	 * Integer.MAX_VALUE means no chosen period; updateDateFilter resets both fields to it when
	 * nothing matches.
	 */
	protected int zeitraumYear = Integer.MAX_VALUE;
	protected int zeitraumMonth = Integer.MAX_VALUE;

	@Override
	public boolean handleBackPress() {
		// In detail mode Back returns to the overview and is consumed; otherwise false leaves it
		// to the caller.
		if(mode == Mode.DETAIL){
			this.reload();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the bookmark list before any grouping is built below.
		BookmarksManager.getInstance().reload();
		EV.register("ev_lz_bookmarks_deleted", this);
		EV.register("ev_lz_mode_changed", this);

		// The index is captured first because reload sets selectedIndex to -1.
		int index = selectedIndex;
		reload();

		updateDateFilter();

		refreshGrid();

		// Example: if index 2 was saved and three groups exist now, detail for group 2 opens
		// again; with only two groups the overview stays.
		if(index!=-1 && index<buildGroupedBookmarks().size()){
			setMode(mode);
			showDetail(index);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Icepick.saveInstanceState(this,outState);
		// Read back in onCreateView under the same keys.
		outState.putInt("state_choosed_mode",mode);
		outState.putInt("state_selected_index",selectedIndex);
	}

	private void setMode(int mode){

		// Any edit in progress is cancelled on a mode change, because overview selections hold
		// groups and detail selections hold bookmarks.
		if(editModeController.isInEditMode()){
			editModeController.cancelEdit();
		}

		if(mode==Mode.OVERVIEW){
			this.mode=Mode.OVERVIEW;
			mBookmarksFragmentBackButton.setVisibility(View.GONE);
			bookmarksFragmentDatePickerContainer.setVisibility(View.VISIBLE);
			mZeitraumBtn.setEnabled(true);
		}else{
			this.mode=Mode.DETAIL;
			mBookmarksFragmentBackButton.setVisibility(View.VISIBLE);
			// INVISIBLE hides the period picker in detail mode but keeps its layout space.
			bookmarksFragmentDatePickerContainer.setVisibility(View.INVISIBLE);
			mZeitraumBtn.setEnabled(false);
		}
	}

	private void refreshGrid(){
		// A new ScaleInAnimationAdapter is set on every refresh, replacing whichever grid adapter
		// was shown before.
		bookmarksGridAdapter.setBookmarks(groupedBookmarks, editModeController);
		mBookmarksFragmentGrid.setAdapter(new ScaleInAnimationAdapter(bookmarksGridAdapter));
	}

	/**
	 * Groups bookmarks by document id and sorts the groups by descending id. Example: bookmarks
	 * with document ids 5, 3, 5 give a group 5 with two bookmarks and a group 3 with one, in that
	 * order.
	 */
	private List<GroupedBookmarks> buildGroupedBookmarks(){

		List<GroupedBookmarks> grouped = new ArrayList<>();
		List<Bookmark> bookmarks = BookmarksManager.getInstance().getBookmarks();

		for (int i=0;i<bookmarks.size();i++){
			// contains relies on GroupedBookmarks.equals, which compares ids only, so a temporary
			// group is enough for the lookup.
			if(!grouped.contains(new GroupedBookmarks(bookmarks.get(i).getDocumentId()))){
				GroupedBookmarks item = new GroupedBookmarks(bookmarks.get(i).getDocumentId());
				item.addBookmark(bookmarks.get(i));
				grouped.add(item);
			}else{
				for (int j=0;j<grouped.size();j++){
					if(grouped.get(j).getId()==bookmarks.get(i).getDocumentId()){
						grouped.get(j).addBookmark(bookmarks.get(i));
					}
				}
			}
		}

		//sort by Id
		Collections.sort(grouped, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				GroupedBookmarks p1 = (GroupedBookmarks) o1;
				GroupedBookmarks p2 = (GroupedBookmarks) o2;
				// Subtracting p1 from p2 puts higher ids first: comparing 3 with 5 gives 2, so 5
				// sorts before 3.
				return p2.getId() - p1.getId();
			}
		});

		return grouped;
	}

	private void reload(){
		// Returns to the overview with no open group, a new grid adapter and the stored period
		// reapplied.
		selectedIndex = -1;
		bookmarksGridAdapter = new BookmarksGridAdapter();
		updateDateFilter();
		refreshGrid();
		setMode(Mode.OVERVIEW);
	}

	@Override
	public boolean onEvent(String event, Object obj) {
		// Events that arrive while the fragment is not added are ignored and reported as
		// unhandled.
		if(!isAdded()){
			return false;
		}
		if(event.equals("ev_lz_bookmarks_deleted")){
			BookmarksManager.getInstance().reload();

			// In the overview the groups are rebuilt; in detail the same group index is shown
			// again with its updated bookmarks.
			if(mode==Mode.OVERVIEW){
				reload();
				return true;
			}
			else{
				showDetail(selectedIndex);
			}
		}
		else if(event.equals("ev_lz_mode_changed")){
			if(obj!=null){
				// The event payload is the position of the group in the overview grid.
				showDetail(buildGroupedBookmarks().indexOf(groupedBookmarks.get((int)obj)));
			}
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// mode and selectedIndex are restored here, before onResume uses them to reopen a detail
		// view.
		mode = savedInstanceState == null ? Mode.OVERVIEW : savedInstanceState.getInt("state_choosed_mode");
		selectedIndex = savedInstanceState == null ? -1 : savedInstanceState.getInt("state_selected_index");

		View v = inflater.inflate(R.layout.fragment_bookmarks, container, false);
		ButterKnife.bind(this, v);

		// Set Columns
		layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.libraryColumnsNumber), RecyclerView.VERTICAL, false);
		mBookmarksFragmentGrid.setLayoutManager(layoutManager);
		mBookmarksFragmentGrid.setHasFixedSize(true);

		// Spacing uses the same column count as the layout manager.
		mBookmarksFragmentGrid.addItemDecoration(new GridSpacingItemDecoration(getResources().getInteger(R.integer.libraryColumnsNumber)));

		View[] editModeViews = new View[2];
		editModeViews[0] = v.findViewById(R.id.contentEditCancelBtn);
		editModeViews[1] = v.findViewById(R.id.contentEditConfirmBtn);

		// On tablets the normal-mode views are the edit button and the date picker; on phones the
		// title is hidden during editing as well.
		View[] normalModeViews = LuneburgerApp.getInstance2().isTablet2() ? new View[2] : new View[3];
		normalModeViews[0] = v.findViewById(R.id.contentEditBtn);
		if (!LuneburgerApp.getInstance2().isTablet2()) {
			normalModeViews[1] = v.findViewById(R.id.bookmarksFragmentTitleTextView);
			normalModeViews[2] = v.findViewById(R.id.bookmarksFragmentDatePicker);
		} else {
			normalModeViews[1] = v.findViewById(R.id.bookmarksFragmentDatePicker);
		}

		editModeController = new EditModeController(getActivity(), v.findViewById(R.id.contentEditBtn), editModeViews[0], editModeViews[1],
				editModeViews, normalModeViews,
				getString(R.string.pinboardDeleteConfirmMsg), getString(R.string.archDeleteTaskRunning)) {

			@Override
			public void performAction(HashSet<Object> selectedItems, ProgressDialog dialog) {

				// In the overview the selected items are GroupedBookmarks and all their bookmarks
				// are deleted; in detail they are single Bookmark objects.
				if(mode==Mode.OVERVIEW){
					if(selectedItems.size()>0){
						// MerkzettelManager keeps bookmarks on removeDocBookmarks (issues deleted from
						// the archive keep theirs), so the groups' bookmarks are deleted one by one.
						ArrayList<Bookmark> list = new ArrayList<>();
						for (Object o : selectedItems) {
							list.addAll(((GroupedBookmarks) o).getBookmarks());
						}
						new LZBookmarksDeleteTask(list, dialog).execute((Void) null);
					}
				}else{
					if (selectedItems.size() > 0) {
						ArrayList<Bookmark> list = new ArrayList<>();
						for (Object o : selectedItems) {
							list.add((Bookmark) o);
						}
						// When every bookmark of the open group is selected the group will vanish,
						// so the screen returns to the overview.
						if(list.size()==buildGroupedBookmarks().get(selectedIndex).getBookmarks().size()){
							setMode(Mode.OVERVIEW);
						}
						new LZBookmarksDeleteTask(list, dialog).execute((Void) null);
					}
				}
			}

			@Override
			public void onEditModeChanged(boolean cancelled) {
				// Refreshes whichever adapter is showing, overview or detail.
				mBookmarksFragmentGrid.getAdapter().notifyDataSetChanged();
			}
		};
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The picker is dismissed with the view, and also on pause, so it is not left open over a
		// hidden fragment.
		if(zeitraumFragment != null && zeitraumFragment.isVisible()){
			zeitraumFragment.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if(zeitraumFragment != null && zeitraumFragment.isVisible()){
			zeitraumFragment.dismiss();
		}
	}

	/**
	 * Narrows groupedBookmarks to the stored year/month, else to the stored year; with no matching
	 * node the full list is used and the period resets to MAX_VALUE.
	 */
	protected void updateDateFilter() {
		// The tree always covers the full grouping, so periods are offered even when the list is
		// filtered.
		dateOrderTree = new DateOrderTree<GroupedBookmarks>(buildGroupedBookmarks());

		DateOrderTree.DateOrderTreeNode yearMonthNode = dateOrderTree.findYearMonthNode(zeitraumYear, zeitraumMonth);
		if (yearMonthNode == null) {
			yearMonthNode = dateOrderTree.findYearNode(zeitraumYear);
		}
		if (yearMonthNode == null) {
			groupedBookmarks = buildGroupedBookmarks();
			mZeitraumBtn.setText(getString(R.string.zeitraumAllOptionSmall));
			zeitraumYear = Integer.MAX_VALUE;
			zeitraumMonth = Integer.MAX_VALUE;
		} else {
			// The existing list is cleared and refilled, whereas the no-match branch above assigns
			// a new list.
			groupedBookmarks.clear();
			groupedBookmarks.addAll(yearMonthNode.getItems());
			mZeitraumBtn.setText(yearMonthNode.formatLabel(getString(R.string.zeitraumAllOption), false));
		}
	}

	@Override
	public void onPeriodSelected(List<GroupedBookmarks> items, String selection, int year, int month) {
		// The chosen period is stored, then updateDateFilter rebuilds the list and rewrites the
		// button label.
		mZeitraumBtn.setText(selection);
		zeitraumYear = year;
		zeitraumMonth = month;

		updateDateFilter();
		refreshGrid();
	}

	@OnClick(R.id.bookmarksFragmentBackButton)
	public void onBookmarksFragmentBackButtonClicked() {
		this.reload();
	}

	/**
	 * index must be valid in the current buildGroupedBookmarks result; the bookmarks are re-read
	 * from the manager, so the detail grid reflects the latest state.
	 */
	public void showDetail(int index) {
		selectedIndex = index;

		bookmarksDetailAdapter = new BookmarksDetailGridAdapter();
		bookmarksDetailAdapter.setBookmarks(buildGroupedBookmarks().get(index), editModeController);

		mBookmarksFragmentGrid.setAdapter(new ScaleInAnimationAdapter(bookmarksDetailAdapter));
		setMode(Mode.DETAIL);
	}

	/**
	 * An inner class; its date fields come from the document that the app state resolves by id, so
	 * DateOrderTree orders groups by their document's date.
	 */
	public class GroupedBookmarks implements DateOrdered {
		private int id;
		private PdfDocument document;
		private List<Bookmark> bookmarks;

		public GroupedBookmarks(int id) {
			this.id = id;
			// Every DateOrdered getter below delegates to this document.
			this.document = App.getInstance().getAppState().getPdfPlaces().getDocumentById(id);
			this.bookmarks = new ArrayList<>();
		}

		@Override
		public long getTimestamp() {
			return document.getTimestamp();
		}

		@Override
		public int getYear() {
			return document.getYear();
		}

		@Override
		public int getMonth() {
			return document.getMonth();
		}

		@Override
		public int getOrder() {
			return document.getOrder();
		}

		public List<Bookmark> getBookmarks() {
			return bookmarks;
		}

		public void addBookmark(Bookmark bookmark) {
			this.bookmarks.add(bookmark);
		}

		public int getId() {
			return id;
		}

		@Override
		public boolean equals( final Object obj ) {
			if ( obj == null)
				return false;
			if ( obj == this)
				return true;
			if ( !(obj instanceof GroupedBookmarks ) )
				return false;

			// Compare fields here
			GroupedBookmarks other = (GroupedBookmarks) obj;
			// Two groups are equal when their ids match, whatever bookmarks they hold.
			return this.id == other.id;
		}

	}

	/**
	 * Values stored in mode and in the saved instance state.
	 */
	public static class Mode {
		public static int OVERVIEW = 1;
		public static int DETAIL = 2;
	}
}
