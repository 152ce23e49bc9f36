package com.torbetia.alexandrov.library.data.task;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.List;

/**
 * The books or fanfics catalogue (m_fanfics). New rows raise the setting "new_books" /
 * "new_fanfics", which stays up until the list has been seen; the BookInfoEvent carries it.
 */
public abstract class BookInfoArrayDownloadTask extends DbObjectArrayDownloadTask<BookInfo> {
    protected boolean m_fanfics;
    protected BookInfoDbHelper m_bookInfoDbHelper = new BookInfoDbHelper();

    public BookInfoArrayDownloadTask(DataEngine engine, DataTaskData data, boolean fanfics) {
        // The content type picks the Firebase node and the version setting for this list.
        super(engine, data, fanfics ? ContentType.Fanfics : ContentType.Books);
        m_fanfics = fanfics;
    }

    @Override
    protected void save(List<BookInfo> bookInfos) {
        for (BookInfo bookInfo : bookInfos) {
            m_bookInfoDbHelper.set(bookInfo);
        }
        // This task only raises the flag, so books from earlier loads that are still unseen keep
        // it up.
        if (m_newObjects) {
            LibraryApplication.getInstance().getSettingsManager().set(getNewBooksKey(), true);
        }
    }

    @Override
    protected Event createEvent() {
        LibrarySettingsManager settings = LibraryApplication.getInstance().getSettingsManager();
        // Reads the setting, not m_newObjects, so the event also reports older unseen books; it is
        // built for Fail and Unnecessary results too.
        return new BookInfoEvent(m_data, (boolean) settings.get(getNewBooksKey()));
    }

    private String getNewBooksKey() {
        return m_fanfics ? "new_fanfics" : "new_books";
    }
}
