/*
 * Shows a list of DocSet issues as cover cards, with each card's width set as a fraction of the
 * parent's width. setIssues diffs the old list against the new one and sends the changes through
 * one reused HomeListUpdateCallback. That callback forwards them to the adapter's notify methods
 * and notes whether anything was inserted; if so, setIssues scrolls the attached RecyclerView back
 * to the first position. Each HomeIssueViewHolder loads the cover thumbnail, fills in the price
 * and release dates, registers for the document's zip events to show download progress, and opens
 * the document when the cover is clicked.
 */
package com.obnomex.landeszeitung.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.databinding.ItemHomeIssueBinding;
import com.obnomex.landeszeitung.fragments.LuneburgerFragment;
import com.obnomex.landeszeitung.model.DocSet;
import com.obnomex.landeszeitung.util.DocSetDiffCallback;
import com.obnomex.landeszeitung.util.LZTextUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.List;

public class HomeMainIssuesAdapter extends RecyclerView.Adapter {

	private final LuneburgerFragment fragment;
	/**
	 * One instance is reused for every setIssues call; attach resets its scroll state before each
	 * diff is dispatched.
	 */
	private final HomeListUpdateCallback listUpdateCallback = new HomeListUpdateCallback();

	private List<DocSet> issues;
	/**
	 * Held only between attach and detach, so setIssues skips scrolling while the adapter is not
	 * attached.
	 */
	private RecyclerView recyclerView;

