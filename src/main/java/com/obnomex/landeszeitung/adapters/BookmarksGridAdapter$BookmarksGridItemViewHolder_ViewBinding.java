/*
 * Connects the views of one bookmark grid cell to the fields of its holder, and disconnects them
 * again. The constructor looks up each view by id in the inflated cell and assigns it to the
 * matching holder field. unbind drops the holder reference first and then sets every field to
 * null. A second unbind call therefore throws instead of running twice.
 */
package com.obnomex.landeszeitung.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.R;

public class BookmarksGridAdapter$BookmarksGridItemViewHolder_ViewBinding implements Unbinder {
  private BookmarksGridAdapter.BookmarksGridItemViewHolder target;

  public BookmarksGridAdapter$BookmarksGridItemViewHolder_ViewBinding(
      BookmarksGridAdapter.BookmarksGridItemViewHolder target, View source) {
    this.target = target;

    // Each lookup fails with an error that quotes the given field description if the id is missing
    // from the cell or the view has another type.
    target.mCover = Utils.findRequiredViewAsType(source, R.id.bookmarkGridItemCoverImage, "field 'mCover'", ImageView.class);
    target.mBookmarksGridItemDayName = Utils.findRequiredViewAsType(source, R.id.bookmarkGridItemDayName, "field 'mBookmarksGridItemDayName'", TextView.class);
    target.mBookmarksGridItemDateText = Utils.findRequiredViewAsType(source, R.id.bookmarkGridItemDateText, "field 'mBookmarksGridItemDateText'", TextView.class);
    target.mBookmarksGridItemPageText = Utils.findRequiredViewAsType(source, R.id.bookmarkGridItemPageText, "field 'mBookmarksGridItemPageText'", TextView.class);
    // The delete mark is only looked up as a plain View, so there is no type check for it.
    target.mDeleteMark = Utils.findRequiredView(source, R.id.bookmarkGridItemDeleteMark, "field 'mDeleteMark'");
  }

  @Override
  public void unbind() {
    BookmarksGridAdapter.BookmarksGridItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a repeated call stops at the null check
    // above.
    this.target = null;

    target.mCover = null;
    target.mBookmarksGridItemDayName = null;
    target.mBookmarksGridItemDateText = null;
    target.mBookmarksGridItemPageText = null;
    target.mDeleteMark = null;
  }
}
