/*
 * Lists purchasable issues, each showing its cover thumbnail and the name of its group, using view
 * binding for the item layout. setDocuments replaces the list and redraws it. During binding each
 * holder requests its cover from the thumbnail manager and shows whatever bitmap is already
 * available. The holder also registers itself as the listener, so a cover that finishes loading
 * later is shown as well.
 */
package com.obnomex.landeszeitung.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.landeszeitung.databinding.ItemBuyIssueBinding;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.List;

public class BuyIssuesAdapter extends RecyclerView.Adapter {

    /**
     * Null until setDocuments runs, in which case the list reports zero items.
     */
    private List<PdfDocument> documents;

    public void setDocuments(List<PdfDocument> documents){
        this.documents = documents;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBuyIssueBinding binding = ItemBuyIssueBinding.inflate(LayoutInflater.from(parent.getContext()), parent,false);
        return new BuyIssueViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BuyIssueViewHolder bHolder = (BuyIssueViewHolder) holder;
        bHolder.bind(documents.get(position));
    }

    @Override
    public int getItemCount() {
        return documents == null ? 0 : documents.size();
    }

    static class BuyIssueViewHolder extends RecyclerView.ViewHolder implements ThumbListener {

        private ItemBuyIssueBinding binding;

        public static final int viewType;

        private PdfDocument document;
        private Thumb thumb;

        public BuyIssueViewHolder(ItemBuyIssueBinding binding){
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(PdfDocument document){
            this.document = document;
            // This requests the cover URL variant chosen by the true flag, uses the PDF update
            // time as the version string, and names this holder as the listener.
            Thumb thumb = ThumbsManager.getInstance().load(this.document.getCoverUrl(true), Long.toString(this.document.getPdfUpdate().getTime()), this);
            this.thumb = thumb;
            // Whatever bitmap is already cached is shown at once; a missing one is handled by the
            // dimmed placeholder state.
            showThumb(this.thumb);
            binding.issueTitle.setText(this.document.getGroup().getName());
        }

        /**
         * Without a bitmap the cover is dimmed to an alpha of 0.2. With one, the bitmap is set and
         * the cover animates to full opacity.
         */
        private void showThumb(Thumb thumb){
            Bitmap map = thumb.getBitmap();
            if( map == null ) {
                binding.issueCover.setAlpha(0.2f);
            }
            if( map != null ) {
                binding.issueCover.setImageBitmap(map);
                binding.issueCover.animate().alpha(1f);
            }
        }

        @Override
        public boolean onThumbLoaded(Thumb thumb) {
            // A callback for a thumb that this holder no longer shows is rejected, so a recycled
            // holder keeps its current cover.
            if(this.thumb != thumb) {
                return false;
            }
            showThumb(thumb);
            return true;
        }

        static {
            viewType = 0;
        }
    }

}
