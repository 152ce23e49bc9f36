/*
 * Reads and writes BookInfo rows through the inherited m_dbHelper and wraps each result list in a
 * BookInfoArray. Most list queries turn a null result into an empty list before wrapping it. The
 * type-filtered query loads every row and then drops fanfics or non-fanfics in memory.
 */
package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookInfoDbHelper extends WrapperDbHelper {
    /**
     * Value all keeps every row, Books keeps entries whose isFanfic() is false, and Fanfics keeps
     * those whose isFanfic() is true.
     */
    public enum BookInfoType { all, Books, Fanfics }

    public BookInfo get(BookInfo book_info) {
        return m_dbHelper.get(BookInfo.class, book_info);
    }

    public void set(BookInfo book_info) {
        m_dbHelper.set(BookInfo.class, book_info);
    }

    public boolean delete(BookInfo book_info) {
        return m_dbHelper.delete(BookInfo.class, book_info);
    }

    public BookInfoArray getAll() {
        List<BookInfo> books = m_dbHelper.getAll(BookInfo.class);
        if (books == null)
            books = new ArrayList<>();
        return new BookInfoArray(books);
    }

    public BookInfoArray getAll(Map<String, Object> args) {
        List<BookInfo> list = m_dbHelper.getAll(BookInfo.class, args);
        return new BookInfoArray(list);
    }

    public BookInfoArray getAllOrdered(Map<String, Object> args, Map<String, Boolean> orderFields) {
        List<BookInfo> list = m_dbHelper.getAllOrdered(BookInfo.class, args, orderFields);
        if (list == null)
            list = new ArrayList<>();
        return new BookInfoArray(list);
    }

    public BookInfoArray getAllBooks() {
        return getAll(BookInfoType.Books);
    }

    public BookInfoArray getAllFanfics() {
        return getAll(BookInfoType.Fanfics);
    }

    public BookInfoArray getAll(BookInfoType type) {
        List<BookInfo> books = m_dbHelper.getAll(BookInfo.class);
        if (books == null)
            books = new ArrayList<>();
        else if (type != BookInfoType.all) {
            for (int i = 0; i < books.size(); i++) {
                BookInfo info = books.get(i);
                switch (type) {
                    case Books:
                        if (info.isFanfic()) {
                            // The i-- makes the next pass re-check the same index, which now holds
                            // the following element. For example, removing index 2 of [a,b,c,d]
                            // shifts d to index 2, and i-- then i++ brings the loop back to 2.
                            books.remove(i--);
                        }
                        break;
                    case Fanfics:
                        if (!info.isFanfic()) {
                            books.remove(i--);
                        }
                        break;
                }
            }
        }
        return new BookInfoArray(books);
    }
}
