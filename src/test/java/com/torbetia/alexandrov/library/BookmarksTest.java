package com.torbetia.alexandrov.library;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bookmarks screen: the list of the bookmarks the reader saved, opening one, and edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    @Test
    public void tapOpensTheBookAtTheBookmarkAndEditModeIsLeftByDoneOrBack() {
        // Offsets 120 and 40; each bookmark's text is "text " followed by its offset.
        seed(new String[]{"The Lantern Keeper", "River Notes"}, new int[]{120, 40});
        BookmarksListActivity screen = openBookmarks();
        // Rows are expected in the order they were seeded.
        assertEquals(Arrays.asList("The Lantern Keeper|text 120", "River Notes|text 40"), rows(screen));

        // Outside edit mode, a tap on the row at position 1 opens River Notes in the reader.
        list(screen).performItemClick(list(screen).getChildAt(1), 1, 1);
        Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(BookReadActivity.class.getName(), intent.getComponent().getClassName());
        BookInfo bookInfo = intent.getExtras().getParcelable("book_info");
        assertEquals("River Notes", bookInfo.title);
        // Opening from a bookmark stores its offset as the book's start offset before the reader
        // starts.
        assertEquals(40, new BookInfoDbHelper().get(bookInfo).startOffset);

        enterEdit(screen);
        screen.findViewById(R.id.tv_edit_cancel).performClick();
        AppHost.run(300);
        assertInListMode(screen);

        enterEdit(screen);
        // The first back only leaves edit mode; the screen finishes on the second.
        screen.onBackPressed();
        AppHost.run(300);
        assertInListMode(screen);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deletingTwoOfThreeBookmarks() {
        seed(new String[]{"The Lantern Keeper", "River Notes", "The Tide Clock"}, new int[]{10, 20, 30});
        BookmarksListActivity screen = openBookmarks();
        enterEdit(screen);
        // In edit mode a tap checks the row instead of opening the book.
        list(screen).performItemClick(list(screen).getChildAt(0), 0, 0);
        list(screen).performItemClick(list(screen).getChildAt(1), 1, 1);
        AppHost.run(300);
        assertTrue(((CheckBox) list(screen).getChildAt(1).findViewById(R.id.cb_checked)).isChecked());
        assertFalse(((CheckBox) list(screen).getChildAt(2).findViewById(R.id.cb_checked)).isChecked());

        screen.findViewById(R.id.btn_delete).performClick();
        AppHost.run(300);
        assertInListMode(screen);
        // Only the unchecked bookmark is left, both on screen and in the database.
        assertEquals(Arrays.asList("The Tide Clock|text 30"), rows(screen));
        List<Bookmark> stored = new BookmarkDbHelper().getAll();
        assertEquals(1, stored.size());
        assertEquals(30, stored.get(0).offset);
    }

    /** Loads the catalogue from the stub host and saves a bookmark in each book as the reader does. */
    private static void seed(String[] titles, int[] offsets) {
        AppHost.start();
        AppHost.loadBooks();
        for (int i = 0; i < titles.length; i++)
            new BookmarkDbHelper().set(new Bookmark(AppHost.book(titles[i]), offsets[i], "text " + offsets[i]));
    }

    /** The main menu's command 5, as the side panel sends it. */
    private static BookmarksListActivity openBookmarks() {
        BookmarksListActivity screen = (BookmarksListActivity) AppHost.openFromMenu(5);
        // This lets the list load its bookmarks before the rows are read.
        AppHost.run(300);
        return screen;
    }

    private static ListView list(BookmarksListActivity screen) {
        return screen.findViewById(R.id.lv_bookmarks);
    }

    private static List<String> rows(BookmarksListActivity screen) {
        List<String> result = new ArrayList<>();
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++)
            result.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText() + "|"
                    + ((TextView) list.getChildAt(i).findViewById(R.id.tv_text)).getText());
        return result;
    }

    private static void enterEdit(BookmarksListActivity screen) {
        screen.findViewById(R.id.iv_edit_enter).performClick();
        AppHost.run(300);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_edit_cancel).getVisibility());
        assertTrue(screen.findViewById(R.id.btn_delete).isShown());
        // The checks read the first row, so the list must not be empty here.
        assertTrue(list(screen).getChildAt(0).findViewById(R.id.cb_checked).isShown());
    }

    private static void assertInListMode(BookmarksListActivity screen) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_edit_enter).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_edit_cancel).getVisibility());
        assertFalse(screen.findViewById(R.id.btn_delete).isShown());
        // The first row's checkbox must be hidden again, which needs at least one row.
        assertFalse(list(screen).getChildAt(0).findViewById(R.id.cb_checked).isShown());
    }
}
