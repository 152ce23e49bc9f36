package com.torbetia.alexandrov.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.app.activities.FanficsActivity;
import com.torbetia.alexandrov.app.activities.FaqActivity;
import com.torbetia.alexandrov.app.activities.LibraryActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.ApplicationsListActivity;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.activities.BooksListActivity;
import com.torbetia.alexandrov.library.activities.BookshelfActivity;
import com.torbetia.alexandrov.library.activities.ProfileActivity;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.activities.SettingsActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.book.AuthorGroupListFragment;
import com.torbetia.alexandrov.library.fragments.book.BookListFragment;
import com.torbetia.alexandrov.library.fragments.book.CycleGroupListFragment;
import com.torbetia.alexandrov.library.model.GenreArray;
import com.torbetia.alexandrov.library.model.TagArray;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.widget.control.CheckControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.torbetia.alexandrov.AppHost.app;
import static com.torbetia.alexandrov.AppHost.book;
import static com.torbetia.alexandrov.AppHost.cell;
import static com.torbetia.alexandrov.AppHost.sortItem;
import static com.torbetia.alexandrov.AppHost.sortPopup;
import static com.torbetia.alexandrov.AppHost.tab;
import static com.torbetia.alexandrov.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main menu's router, the library and fanfics catalogues and their book lists: tabs, cells,
 * search, sort, flags, the book menu, the last opened book and download-all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class LibraryListsTest {
    private static final String LANTERN = "The Lantern Keeper";
    private static final String TIDE = "The Tide Clock";
    private static final String NORTH = "Northern Lamps";
    private static final String RIVER = "River Notes";
    private static final String WINTER = "A Winter Inventory";

    @Test
    public void commandsAndMenuEntriesOpenTheirScreens() {
        seed(false);
        // Index 0 is null so that screens[command] lines up with commands 1 to 8. Entries map to
        // screens[i + 1].
        Class<?>[] screens = {null, ApplicationsListActivity.class, LibraryActivity.class, FanficsActivity.class,
                BookshelfActivity.class, BookmarksListActivity.class, SettingsActivity.class, FaqActivity.class, ProfileActivity.class};
        for (int command = 1; command <= 8; command++)
            assertEquals(screens[command].getName(), started(AppHost.menu(command)));

        MainActivity main = AppHost.menu(2);
        // Drains the start the command itself made, so each click below is checked on its own.
        started(main);
        // Entries follow the order of screens 1 to 6.
        int[] entries = {R.id.ll_book_apps, R.id.ll_library, R.id.ll_fanfics, R.id.ll_bookshelf, R.id.ll_bookmarks, R.id.ll_settings};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i + 1].getName(), started(main));
        }
        // The downloads the menu started mark the entries whose catalogue brought new items
        AppHost.runUntil(() -> main.findViewById(R.id.iv_new_books).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.iv_new_fanfics).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.iv_new_apps).getVisibility() == View.VISIBLE, 20000);

        // Offline, the three entries that download show the error and open nothing; the others open
        AppHost.network(null);
        // The first three entries (apps, library, fanfics) need the network. Offline each shows
        // the error dialog and starts nothing.
        for (int i = 0; i < 3; i++) {
            main.findViewById(entries[i]).performClick();
            assertNull(started(main));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.message_internet_error), Shadows.shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
        }
        // The bookshelf needs no download, so it opens offline.
        main.findViewById(R.id.ll_bookshelf).performClick();
        assertEquals(BookshelfActivity.class.getName(), started(main));
    }

    @Test
    public void libraryTabsShowTheCellsAndNewUntilSeen() {
        seed(false);
        ActivityController<? extends BooksListActivity> controller = open(2);
        BooksListActivity library = controller.get();
        assertTrue(tab(library, 0) instanceof BookListFragment);
        assertTrue(tab(library, 1) instanceof CycleGroupListFragment);
        assertTrue(tab(library, 2) instanceof AuthorGroupListFragment);
        // The default order equals the SortType.Date order checked in the sort test.
        assertEquals(Arrays.asList(NORTH, WINTER, RIVER, TIDE, LANTERN), texts(tab(library, 0)));
        // "" is the group of books without a cycle, and it comes first.
        assertEquals(Arrays.asList("", "Harbour Lights"), texts(tab(library, 1)));
        assertEquals(Arrays.asList("Anton Vell", "Lena Marsh", "Mira Holt"), texts(tab(library, 2)));

        // Cells: the gold halo, the New badge of a db version not yet shown, the menu
        View tide = cell(tab(library, 0), TIDE);
        // TIDE is the gold book (the only match for the "gold" tag in the search test), so it
        // alone has the halo.
        assertEquals(View.VISIBLE, tide.findViewById(R.id.v_halo).getVisibility());
        assertEquals(View.INVISIBLE, cell(tab(library, 0), RIVER).findViewById(R.id.v_halo).getVisibility());
        assertEquals(View.VISIBLE, tide.findViewById(R.id.iv_new).getVisibility());
        assertEquals(View.VISIBLE, tide.findViewById(R.id.iv_menu).getVisibility());
        // A cycle's group shows the number of each book in the cycle
        ((ExpandableListView) tab(library, 1).getView().findViewById(R.id.elv_list)).expandGroup(1);
        AppHost.run(500);
        // TIDE is the second book of its cycle.
        assertEquals("2", ((TextView) cell(tab(library, 1), TIDE).findViewById(R.id.tv_number_in_cycle)).getText().toString());
        assertTrue(cell(tab(library, 1), TIDE).findViewById(R.id.tv_number_in_cycle).isShown());

        // Leaving marks the books seen; offline the list then comes from the database, not New
        leave(controller);
        // Leaving the list stores the db version shown, and the new flag clears.
        assertEquals(1, (int) SettingsManager.getInstance(app()).get("db_version_shown_books"));
        assertFalse((boolean) SettingsManager.getInstance(app()).get("new_books"));
        // Offline the list comes from the database, and with version 1 already shown no cell is
        // New.
        AppHost.network(null);
        library = open(2).get();
        assertEquals(Arrays.asList(NORTH, WINTER, RIVER, TIDE, LANTERN), texts(tab(library, 0)));
        assertEquals(View.INVISIBLE, cell(tab(library, 0), TIDE).findViewById(R.id.iv_new).getVisibility());
    }

    @Test
    public void fanficsHaveBooksAndAuthorsTabsUnderTheirOwnKeys() {
        seed(false);
        ActivityController<? extends BooksListActivity> controller = open(3);
        BooksListActivity fanfics = controller.get();
        assertTrue(tab(fanfics, 0) instanceof BookListFragment);
        assertTrue(tab(fanfics, 1) instanceof AuthorGroupListFragment);
        assertEquals(Arrays.asList("The Clockmaker's Daughter", "The Keeper's Apprentice"), texts(tab(fanfics, 0)));
        assertEquals(Arrays.asList("Iris Lane", "Tom Reed"), texts(tab(fanfics, 1)));
        assertEquals(View.VISIBLE, cell(tab(fanfics, 0), "The Keeper's Apprentice").findViewById(R.id.iv_new).getVisibility());

        leave(controller);
        // Fanfics keep their own keys. The books key stays at -1 because the library was never
        // shown.
        assertEquals(1, (int) SettingsManager.getInstance(app()).get("db_version_shown_fanfics"));
        assertEquals(-1, (int) SettingsManager.getInstance(app()).get("db_version_shown_books"));
        assertFalse((boolean) SettingsManager.getInstance(app()).get("new_fanfics"));
        fanfics = open(3).get();
        assertEquals(View.INVISIBLE, cell(tab(fanfics, 0), "The Keeper's Apprentice").findViewById(R.id.iv_new).getVisibility());
    }

    @Test
    public void searchFiltersEveryTabUntilClearedOrBack() {
        seed(false);
        BooksListActivity library = open(2).get();
        library.findViewById(R.id.iv_search).performClick();
        assertEquals(View.VISIBLE, library.findViewById(R.id.ll_search_bar).getVisibility());
        ((EditText) library.findViewById(R.id.et_search)).setText("lantern ");
        AppHost.runUntil(() -> texts(tab(library, 0)).size() == 1, 10000);
        AppHost.run(300);
        assertEquals(Arrays.asList(LANTERN), texts(tab(library, 0)));
        // Search filters every tab: the cycle and author tabs keep only those of the found book.
        assertEquals(Arrays.asList("Harbour Lights"), texts(tab(library, 1)));
        assertEquals(Arrays.asList("Mira Holt"), texts(tab(library, 2)));

        library.findViewById(R.id.iv_clear).performClick();
        AppHost.run(300);
        assertEquals(View.VISIBLE, library.findViewById(R.id.ll_title_bar).getVisibility());
        assertEquals(5, texts(tab(library, 0)).size());

        library.findViewById(R.id.iv_search).performClick();
        ((EditText) library.findViewById(R.id.et_search)).setText("anton");
        // "anton" matches the two books by Anton Vell.
        AppHost.runUntil(() -> texts(tab(library, 0)).size() == 2, 10000);
        // With the search bar open, back closes the search instead of the screen.
        library.onBackPressed();
        AppHost.run(300);
        assertFalse(library.isFinishing());
        assertEquals(View.GONE, library.findViewById(R.id.ll_search_bar).getVisibility());
        assertEquals(5, texts(tab(library, 0)).size());
    }

    @Test
    public void searchTaskMatchesByEachSearchType() {
        seed(true);
        BookInfoArray books = new BookInfoDbHelper().getAllBooks();
        for (BookInfo bookInfo : books) {
            bookInfo.genres = new GenreArray();
            // Genres and tags are set only in memory. The search task runs on this array, not on
            // the database.
            bookInfo.genres.add(bookInfo.title.equals(RIVER) ? "travel" : "sea");
            bookInfo.tags = new TagArray();
            bookInfo.tags.add(bookInfo.isGold() ? "gold" : "plain");
        }
        assertEquals(Arrays.asList(WINTER), search(books, BookInfoSearchTask.SearchType.Text, "winter inv"));
        // Text search also matches author names: "vell" finds Anton Vell's two books.
        assertEquals(Arrays.asList(WINTER, RIVER), search(books, BookInfoSearchTask.SearchType.Text, "vell"));
        // A query in another script matches nothing.
        assertEquals(Arrays.asList(), search(books, BookInfoSearchTask.SearchType.Text, "зима"));
        assertEquals(Arrays.asList(WINTER, RIVER), search(books, BookInfoSearchTask.SearchType.Author, "Anton Vell"));
        // Author search looks only at authors, so a title word finds nothing.
        assertEquals(Arrays.asList(), search(books, BookInfoSearchTask.SearchType.Author, "river"));
        assertEquals(Arrays.asList(NORTH, LANTERN, TIDE), search(books, BookInfoSearchTask.SearchType.Cycle, "Harbour"));
        assertEquals(Arrays.asList(RIVER), search(books, BookInfoSearchTask.SearchType.Genre, "travel"));
        // TIDE is the only gold book.
        assertEquals(Arrays.asList(TIDE), search(books, BookInfoSearchTask.SearchType.Tag, "gold"));
    }

    @Test
    public void sortPopupReordersEveryTabAndHideReadRefilters() {
        seed(true);
        // Each sort gets a distinct first book: LANTERN downloaded, RIVER opened just now, WINTER
        // read.
        AppHost.download(book(LANTERN));
        BookInfo river = book(RIVER);
        river.opened = System.currentTimeMillis();
        new BookInfoDbHelper().set(river);
        BookInfo winter = book(WINTER);
        winter.setRead();
        new BookInfoDbHelper().set(winter);
        BooksListActivity library = open(2).get();
        ViewPager pager = library.findViewById(R.id.pager);
        // Each row holds the sort type, the tab the pager switches to, and that tab's expected
        // texts.
        Object[][] orders = {
                {SortType.Author, 2, Arrays.asList("Anton Vell", "Lena Marsh", "Mira Holt")},
                {SortType.Cycle, 1, Arrays.asList("", "Harbour Lights")},
                {SortType.Title, 0, Arrays.asList(WINTER, NORTH, RIVER, LANTERN, TIDE)},
                {SortType.Downloading, 0, Arrays.asList(LANTERN, WINTER, NORTH, RIVER, TIDE)},
                {SortType.Opening, 0, Arrays.asList(RIVER, LANTERN, WINTER, NORTH, TIDE)},
                {SortType.Date, 0, Arrays.asList(NORTH, WINTER, RIVER, TIDE, LANTERN)}};
        for (Object[] order : orders) {
            sortItem(library, (SortType) order[0]).performClick();
            AppHost.run(300);
            // The sort name is the message, so a failure names the row.
            assertEquals(order[0].toString(), order[1], pager.getCurrentItem());
            assertEquals(order[0].toString(), order[2], texts(tab(library, (int) order[1])));
        }

        // Hide-read drops the opened and the read books from every tab, and brings them back
        CheckControl hideRead = (CheckControl) sortPopup(library).getChildAt(sortPopup(library).getChildCount() - 1);
        hideRead.performClick();
        AppHost.run(300);
        assertTrue((boolean) SettingsManager.getInstance(app()).get(LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS));
        // The read WINTER and the opened RIVER drop out. The author tab keeps only authors who
        // still have a visible book.
        assertEquals(Arrays.asList(NORTH, TIDE, LANTERN), texts(tab(library, 0)));
        assertEquals(Arrays.asList("Mira Holt"), texts(tab(library, 2)));
        ((CheckControl) sortPopup(library).getChildAt(sortPopup(library).getChildCount() - 1)).performClick();
        AppHost.run(300);
        assertEquals(5, texts(tab(library, 0)).size());
    }

    @Test
    public void bookMenuMarksReadAndUnread() {
        seed(false);
        BooksListActivity library = open(2).get();
        // The book is first marked read, then unread. The menu offers only the action that changes
        // its state.
        for (boolean read : new boolean[] {true, false}) {
            cell(tab(library, 0), RIVER).findViewById(R.id.iv_menu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals(read, menu.getMenu().findItem(R.id.mi_book_mark_read).isVisible());
            assertEquals(!read, menu.getMenu().findItem(R.id.mi_book_mark_unread).isVisible());
            // Delete-files stays hidden because this book was never downloaded.
            assertFalse(menu.getMenu().findItem(R.id.mi_book_delete_files).isVisible());
            Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(
                    menu.getMenu().findItem(read ? R.id.mi_book_mark_read : R.id.mi_book_mark_unread));
            AppHost.run(300);
            assertEquals(read, book(RIVER).isRead());
            assertEquals(read ? View.VISIBLE : View.INVISIBLE, cell(tab(library, 0), RIVER).findViewById(R.id.iv_read).getVisibility());
        }
    }

    @Test
    public void lastOpenedButtonAndReadFabOpenTheLastBook() {
        seed(true);
        AppHost.download(book(LANTERN));
        SettingsManager settings = SettingsManager.getInstance(app());
        // The last opened book must be a downloaded one, so LANTERN is downloaded first.
        settings.set("last_opened_book", book(LANTERN).getId());
        ActivityController<? extends BooksListActivity> controller = open(2);
        BooksListActivity library = controller.get();
        // A downloaded book's cell shows its reading progress
        assertEquals(View.VISIBLE, cell(tab(library, 0), LANTERN).findViewById(R.id.v_progress).getVisibility());
        View button = tab(library, 0).getView().findViewById(R.id.last_opened_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(LANTERN, ((TextView) button.findViewById(R.id.tv_last_opened_title)).getText().toString());
        button.performClick();
        assertEquals(BookReadActivity.class.getName(), started(library));

        View fab = library.findViewById(R.id.fab_read);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(BookReadActivity.class.getName(), started(library));

        settings.set(LibrarySettingsManager.SETTINGS_NAME_HIDE_FAB_READ, true);
        // The hide-fab setting only takes effect on resume.
        controller.pause().resume();
        AppHost.run(1000);
        assertTrue(fab.getVisibility() != View.VISIBLE);

        // The fanfics list's button opens the same book
        BooksListActivity fanfics = open(3).get();
        // The fanfics list reads the same last-opened setting.
        tab(fanfics, 0).getView().findViewById(R.id.last_opened_button).performClick();
        assertEquals(BookReadActivity.class.getName(), started(fanfics));
    }

    @Test
    public void downloadAllAsksForPromotionThenDownloadsWithProgress() {
        seed(true);
        AppHost.download(book(LANTERN));
        ActivityController<? extends BooksListActivity> controller = open(2);
        View download = controller.get().findViewById(R.id.iv_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // Before "promoted" is set, download-all opens the promotion screen and shows no dialog.
        assertEquals(PromotionActivity.class.getName(), started(controller.get()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        SettingsManager.getInstance(app()).set("promoted", true);
        AlertDialog progress = confirmDownloadAll(download);
        // Cancelling the progress dialog does not stop the download, so its toast still comes.
        progress.cancel();
        assertTrue(AppHost.toast(20000).startsWith("Books downloaded: "));
        // The list keeps every book, the one downloaded before too
        assertEquals(5, texts(tab(controller.get(), 0)).size());
        leave(controller);

        BooksListActivity again = open(2).get();
        View downloadAgain = again.findViewById(R.id.iv_download);
        progress = confirmDownloadAll(downloadAgain);
        // The download icon goes away once every book is downloaded, and the dialog closes with
        // it.
        AppHost.runUntil(() -> downloadAgain.getVisibility() == View.GONE, 30000);
        assertFalse(progress.isShowing());
        assertEquals(5, texts(tab(again, 0)).size());
        for (BookInfo bookInfo : new BookInfoDbHelper().getAllBooks())
            assertTrue(bookInfo.title, BookUtils.isBookDownloaded(bookInfo));
    }

    /** Clicks download-all and confirms; returns the progress dialog of the download. */
    private static AlertDialog confirmDownloadAll(View download) {
        download.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(confirm).getMessage().toString().startsWith("Download all"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One message at a time, so that the download is still running when its dialog shows
        while (ShadowAlertDialog.getLatestAlertDialog() == confirm)
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    private static List<String> search(BookInfoArray books, BookInfoSearchTask.SearchType type, String text) {
        List<String> found = new ArrayList<>();
        // An array, so the callback lambda can set the flag.
        boolean[] done = {false};
        new BookInfoSearchTask(text, type, result -> {
            for (BookInfo bookInfo : result)
                found.add(bookInfo.title);
            // Sorted by title, so the expected lists do not depend on the task's result order.
            found.sort(null);
            done[0] = true;
        }).execute(books);
        AppHost.runUntil(() -> done[0], 10000);
        return found;
    }

    /** Seeds the app info and file DB from the stub host, and the books catalogue when asked. */
    private static void seed(boolean books) {
        AppHost.start();
        if (books)
            AppHost.loadBooks();
        else
            AppHost.loadAppInfo();
    }

    /** The main menu's command, then the list screen it starts, with its lifecycle kept. */
    private static ActivityController<? extends BooksListActivity> open(int command) {
        MainActivity main = AppHost.menu(command);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        // Command 2 starts the library and command 3 the fanfics list.
        ActivityController<? extends BooksListActivity> controller = command == 2
                ? Robolectric.buildActivity(LibraryActivity.class, intent).setup()
                : Robolectric.buildActivity(FanficsActivity.class, intent).setup();
        // The lists fill asynchronously. The extra 500 ms lets the other tabs follow.
        AppHost.runUntil(() -> !texts(tab(controller.get(), 0)).isEmpty(), 20000);
        AppHost.run(500);
        return controller;
    }

    private static void leave(ActivityController<? extends BooksListActivity> controller) {
        // Back first, then the lifecycle to destroy: leaving is what stores the shown db version.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
    }

    /** The screen the activity started last, or null. */
    private static String started(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
