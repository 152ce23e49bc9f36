package com.torbetia.alexandrov.library.text.formatter;

import com.torbetia.alexandrov.library.model.Book;

/**
 * Turns a downloaded book file into styled text. format sets the book's text (and notes, if any),
 * saves it with BookUtils.writeBook and, when that succeeds, sets the text marks; it returns false
 * on any failure.
 */
public abstract class TextFormatter {
    /**
     * BookUtils.readBook calls this when the formatted file is missing or cannot be read.
     */
    public abstract boolean format(Book book);
}
