package com.torbetia.alexandrov.library.fragments.bookmark;

import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * Bookmarks list: a tap opens the book at the bookmark.
 */
public class BookmarkListFragment extends BookmarksFragment {

    @Override
    protected void onBookmarkClick(Bookmark bookmark) {
        // The reader starts at the stored position of the book
        BookInfoDbHelper helper = new BookInfoDbHelper();
        // Looks up the stored record of the bookmark's book, whose offset is then changed.
        BookInfo bookInfo = helper.get(bookmark.bookInfo);
        bookInfo.startOffset = bookmark.offset;
        // Saved before the reader starts, so the new offset is what it finds.
        helper.set(bookInfo);

        startActivity(BookReadActivity.getStartIntent(getActivity(), bookInfo, true));
    }
}
