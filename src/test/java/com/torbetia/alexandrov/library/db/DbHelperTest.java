package com.torbetia.alexandrov.library.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbetia.alexandrov.app.db.AppDbHelper;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.GenreArray;
import com.torbetia.alexandrov.library.model.PageMark;
import com.torbetia.alexandrov.library.model.Statistics;
import com.torbetia.alexandrov.library.model.TagArray;
import com.torbetia.alexandrov.library.model.TextMarkArray;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs with a plain android.app.Application instead of the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbHelperTest {
    private AppDbHelper m_helper;

    @Before
    public void open() {
        m_helper = new AppDbHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        m_helper.close();
    }

    @Test
    public void createsTablesAndReadsBookInfoBack() {
        // getAll gives null when the table is missing.
        for (Class<?> table : Arrays.asList(BookInfo.class, BookViewParams.class, Book.class, Bookmark.class,
                Application.class, Ad.class, Statistics.class))
            assertNotNull(table.getName(), m_helper.getAll(table));

        // Cyrillic text and two kinds of text mark check that the round trip keeps both.
        BookInfo info = new BookInfo();
        info.id = "b1";
        info.title = "Тихий дом";
        info.tags = new TagArray();
        info.tags.add("magic");
        info.genres = new GenreArray();
        info.genres.add("fantasy");
        info.genres.add("sea");
        info.textMarks = new TextMarkArray();
        info.textMarks.add(new ContentMark("Глава 1", 0));
        info.textMarks.add(new PageMark(120));
        m_helper.set(BookInfo.class, info);

        // Only the id is set, and get finds the row by it alone.
        BookInfo key = new BookInfo();
        key.id = "b1";
        BookInfo read = m_helper.get(BookInfo.class, key);

        assertEquals(info.title, read.title);
        assertEquals(info.tags, read.tags);
        assertEquals(info.genres, read.genres);
        assertEquals(2, read.textMarks.size());
        assertEquals("Глава 1", ((ContentMark) read.textMarks.get(0)).getText());
        // The subtype survives the round trip, not only the offset.
        assertTrue(read.textMarks.get(1) instanceof PageMark);
        assertEquals(120, read.textMarks.get(1).getOffset());
    }

    @Test
    public void whereClausesWithTwoFieldsAreAnded() {
        // The two rows differ only in font size.
        BookViewParams small = params(14f);
        BookViewParams large = params(16f);
        m_helper.set(BookViewParams.class, small);
        m_helper.set(BookViewParams.class, large);

        // What BookViewParamsDbHelper.searchForSame asks.
        HashMap<String, Object> same = new HashMap<>();
        same.put(BookViewParams.COLUMN_NAME_FONT_NAME, "serif");
        same.put(BookViewParams.COLUMN_NAME_FONT_SIZE, 16f);
        // Only large matches both fields. If the fields were ORed, both rows would come back.
        List<BookViewParams> found = m_helper.getAll(BookViewParams.class, same);
        assertEquals(1, found.size());
        assertEquals(large.getId(), found.get(0).getId());

        HashMap<String, Object> args = new HashMap<>();
        args.put(BookViewParams.COLUMN_NAME_FONT_NAME, "serif");
        args.put(BookViewParams.COLUMN_NAME_PAGE_WIDTH, 100);
        LinkedHashMap<String, Boolean> order = new LinkedHashMap<>();
        // false puts 16 before 14, so it sorts descending.
        order.put(BookViewParams.COLUMN_NAME_FONT_SIZE, false);
        List<BookViewParams> ordered = m_helper.getAllOrdered(BookViewParams.class, args, order);
        assertEquals(2, ordered.size());
        assertEquals(large.getId(), ordered.get(0).getId());
        assertEquals(small.getId(), ordered.get(1).getId());
    }

    private static BookViewParams params(float fontSize) {
        BookViewParams params = new BookViewParams();
        params.m_fontName = "serif";
        params.m_fontSize = fontSize;
        params.m_pageWidth = 100;
        params.m_pageHeight = 200;
        return params;
    }
}
