/*
 * Lists archive issues newest first, each with a cover thumbnail, release date, file size and a
 * download or buy state. updateIssues sorts the new list and applies only the differences to the
 * RecyclerView. Each holder asks ThumbsManager for its cover and registers with EV for its issue's
 * zip events, so loads and download progress update the row later. A shared EditModeController
 * switches taps from opening an issue to marking issues in the terminal state for deletion.
 */
package com.obnomex.landeszeitung.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.databinding.ItemArchiveBinding;
import com.obnomex.landeszeitung.fragments.LuneburgerFragment;
import com.obnomex.landeszeitung.util.IssueDiffCallback;
import com.obnomex.landeszeitung.util.LZTextUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.uilib.EditModeController;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.Collections;
import java.util.List;

public class ArchiveAdapter extends RecyclerView.Adapter
{
	private List<PdfDocument> issues;
	private EditModeController editModeController;
	private final LuneburgerFragment fragment;



	public void updateIssues(List<PdfDocument> issues) {
		// Sorts the caller's list in place, before diffing, so that the diff compares lists in
		// display order.
		Collections.sort(issues, PdfDocument.RELEASE_DATE_DESC);

		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new IssueDiffCallback(this.issues, issues));
		// The diff is taken against the old list and dispatched before the field is replaced.
		diffResult.dispatchUpdatesTo(new AdapterListUpdateCallback(this));
		this.issues = issues;
	}

	public ArchiveAdapter(LuneburgerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getItemCount() {
		return issues == null ? 0 : issues.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ArchiveIssueViewHolder(
				ItemArchiveBinding.inflate(
						LayoutInflater.from(parent.getContext()), parent, false),
				fragment
		);
	}

	public void setEditModeController(EditModeController editModeController) {
		this.editModeController = editModeController;
		// Rebinds every row so that each holder picks up the new controller.
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		ArchiveIssueViewHolder vh = (ArchiveIssueViewHolder) holder;
		vh.bind(issues.get(position), editModeController);
	}

	static  class ArchiveIssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ThumbListener, EvReceiver {
		public static final int defaultViewType = 0;

		private final ItemArchiveBinding binding;
		private final LuneburgerFragment fragment;
		private PdfDocument issue;
		private EditModeController editMode;
		private Thumb thumb;



		public void bind(PdfDocument issue, EditModeController editMode) {
			this.issue = issue;
			this.editMode = editMode;

			updateSelectionState();
			// The PDF update time is passed along with the cover URL, so a changed update time
			// gives a different load request. The result comes back through onThumbLoaded.
			thumb = ThumbsManager.getInstance().load(this.issue.getCoverUrl(true),
					Long.toString(this.issue.getPdfUpdate().getTime()), this);

			// Applied at once: a cached bitmap shows immediately, and otherwise the cover is
			// dimmed until onThumbLoaded delivers one.
			applyThumb(thumb);
			binding.issueDateText.setText(LZTextUtils.formatDate(this.issue.getReleaseDate()));
			binding.issueSizeText.setText(TextUtils.formatFileSize(this.issue.getPdfSize()));

			// listen for pdf download state changes
			EV.register(this.issue.getZipEventKey(), this);
			updateDownloadState(App.getInstance().getDownloadDir(this.issue));
		}

		public ArchiveIssueViewHolder(ItemArchiveBinding binding, LuneburgerFragment fragment) {
			super(binding.getRoot());

			this.binding = binding;
			this.fragment = fragment;

			binding.issueCover.setOnClickListener(this);
			binding.deleteMark.setOnClickListener(this);
		}

		private void applyThumb(Thumb thumb) {
			final Bitmap bitmap = thumb.getBitmap();
			if (bitmap == null) {
				binding.issueCover.setAlpha(.1f);
			}

			if (bitmap != null) {
				binding.issueCover.setImageBitmap(bitmap);
				binding.issueCover.animate().alpha(1);
			}
		}

		private void updateDownloadState(ZipDir dir) {
			boolean bought = App.getInstance().getAboModel().isAccessible(issue);

			// State 0 shows either the download badge or the buy badge. States 1 and 2 show
			// progress. State 3 hides all badges. Any other state leaves the views as they were.
			switch (dir.getState()) {
				case 0:
					binding.issueDownloadContainer.setVisibility(View.GONE);
					binding.issueDownloadBadge.setVisibility(bought ? View.VISIBLE : View.GONE);
					binding.issueBuyBadge.setVisibility(bought ? View.GONE : View.VISIBLE);
					break;
				case 1:
				case 2:
					ZipDownload zipDownload = dir.getCurrentDownload();

					// Without a current download the row shows 0 of 1000.
					binding.issueDownloadProgressText.setText(
							zipDownload == null ?
									TextUtils.formatProgress(0, 1000) :
									TextUtils.formatProgress(zipDownload.getProgress(), zipDownload.getProgressScale())
					);
					binding.issueDownloadProgressBar.setMax(zipDownload != null ? zipDownload.getProgressScale() : 1000);
					binding.issueDownloadProgressBar.setProgress(zipDownload == null ? 0 : zipDownload.getProgress());

					binding.issueDownloadContainer.setVisibility(View.VISIBLE);
					binding.issueDownloadBadge.setVisibility(View.GONE);
					// INVISIBLE rather than GONE keeps the badge's space in the layout while the
					// download runs.
					binding.issueBuyBadge.setVisibility(bought ? View.INVISIBLE : View.VISIBLE);
					break;
				case 3:
					binding.issueDownloadContainer.setVisibility(View.GONE);
					binding.issueDownloadBadge.setVisibility(View.GONE);
					binding.issueBuyBadge.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}

		public void updateSelectionState() {
			ZipDir dir = App.getInstance().getDownloadDir(issue);

			// Only issues in state 3 can be marked for deletion.
			boolean isEnabled = dir.getState() == 3;
			boolean isEditMode = editMode != null && editMode.isInEditMode();
			boolean isSelected = editMode != null && editMode.isSelected(issue.getDocumentId());

			// In edit mode the cover is disabled for issues that cannot be marked, so taps on them
			// are ignored.
			binding.issueCover.setEnabled(!isEditMode || isEnabled);
			binding.deleteMark.setVisibility((isEnabled && isEditMode) ? View.VISIBLE : View.INVISIBLE);
			binding.deleteMark.setActivated(isEnabled && isSelected);
		}

		@Override
		public boolean onThumbLoaded(Thumb thumb) {
			// A recycled holder may receive a thumb it asked for earlier. Only the thumb from the
			// latest bind is applied, and a stale one returns false.
			if (this.thumb == thumb) {
				applyThumb(thumb);

				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean onEvent(String event, Object obj) {
			// Events that arrive while the fragment is not ready are not handled and return false.
			if (fragment != null && fragment.isReadyForInteraction()) {
				if (event.equals(issue.getZipEventKey())) {
					updateDownloadState((ZipDir)obj);

					return true;
				}
			}

			return false;
		}

		@Override
		public void onClick(View v) {
			// click listener
			if (editMode != null && editMode.isInEditMode()) {
				// select / deselect
				editMode.toggleSelection(issue.getDocumentId());
				// Refreshes the delete mark right away instead of rebinding the whole row.
				updateSelectionState();
			} else {
				// Outside edit mode, a tap opens, downloads or buys the issue.
				fragment.getMainActivity().openDocument2(issue);
			}
		}
	}
}
