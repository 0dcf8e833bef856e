/*
 * Shows the bookmarks of one group as a page-ordered grid, with a thumbnail, the issue's weekday,
 * date and page. setBookmarks sorts the group and supplies the shared EditModeController, and it
 * must run before any row is bound. In edit mode a tap toggles a bookmark's delete mark; otherwise
 * it opens the bookmarked page of the issue. Each holder finds its issue in the archive model and
 * falls back to the PDF places.
 */
package com.obnomex.landeszeitung.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.fragments.BookmarksFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.uilib.EditModeController;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;

public class BookmarksDetailGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    private BookmarksFragment.GroupedBookmarks groupedBookmarks;
    private EditModeController editMode;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final BookmarksGridDetailItemViewHolder itemHolder = (BookmarksGridDetailItemViewHolder) holder;
        final Bookmark bookmark = groupedBookmarks.getBookmarks().get(position);
        itemHolder.bind(bookmark);

        // editMode is dereferenced here without a check, so binding requires that setBookmarks has
        // run.
        boolean isEditMode = editMode.isInEditMode();
        boolean isMarked = editMode.isSelected(bookmark);

        itemHolder.mDeleteMark.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
        itemHolder.mDeleteMark.setActivated(isMarked);

        itemHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (editMode.isInEditMode())
                {
                    boolean isNewMark = editMode.toggleSelection(bookmark);

                    // The mark is made visible and set from the returned selection state, without
                    // rebinding the row.
                    itemHolder.mDeleteMark.setVisibility(View.VISIBLE);
                    itemHolder.mDeleteMark.setActivated(isNewMark);
                }
                else
                {
                    // Uses the issue looked up at bind time and opens it at the bookmark's page.
                    App.getInstance().getActivity().openPdf(itemHolder.getIssue(), bookmark.getPage(), false);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return groupedBookmarks == null ? 0 : groupedBookmarks.getBookmarks().size();
    }

    @Override
    public long getItemId(int position)
    {
        // Returns the group's id for every position.
        return groupedBookmarks.getId();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The layout id doubles as the view type, so onCreateViewHolder can inflate viewType
        // directly.
        return R.layout.bookmark_detail_grid_item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new BookmarksGridDetailItemViewHolder(view);
    }


    public void setBookmarks(BookmarksFragment.GroupedBookmarks groupedBookmarks,
                             EditModeController editMode)
    {
        this.groupedBookmarks = groupedBookmarks;

        // sort bookmarks
        Collections.sort(groupedBookmarks.getBookmarks(), new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark o1, Bookmark o2) {
                return o1.getPage() - o2.getPage();
            }
        });

        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public class BookmarksGridDetailItemViewHolder extends RecyclerView.ViewHolder implements Bookmark.BookmarkThumbListener
    {
        protected Bookmark bookmark;
        private PdfDocument issue;

        @BindView(R.id.bookmarkGridItemCoverImage)
        ImageView mCover;

        @BindView(R.id.bookmarkGridItemDayName)
        TextView mBookmarksGridItemDayName;

        @BindView(R.id.bookmarkGridItemDateText)
        TextView mBookmarksGridItemDateText;

        @BindView(R.id.bookmarkGridItemPageText)
        TextView mBookmarksGridItemPageText;

        @BindView(R.id.bookmarkGridItemDeleteMark)
        View mDeleteMark;

        public void bind(Bookmark bookmark)
        {
            this.bookmark = bookmark;

            // The holder is passed as the listener. A thumbnail that is not ready yet arrives
            // later through onBookmarkThumbLoaded.
            Bitmap thumb = bookmark.loadThumbnail(BookmarksGridDetailItemViewHolder.this);
            if (thumb != null)
            {
                mCover.setImageBitmap(thumb);
            }

            try
            {
                this.issue = App.getInstance().getArchiveModel().getDocumentById(bookmark.getDocumentId());
                // An issue missing from the archive model, or a lookup that throws, is looked up
                // again in the PDF places.
                if (this.issue == null) this.issue = App.getInstance().getAppState().getPdfPlaces().getDocumentById(bookmark.getDocumentId());
            }
            catch (Exception e)
            {
                this.issue = App.getInstance().getAppState().getPdfPlaces().getDocumentById(bookmark.getDocumentId());
            }

            // The issue must have been found by one of the lookups, because its release date is
            // read here.
            mBookmarksGridItemDayName.setText(new SimpleDateFormat("EEEE").format(issue.getReleaseDate()));
            mBookmarksGridItemDateText.setText(new SimpleDateFormat("dd.MM.yyyy").format(issue.getReleaseDate()));
            // Pages are stored zero-based and shown one-based, e.g. stored page 0 is displayed as
            // 1.
            mBookmarksGridItemPageText.setText(String.format(App.getInstance().getString(R.string.bookmarkPageFormat), bookmark.getPage() + 1));
        }

        public BookmarksGridDetailItemViewHolder(View itemView)
        {
            super(itemView);

            ButterKnife.bind(this, itemView); // inject annotated views
        }

        public PdfDocument getIssue()
        {
            return issue;
        }

        @Override
        public boolean onBookmarkThumbLoaded(Bookmark bookmark)
        {
            // A recycled holder ignores thumbnails for a bookmark it no longer shows.
            if (!bookmark.equals(this.bookmark)) return false;

            Bitmap thumb = bookmark.loadBitmap();
            mCover.setImageBitmap(thumb);

            // The fade to full opacity runs only when a bitmap actually arrived.
            if (thumb != null) mCover.animate().alpha(1);

            return true;
        }

    }

}