	public HomeMainIssuesAdapter(LuneburgerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getItemCount() {
		// Before the first setIssues call the list is null and counts as empty.
		return issues == null ? 0 : issues.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LuneburgerFragment fragment = this.fragment;

		ItemHomeIssueBinding binding = ItemHomeIssueBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

		// Set the item view width to the given fraction of the parent width
		String issueWidthPercentageString = fragment.getResources().getString(R.string.main_issue_width_percentage);
		float issueWidthPercentage = Float.parseFloat(issueWidthPercentageString);
		// For example, a resource value of "0.4" and a parent measured at 1000 px give an item 400
		// px wide; the resource must parse as a float or Float.parseFloat throws.
		binding.getRoot().getLayoutParams().width = (int) (parent.getMeasuredWidth() * issueWidthPercentage);

		return new HomeIssueViewHolder(binding, fragment);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((HomeIssueViewHolder) holder).bind(issues.get(position));
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = null;
	}

	public void setIssues(List<DocSet> newIssues) {
		listUpdateCallback.attach(this);
		// The diff compares the current list with the new one, so this.issues must still hold the
		// old list here and is only replaced afterwards.
		DiffUtil.calculateDiff(new DocSetDiffCallback(this.issues, newIssues)).dispatchUpdatesTo(listUpdateCallback);

		this.issues = newIssues;

		// The pending position stays -1 unless onInserted ran during this dispatch; in that case
		// it is 0, so the list jumps to the top.
		if (listUpdateCallback.getPendingScrollPosition() != -1 && recyclerView != null)
			recyclerView.scrollToPosition(listUpdateCallback.getPendingScrollPosition());
	}

	private static class HomeListUpdateCallback implements ListUpdateCallback {
		private HomeMainIssuesAdapter adapter;
		/**
		 * -1 means no scroll is requested.
		 */
		private int pendingScrollPosition;

		@Override
		public void onRemoved(int position, int count) {
			if (adapter != null)
				adapter.notifyItemRangeRemoved(position, count);
		}

		@Override
		public void onInserted(int position, int count) {
			if (adapter != null) {
				// Scroll back to the top when items arrive before the pending position
				if (pendingScrollPosition == -1 || pendingScrollPosition > position)
					pendingScrollPosition = 0;

				adapter.notifyItemRangeInserted(position, count);
			}
		}

		@Override
		public void onMoved(int fromPosition, int toPosition) {
			if (adapter != null)
				adapter.notifyItemMoved(fromPosition, toPosition);
		}

		@Override
		public void onChanged(int position, int count, Object payload) {
			if (adapter != null)
				adapter.notifyItemRangeChanged(position, count, payload);
		}

		public void attach(HomeMainIssuesAdapter adapter) {
			// Reset before the adapter is set, so a position left over from an earlier diff cannot
			// trigger a scroll.
			pendingScrollPosition = -1;
			this.adapter = adapter;
		}

		public int getPendingScrollPosition() {
			return pendingScrollPosition;
		}
	}

	static class HomeIssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EvReceiver, ThumbListener, PayLib.PayLibItemDataListener {

		public static final int viewType = 0;

		private final LuneburgerFragment fragment;
		private final ItemHomeIssueBinding binding;

		private Thumb thumb;
		private PdfDocumentArchived archivedDocument;
		private DocSet docSet;

		public HomeIssueViewHolder(ItemHomeIssueBinding binding, LuneburgerFragment fragment) {
			super(binding.getRoot());
			this.binding = binding;
			this.fragment = fragment;

			binding.issueCover.setOnClickListener(this);
		}

		public void bind(DocSet docSet) {
			this.docSet = docSet;
			archivedDocument = docSet.getArchivedDocument();

			// The thumbnail key combines the cover URL with the PDF update time, so a changed
			// update time loads a new image; the returned Thumb is kept so onThumbLoaded can
			// ignore callbacks for thumbs this holder no longer shows.
			thumb = ThumbsManager.getInstance().load(archivedDocument.getCoverUrl(true), Long.toString(archivedDocument.getPdfUpdate().getTime()), this);

			showThumb(thumb);

			// The app-wide cached SkuItem is used first; without it, prices are queried
			// asynchronously for the single-purchase product and filled in later by
			// onItemDataLoaded.
			SkuItem skuItem = LuneburgerApp.getInstance2().getSkuItem();
			if (skuItem != null) {
				binding.issuePriceText.setText(String.valueOf(skuItem.getPrice()));
				binding.issuePriceConcurrencyText.setText(skuItem.getTitle());
			}
			else if (archivedDocument.findSinglePurchaseProduct() != null) {
				PayLib.getInstance().queryItemData(this, AboProduct.toIdList(archivedDocument.findSinglePurchaseProduct()), Settings.getInstance().getLocale());
			}




			binding.issueDayText.setText(LZTextUtils.formatWeekday(archivedDocument.getReleaseDate()));
			binding.issueDateText.setText(LZTextUtils.formatDate(archivedDocument.getReleaseDate()));
			binding.issueDayTextTop.setText(LZTextUtils.formatWeekday(archivedDocument.getReleaseDate()));
			binding.issueDateDayMonth.setText(LZTextUtils.formatDayAndMonth(archivedDocument.getReleaseDate()));
			binding.issueDateYear.setText(LZTextUtils.formatYear(archivedDocument.getReleaseDate()));
			// The top weekday line and the date block are visible only while an external
			// subscription is active.
			binding.issueDayTextTop.setVisibility(LuneburgerApp.getInstance2().hasActiveExternalAbo() ? View.VISIBLE : View.GONE);
			binding.issueDateContainer.setVisibility(LuneburgerApp.getInstance2().hasActiveExternalAbo() ? View.VISIBLE : View.GONE);
			// The holder listens under the document's zip event key; onEvent checks the tag again
			// because the holder may be rebound to another document.
			EV.register(archivedDocument.getZipEventKey(), this);
			updateDownloadState(App.getInstance().getDocumentDir(archivedDocument));
		}

		private void showThumb(Thumb thumb) {
			Bitmap bitmap = thumb.getBitmap();

			// Until the bitmap arrives the cover is drawn at 10% opacity, then fades to full
			// opacity once it is set.
			if (bitmap == null)
				binding.issueCover.setAlpha(0.1f);

			if (bitmap != null) {
				binding.issueCover.setImageBitmap(bitmap);
				binding.issueCover.animate().alpha(1);
			}
		}

		private void updateDownloadState(ZipDir zipDir) {
			switch (zipDir.getState()) {
				// States 1 and 2 show the download progress
				case 1:
				case 2:
					ZipDownload download = zipDir.getCurrentDownload();
					// With no current download the display falls back to 0 out of 1000.
					binding.issueDownloadProgressText.setText(download == null ? TextUtils.formatProgress(0, 1000) : TextUtils.formatProgress(download.getProgress(), download.getProgressScale()));
					binding.issueDownloadProgressBar.setMax(download == null ? 1000 : download.getProgressScale());
					binding.issueDownloadProgressBar.setProgress(download == null ? 0 : download.getProgress());
					binding.issueDownloadContainer.setVisibility(View.VISIBLE);
					// INVISIBLE, not GONE, keeps the price mark's space in the layout when the
					// document is accessible.
					binding.issuePriceMarkContainer.setVisibility(App.getInstance().getAboModel().isAccessible(archivedDocument) ? View.INVISIBLE : View.VISIBLE);
					break;
				case 0:
				case 3:
					binding.issueDownloadContainer.setVisibility(View.GONE);
					binding.issuePriceMarkContainer.setVisibility(App.getInstance().getAboModel().isAccessible(archivedDocument) ? View.INVISIBLE : View.VISIBLE);
					break;
			}
		}

		@Override
		public boolean onThumbLoaded(Thumb thumb) {
			// A recycled holder may already have requested a different thumb, so a stale callback
			// returns false and leaves the cover unchanged.
			if (this.thumb != thumb)
				return false;

			showThumb(thumb);
			return true;
		}

		@Override
		public void onItemDataLoaded(List<SkuItem> items) {
			// Results that arrive after the fragment can no longer interact are dropped.
			if (!fragment.isReadyForInteraction())
				return;

			for (SkuItem item : items) {
				// Items are matched by their original SKU against the single-purchase product ID;
				// a match is cached app-wide so later binds skip the query.
				if (item.getOriginalSku().equals(archivedDocument.findSinglePurchaseProduct().getProductId())) {
					LuneburgerApp.getInstance2().setSkuItem(item);

					binding.issuePriceText.setText(String.valueOf(item.getPrice()));
					binding.issuePriceConcurrencyText.setText(item.getTitle());
				}
			}
		}

		@Override
		public boolean onEvent(String tag, Object sender) {
			if (!fragment.isReadyForInteraction())
				return false;

			if (tag.equals(archivedDocument.getZipEventKey())) {
				updateDownloadState((ZipDir) sender);
				return true;
			}

			return false;
		}

		@Override
		public void onClick(View v) {
			// The open request goes through the fragment's main activity.
			fragment.getMainActivity().openDocument2(archivedDocument);
		}
	}
}
