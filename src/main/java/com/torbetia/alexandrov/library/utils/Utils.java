package com.torbetia.alexandrov.library.utils;

import android.text.TextUtils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.BookInfo;

public class Utils {
    /**
     * The book whose id the reader stored in "last_opened_book", read from the database; null when
     * there is none.
     */
    public static BookInfo getLastReadBook() {
        String id = LibraryApplication.getInstance().getSettingsManager().get("last_opened_book");
        // An empty id means no book, just as a missing one does.
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        // The probe carries only the id, so the lookup goes by id alone.
        BookInfo bookInfo = new BookInfo();
        bookInfo.id = id;
        return new BookInfoDbHelper().get(bookInfo);
    }
}
