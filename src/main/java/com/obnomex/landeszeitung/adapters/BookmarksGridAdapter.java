/*
 * Shows grouped bookmarks as a grid of issue covers, each labelled with its weekday and date, and
 * lets the user select cells while an edit mode is on. setBookmarks supplies both the group list
 * and the edit-mode controller that binding reads, and it redraws the grid. For each cell, the
 * document is looked up by the group's id in the archive model, with the app state's PDF places as
 * the fallback. The cover comes from the thumbnail manager, which later calls the holder back when
 * the image is ready. Outside edit mode a tap posts an event that carries the cell's position.
 */
package com.obnomex.landeszeitung.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnomex.events.EV;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.fragments.BookmarksFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.uilib.EditModeController;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.SimpleDateFormat;
import java.util.List;

public class BookmarksGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setBookmarks runs; adapter positions index directly into this list.
     */
    protected List<BookmarksFragment.GroupedBookmarks> groups;
    /**
     * Decides both whether delete marks are shown and which groups count as selected.
     */
    protected EditModeController editModeController;

    public BookmarksGridAdapter() {}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BookmarksGridItemViewHolder gridHolder = (BookmarksGridItemViewHolder) holder;
        BookmarksFragment.GroupedBookmarks groupedBookmark = groups.get(position);

        // fall back to the app state's archive if the archive model lookup fails
        try{
            // A null result here takes the same fallback as an exception thrown by the archive
            // lookup.
            PdfDocument document = App.getInstance().getArchiveModel().getDocumentById(groupedBookmark.getId());
            gridHolder.document = document != null ? document : App.getInstance().getAppState().getPdfPlaces().getDocumentById(groupedBookmark.getId());
        }catch (Exception e){
            gridHolder.document = App.getInstance().getAppState().getPdfPlaces().getDocumentById(groupedBookmark.getId());
        }

        if(gridHolder.document instanceof PdfDocumentArchived){
            PdfDocumentArchived archivedDocument = (PdfDocumentArchived) gridHolder.document;
        }

        gridHolder.rootView.setTag(gridHolder);
        // The thumbnail is keyed by the cover URL and by the PDF update time in milliseconds,
        // written as decimal text, so a changed update time yields a new version string; the
        // holder is passed as the listener for the finished load.
        Thumb thumb = ThumbsManager.getInstance().load(gridHolder.document.getCoverUrl(false), Long.toString(gridHolder.document.getPdfUpdate().getTime()), gridHolder);
        // The holder remembers this thumb so that onThumbLoaded can ignore callbacks for thumbs
        // requested before the holder was bound to another cell.
        gridHolder.thumb = thumb;
        Bitmap map = thumb.getBitmap();
        // With no cached bitmap the cover starts fully transparent, and onThumbLoaded fades it in
        // once the image arrives.
        if(map == null){
            gridHolder.mCover.setAlpha(0.0f);
        } else {
            gridHolder.mCover.setAlpha(1.0f);
        }

        gridHolder.mCover.setImageBitmap(map);

        // A new formatter is built on every bind and uses the default locale. "EEEE" gives the
        // full weekday name, and the next line gives a two-digit day, a two-digit month and a
        // four-digit year, separated by dots.
        gridHolder.mBookmarksGridItemDayName.setText(new SimpleDateFormat("EEEE").format(gridHolder.document.getReleaseDate()));
        gridHolder.mBookmarksGridItemDateText.setText(new SimpleDateFormat("dd.MM.yyyy").format(gridHolder.document.getReleaseDate()));
        // Page numbers are never shown in this grid.
        gridHolder.mBookmarksGridItemPageText.setVisibility(View.GONE);

        final boolean inEditMode = editModeController.isInEditMode();
        final boolean isSelected = editModeController.isSelected(groupedBookmark);
        // INVISIBLE rather than GONE keeps the mark's space in the layout, so cells do not shift
        // when edit mode is switched.
        gridHolder.mDeleteMark.setVisibility( inEditMode ? View.VISIBLE : View.INVISIBLE );
        gridHolder.mDeleteMark.setActivated(isSelected);

        // The listener is replaced on every bind, and edit mode is checked again at click time
        // rather than taken from the value read during binding.
        gridHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(editModeController.isInEditMode()){
                    BookmarksGridItemViewHolder viewHolder = gridHolder;
                    // The boolean returned by the toggle becomes the mark's activated state, so
                    // the mark reflects the new selection without a rebind.
                    boolean isSelected = editModeController.toggleSelection(groups.get(position));
                    viewHolder.mDeleteMark.setVisibility(View.VISIBLE);
                    viewHolder.mDeleteMark.setActivated(isSelected);
                } else {
                    // Outside edit mode the click is not handled here; it only posts this event
                    // with the bound position as its payload.
                    EV.post("ev_lz_mode_changed", position);
                }
            }
        });

    }


    @Override
    public int getItemCount() {
        // Reports zero before setBookmarks has supplied a list.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public long getItemId(int position) {
        return groups.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the single view type, so onCreateViewHolder can
        // inflate it directly.
        return R.layout.bookmark_detail_grid_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(viewType, parent,false);
        return new BookmarksGridItemViewHolder(itemView);
    }


    public void setBookmarks(List<BookmarksFragment.GroupedBookmarks> groups, EditModeController editModeController){
        this.editModeController = editModeController;
        this.groups = groups;
        // Every cell is rebound, which also re-reads the edit mode and the selection from the new
        // controller.
        notifyDataSetChanged();
    }




    @SuppressWarnings("all")
    public class BookmarksGridItemViewHolder extends RecyclerView.ViewHolder implements ThumbListener {

        @BindView(R.id.bookmarkGridItemCoverImage)
        ImageView mCover;
        @BindView(R.id.bookmarkGridItemDayName)
        TextView mBookmarksGridItemDayName;
        @BindView(R.id.bookmarkGridItemDateText)
        TextView mBookmarksGridItemDateText;
        @BindView(R.id.bookmarkGridItemPageText)
        TextView mBookmarksGridItemPageText;
        @BindView(R.id.bookmarkGridItemDeleteMark) View mDeleteMark;

        protected PdfDocument document;
        protected Thumb thumb;
        protected View rootView;


        public BookmarksGridItemViewHolder(View itemView) {
            super(itemView);
            // Binding fills the @BindView fields from the item view before anything reads them.
            ButterKnife.bind(this, itemView);
            rootView = itemView;
        }

        @Override
        public boolean onThumbLoaded(Thumb thumb) {
            if(thumb != this.thumb){
                return false;
            }
            Bitmap map = thumb.getBitmap();
            mCover.setImageBitmap(map);
            if( map != null ) {
                mCover.animate().alpha(1.0f);
            }
            return true;
        }
    }
}
