package com.torbetia.alexandrov.library.events;

import com.torbetia.alexandrov.library.data.DataTaskData;

/**
 * Built by BookInfoArrayDownloadTask.createEvent for every result, Fail and Unnecessary included.
 */
public class BookInfoEvent extends Event {
    /** The catalogue has books the user has not seen yet (settings "new_books"/"new_fanfics"). */
    public boolean newBooks;

    public BookInfoEvent(DataTaskData data, boolean newBooks) {
        super(data);
        this.newBooks = newBooks;
    }
}
