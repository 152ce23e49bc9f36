package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.HashMap;
import java.util.List;

public class BookDbHelper extends WrapperDbHelper {

    /**
     * The laid-out book stored for this book and these view params (matched by value), or null.
     * The returned book holds the given BookInfo and the stored BookViewParams.
     */
    public Book get(BookInfo bookInfo, BookViewParams bookViewParams) {
        BookViewParams viewParams = new BookViewParamsDbHelper().get(bookViewParams);
        // No stored params are equal to these, so no book can be stored for them.
        if (viewParams == null)
            return null;

        HashMap<String, Object> args = new HashMap<>();
        args.put(Book.COLUMN_NAME_BOOK_INFO, bookInfo);
        args.put(Book.COLUMN_NAME_BOOK_VIEW_PARAMS, viewParams);
        List<Book> books = m_dbHelper.getAll(Book.class, args);
        // Only the first match is used.
        if (books.size() == 0)
            return null;

        Book book = books.get(0);
        // Set after loading so the returned book holds the caller's BookInfo instance.
        book.setBookInfo(bookInfo);
        book.setBookViewParams(viewParams);
        return book;
    }

    /**
     * Stores the view params first (an equal stored row is reused), then the book with its pages.
     */
    public void set(Book book) {
        // The params go first so the book row can refer to a stored params row.
        new BookViewParamsDbHelper().set(book.getBookViewParams());
        m_dbHelper.set(Book.class, book);
    }
}
