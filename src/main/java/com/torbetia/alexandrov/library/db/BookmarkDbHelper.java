package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.BookmarkArray;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDbHelper extends WrapperDbHelper {

    public void set(Bookmark bookmark) {
        m_dbHelper.set(Bookmark.class, bookmark);
    }

    public boolean delete(Bookmark bookmark) {
        return m_dbHelper.delete(Bookmark.class, bookmark);
    }

    /**
     * Never null: an empty BookmarkArray when nothing is stored or the helper returns null.
     */
    public BookmarkArray getAll() {
        List<Bookmark> bookmarks = m_dbHelper.getAll(Bookmark.class);
        if (bookmarks == null)
            bookmarks = new ArrayList<>();
        return new BookmarkArray(bookmarks);
    }
}
