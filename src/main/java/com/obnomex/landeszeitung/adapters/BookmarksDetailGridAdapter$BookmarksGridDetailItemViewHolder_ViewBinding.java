/*
 * Connects the five views of a bookmark grid item to the holder's fields by resource id. Each
 * lookup is required, so a missing view fails at construction with the field named in the message.
 * unbind clears the fields and may be called only once.
 */
package com.obnomex.landeszeitung.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obnomex.landeszeitung.R;

public class BookmarksDetailGridAdapter$BookmarksGridDetailItemViewHolder_ViewBinding implements Unbinder {
  private BookmarksDetailGridAdapter.BookmarksGridDetailItemViewHolder target;

  @UiThread
  public BookmarksDetailGridAdapter$BookmarksGridDetailItemViewHolder_ViewBinding(
      BookmarksDetailGridAdapter.BookmarksGridDetailItemViewHolder target, View source) {
    this.target = target;

    target.mCover = Utils.findRequiredViewAsType(source, R.id.bookmarkGridItemCoverImage, "field 'mCover'", ImageView.class);
    target.mBookmarksGridItemDayName = Utils.findRequiredViewAsType(source, R.id.bookmarkGridItemDayName, "field 'mBookmarksGridItemDayName'", TextView.class);
    target.mBookmarksGridItemDateText = Utils.findRequiredViewAsType(source, R.id.bookmarkGridItemDateText, "field 'mBookmarksGridItemDateText'", TextView.class);
    target.mBookmarksGridItemPageText = Utils.findRequiredViewAsType(source, R.id.bookmarkGridItemPageText, "field 'mBookmarksGridItemPageText'", TextView.class);
    // The delete mark is bound as a plain View, with no type cast.
    target.mDeleteMark = Utils.findRequiredView(source, R.id.bookmarkGridItemDeleteMark, "field 'mDeleteMark'");
  }

  @Override
  @CallSuper
  public void unbind() {
    BookmarksDetailGridAdapter.BookmarksGridDetailItemViewHolder target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCover = null;
    target.mBookmarksGridItemDayName = null;
    target.mBookmarksGridItemDateText = null;
    target.mBookmarksGridItemPageText = null;
    target.mDeleteMark = null;
  }
}
