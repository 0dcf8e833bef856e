/*
 * Shows supplement PDF documents as cards with a cover, a title, and the release date with file
 * size. setDocuments sends the diff's fine-grained changes to the adapter and then also calls
 * notifyDataSetChanged, so every card is rebound. Each SupplementViewHolder loads its cover
 * thumbnail, registers for the document's zip events, and switches the download progress bar and
 * buy badge according to the download state and whether the document is accessible. Tapping either
 * the cover or the buy badge opens the document.
 */
package com.obnomex.landeszeitung.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.databinding.ItemSupplementBinding;
import com.obnomex.landeszeitung.fragments.LuneburgerFragment;
import com.obnomex.landeszeitung.util.IssueDiffCallback;
import com.obnomex.landeszeitung.util.LZTextUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.List;

public class SupplementsAdapter extends RecyclerView.Adapter {

	private final LuneburgerFragment fragment;

	private List<PdfDocument> documents;

	public SupplementsAdapter(LuneburgerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getItemCount() {
		// A null list, as before the first setDocuments call, counts as empty.
		return documents == null ? 0 : documents.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new SupplementViewHolder(ItemSupplementBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false), fragment);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((SupplementViewHolder) holder).bind(documents.get(position));
	}

	public void setDocuments(List<PdfDocument> newDocuments) {
		// The diff must run while this.documents still holds the old list; the field is replaced
		// only afterwards.
		DiffUtil.calculateDiff(new IssueDiffCallback(this.documents, newDocuments)).dispatchUpdatesTo(new AdapterListUpdateCallback(this));

		this.documents = newDocuments;

		// This full refresh runs after the diff's targeted notifications, so all visible items are
		// rebound regardless of what the diff found.
		notifyDataSetChanged();
	}

	static class SupplementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ThumbListener, EvReceiver {

		public static final int viewType = 0;

		private final LuneburgerFragment fragment;
		private final ItemSupplementBinding binding;

		private Thumb thumb;
		private PdfDocument pdfDocument;

		public SupplementViewHolder(ItemSupplementBinding binding, LuneburgerFragment fragment) {
			super(binding.getRoot());
			this.binding = binding;
			this.fragment = fragment;

			binding.supplementCover.setOnClickListener(this);
			// Both views share onClick, so tapping the buy badge opens the document just as
			// tapping the cover does.
			binding.supplementBuyBadge.setOnClickListener(this);
		}

		public void bind(PdfDocument pdfDocument) {
			this.pdfDocument = pdfDocument;

			thumb = ThumbsManager.getInstance().load(this.pdfDocument.getCoverUrl(true), Long.toString(this.pdfDocument.getPdfUpdate().getTime()), this);

			showThumb(thumb);

			binding.supplementTitle.setText(pdfDocument.getName());
			// The homeProspectDateAndSize format string gets the short release date and the
			// formatted PDF size as its two arguments.
			binding.supplementDateAndSize.setText(fragment.getString(R.string.homeProspectDateAndSize, LZTextUtils.formatShortDate(this.pdfDocument.getReleaseDate()), TextUtils.formatFileSize(this.pdfDocument.getPdfSize())));
			EV.register(this.pdfDocument.getZipEventKey(), this);
			// The initial state is read from the document's download directory; later updates
			// arrive through onEvent.
			updateDownloadState(App.getInstance().getDownloadDir(this.pdfDocument));
		}

		private void showThumb(Thumb thumb) {
			Bitmap bitmap = thumb.getBitmap();

			// Until the bitmap arrives the cover is drawn at 20% opacity, then fades to full
			// opacity once set.
			if (bitmap == null)
				binding.supplementCover.setAlpha(0.2f);

			if (bitmap != null) {
				binding.supplementCover.setImageBitmap(bitmap);
				binding.supplementCover.animate().alpha(1);
			}
		}

		private void updateDownloadState(ZipDir zipDir) {
			// Computed once per update and shared by the state branches below.
			boolean accessible = App.getInstance().getAboModel().isAccessible(pdfDocument);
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
					// While progress is shown, INVISIBLE keeps the badge's space when the document
					// is accessible; in state 0 the badge is removed with GONE instead, and in
					// state 3 it is hidden whether or not the document is accessible.
					binding.supplementBuyBadge.setVisibility(accessible ? View.INVISIBLE : View.VISIBLE);
					break;
				case 0:
					binding.issueDownloadContainer.setVisibility(View.GONE);
					binding.supplementBuyBadge.setVisibility(accessible ? View.GONE : View.VISIBLE);
					break;
				case 3:
					binding.issueDownloadContainer.setVisibility(View.GONE);
					binding.supplementBuyBadge.setVisibility(View.GONE);
					break;
			}
		}

		@Override
		public boolean onThumbLoaded(Thumb thumb) {
			// A recycled holder may already have requested another thumb, so stale callbacks
			// return false and change nothing.
			if (this.thumb != thumb)
				return false;

			showThumb(thumb);
			return true;
		}

		@Override
		public boolean onEvent(String tag, Object sender) {
			// Events are ignored when there is no fragment or it cannot interact yet.
			if (fragment == null || !fragment.isReadyForInteraction())
				return false;

			// The tag is checked against the currently bound document because a recycled holder
			// may still receive events for its previous key.
			if (tag.equals(pdfDocument.getZipEventKey())) {
				updateDownloadState((ZipDir) sender);
				return true;
			}

			return false;
		}

		@Override
		public void onClick(View v) {
			fragment.getMainActivity().openDocument2(pdfDocument);
		}
	}
}
