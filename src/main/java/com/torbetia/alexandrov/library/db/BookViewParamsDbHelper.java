/*
 * Stores and looks up BookViewParams rows through m_dbHelper while avoiding duplicates. Two
 * entries count as the same when font name, font size, page width and page height all match. set
 * hands the caller's object an existing match instead of writing a new row, and get falls back to
 * such a match when the lookup by id finds nothing.
 */
package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.BookViewParamsArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookViewParamsDbHelper extends WrapperDbHelper {
    public BookViewParamsDbHelper() {
    }

    public BookViewParams get(BookViewParams view_params) {
        BookViewParams views = m_dbHelper.get(BookViewParams.class, view_params);
        if (views == null) {
            // It is possible, that there is created same view params in db
            views = searchForSame(view_params);
        }
        return views;
    }

    public void set(BookViewParams book_view_params) {
        if (book_view_params != null) {
            BookViewParams found_params = searchForSame(book_view_params);
            if (found_params != null) {
                // The caller's object is given the matching row through setId, and nothing is
                // written, so the stored row keeps its values.
                book_view_params.setId(found_params);
            } else {
                m_dbHelper.set(BookViewParams.class, book_view_params);
            }
        }
    }

    public BookViewParamsArray getAll() {
        List<BookViewParams> views = m_dbHelper.getAll(BookViewParams.class);
        if (views == null)
            views = new ArrayList<>();
        return new BookViewParamsArray(views);
    }

    private BookViewParams searchForSame(BookViewParams book_view_params) {
        // Without a font name no search is made, so get returns null after a failed id lookup and
        // set always writes through m_dbHelper.
        if (book_view_params.m_fontName != null) {
            HashMap<String, Object> compare_map = new HashMap<>();
            compare_map.put("font_name", book_view_params.m_fontName);
            compare_map.put("font_size", book_view_params.m_fontSize);
            compare_map.put("page_width", book_view_params.m_pageWidth);
            compare_map.put("page_height", book_view_params.m_pageHeight);
            List<BookViewParams> sameViews = m_dbHelper.getAll(BookViewParams.class, compare_map);
            // When several rows match, the first one in the returned list is used.
            if (sameViews.size() > 0) {
                return sameViews.get(0);
            }
        }
        return null;
    }
}
