package com.torbetia.alexandrov.library;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.library.activities.BookshelfActivity;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.book.AuthorGroupListFragment;
import com.torbetia.alexandrov.library.fragments.book.BookListFragment;
import com.torbetia.alexandrov.library.fragments.book.CycleGroupListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.read.BookInfoArrayReadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.torbetia.alexandrov.AppHost.book;
import static com.torbetia.alexandrov.AppHost.cell;
import static com.torbetia.alexandrov.AppHost.sortItem;
import static com.torbetia.alexandrov.AppHost.sortPopup;
import static com.torbetia.alexandrov.AppHost.tab;
import static com.torbetia.alexandrov.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The bookshelf: its three tabs, the sort popup with its toggles, and a reload of its lists.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
    private static final String LANTERN = "The Lantern Keeper";
    private static final String TIDE = "The Tide Clock";
    private static final String RIVER = "River Notes";

    @Test
    public void booksMoveBetweenTabsAsTheyAreOpenedAndRead() {
        seed(LANTERN, TIDE, RIVER);
        BookshelfActivity shelf = openShelf();
        assertEquals(Arrays.asList("Reading (3)", "Cycles (2)", "Read (0)"), tabTexts(shelf));
        // Opened times rise by 1 ms per title in seed order, so the last one, River, comes first.
        assertEquals(Arrays.asList(RIVER, TIDE, LANTERN), texts(tab(shelf, 0)));
        assertTrue(texts(tab(shelf, 1)).contains("Harbour Lights"));

        // The book's menu marks it read, as the reader does at the end of the book
        cell(tab(shelf, 0), RIVER).findViewById(R.id.iv_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow hands back the item listener, so the item is chosen without a shown popup.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.mi_book_mark_read));
        AppHost.run(500);
        // River moves from Reading to Read, and Cycles drops from 2 to 1.
        assertEquals(Arrays.asList("Reading (2)", "Cycles (1)", "Read (1)"), tabTexts(shelf));
        assertEquals(Arrays.asList(TIDE, LANTERN), texts(tab(shelf, 0)));
        assertEquals(Arrays.asList(RIVER), texts(tab(shelf, 2)));
    }

    @Test
    public void storedSortComesBackAndGroupsByAuthor() {
        seed(LANTERN, RIVER);
        BookshelfActivity shelf = openShelf();
        click(sortItem(shelf, SortType.Author));
        AppHost.run(500);
        assertTrue(tab(shelf, 0) instanceof AuthorGroupListFragment);
        assertTrue(tab(shelf, 2) instanceof AuthorGroupListFragment);
        assertEquals(Arrays.asList("Anton Vell", "Mira Holt"), texts(tab(shelf, 0)));
        shelf.finish();

        // The sort is stored, so a new shelf opens grouped by author, while the cycles tab stays a
        // cycle list.
        shelf = openShelf();
        assertTrue(tab(shelf, 0) instanceof AuthorGroupListFragment);
        assertTrue(tab(shelf, 1) instanceof CycleGroupListFragment);
        assertTrue(tab(shelf, 2) instanceof AuthorGroupListFragment);
        // Author sort shows authors on the read tab, so show-cycles is not offered there
        select(shelf, 2);
        assertEquals(View.GONE, popupToggle(shelf, R.id.fc_show_cycles).getVisibility());
    }

    @Test
    public void showCyclesAndShowProgressChangeTheTabsAtOnce() {
        seed(LANTERN, RIVER);
        BookshelfActivity shelf = openShelf();
        // The same view is checked after the toggle, so the change must apply to the existing
        // cell.
        View progress = cell(tab(shelf, 0), LANTERN).findViewById(R.id.v_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // On the reading tab only show-progress is offered
        assertEquals(View.GONE, popupToggle(shelf, R.id.fc_show_cycles).getVisibility());
        click(popupToggle(shelf, R.id.fc_show_progress));
        AppHost.run(300);
        // Progress is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // On the read tab only show-cycles is offered, and it turns the tab into a cycle list
        select(shelf, 2);
        assertEquals(View.GONE, popupToggle(shelf, R.id.fc_show_progress).getVisibility());
        assertTrue(tab(shelf, 2) instanceof BookListFragment);
        click(popupToggle(shelf, R.id.fc_show_cycles));
        AppHost.run(500);
        // The read tab's fragment is replaced by a cycle list.
        assertTrue(tab(shelf, 2) instanceof CycleGroupListFragment);
    }

    @Test
    public void reloadClearsEveryTab() {
        seed(LANTERN, RIVER);
        BookInfo river = book(RIVER);
        // River is stored as read before the shelf opens, giving one book in each tab.
        river.setRead();
        new BookInfoDbHelper().set(river);
        BookshelfActivity shelf = openShelf();
        assertEquals(Arrays.asList("Reading (1)", "Cycles (1)", "Read (1)"), tabTexts(shelf));

        new BookInfoDbHelper().delete(book(LANTERN));
        new BookInfoDbHelper().delete(river);
        // The read task is run directly with the shelf as its target, as a reload.
        new BookInfoArrayReadTask(BookInfoDbHelper.BookInfoType.all, shelf).execute();
        AppHost.runUntil(() -> tabTexts(shelf).get(0).equals("Reading (0)"), 10000);
        assertEquals(Arrays.asList("Reading (0)", "Cycles (0)", "Read (0)"), tabTexts(shelf));
        assertEquals(0, texts(tab(shelf, 1)).size() + texts(tab(shelf, 2)).size());
    }

    /** Loads the catalogue from the stub host, downloads the first book and opens the books as the reader does. */
    private static void seed(String... opened) {
        AppHost.start();
        AppHost.loadBooks();
        // Only the first title is downloaded; the rest are only marked opened.
        AppHost.download(book(opened[0]));
        // Opened times are strictly increasing from now, so the tab order is fixed.
        long time = System.currentTimeMillis();
        for (String title : opened) {
            BookInfo bookInfo = book(title);
            bookInfo.opened = time++;
            new BookInfoDbHelper().set(bookInfo);
        }
    }

    /** The main menu's command 4, as the side panel sends it. */
    private static BookshelfActivity openShelf() {
        BookshelfActivity shelf = (BookshelfActivity) AppHost.openFromMenu(4);
        // The wait ends when the progress overlay is gone; the extra run lets the tabs fill.
        AppHost.runUntil(() -> shelf.findViewById(R.id.rl_progress).getVisibility() == View.GONE, 10000);
        AppHost.run(500);
        return shelf;
    }

    private static List<String> tabTexts(BookshelfActivity shelf) {
        TabLayout tabs = shelf.findViewById(R.id.tab_layout);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            result.add(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        return result;
    }

    private static void select(BookshelfActivity shelf, int position) {
        ((TabLayout) shelf.findViewById(R.id.tab_layout)).getTabAt(position).getCustomView().performClick();
        AppHost.run(300);
    }

    private static View popupToggle(BookshelfActivity shelf, int id) {
        return sortPopup(shelf).findViewById(id);
    }

    private static void click(View view) {
        // A click on a hidden toggle fails here instead of passing by accident.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
    }
}
