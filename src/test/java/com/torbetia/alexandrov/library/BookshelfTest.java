package com.torbetia.alexandrov.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.library.activities.BookshelfActivity;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.book.AuthorGroupListFragment;
import com.torbetia.alexandrov.library.fragments.book.BookListFragment;
import com.torbetia.alexandrov.library.fragments.book.CycleGroupListFragment;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BooksDownloadTask;
import com.torbetia.alexandrov.library.tasks.read.BookInfoArrayReadTask;
import com.torbetia.alexandrov.library.widget.control.SortControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        assertEquals(Arrays.asList(RIVER, TIDE, LANTERN), texts(tab(shelf, 0)));
        assertTrue(texts(tab(shelf, 1)).contains("Harbour Lights"));

        // The book's menu marks it read, as the reader does at the end of the book
        ((View) find(tab(shelf, 0), RIVER).getParent()).findViewById(R.id.iv_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.mi_book_mark_read));
        AppHost.run(500);
        assertEquals(Arrays.asList("Reading (2)", "Cycles (1)", "Read (1)"), tabTexts(shelf));
        assertEquals(Arrays.asList(TIDE, LANTERN), texts(tab(shelf, 0)));
        assertEquals(Arrays.asList(RIVER), texts(tab(shelf, 2)));
    }

    @Test
    public void storedSortComesBackAndGroupsByAuthor() {
        seed(LANTERN, RIVER);
        BookshelfActivity shelf = openShelf();
        click(popupItem(shelf, SortType.Author));
        AppHost.run(500);
        assertTrue(tab(shelf, 0) instanceof AuthorGroupListFragment);
        assertTrue(tab(shelf, 2) instanceof AuthorGroupListFragment);
        assertEquals(Arrays.asList("Anton Vell", "Mira Holt"), texts(tab(shelf, 0)));
        shelf.finish();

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
        View progress = ((View) find(tab(shelf, 0), LANTERN).getParent()).findViewById(R.id.v_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // On the reading tab only show-progress is offered
        assertEquals(View.GONE, popupToggle(shelf, R.id.fc_show_cycles).getVisibility());
        click(popupToggle(shelf, R.id.fc_show_progress));
        AppHost.run(300);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // On the read tab only show-cycles is offered, and it turns the tab into a cycle list
        select(shelf, 2);
        assertEquals(View.GONE, popupToggle(shelf, R.id.fc_show_progress).getVisibility());
        assertTrue(tab(shelf, 2) instanceof BookListFragment);
        click(popupToggle(shelf, R.id.fc_show_cycles));
        AppHost.run(500);
        assertTrue(tab(shelf, 2) instanceof CycleGroupListFragment);
    }

    @Test
    public void reloadClearsEveryTab() {
        seed(LANTERN, RIVER);
        BookInfo river = book(RIVER);
        river.setRead();
        new BookInfoDbHelper().set(river);
        BookshelfActivity shelf = openShelf();
        assertEquals(Arrays.asList("Reading (1)", "Cycles (1)", "Read (1)"), tabTexts(shelf));

        new BookInfoDbHelper().delete(book(LANTERN));
        new BookInfoDbHelper().delete(river);
        new BookInfoArrayReadTask(BookInfoDbHelper.BookInfoType.all, shelf).execute();
        AppHost.runUntil(() -> tabTexts(shelf).get(0).equals("Reading (0)"), 10000);
        assertEquals(Arrays.asList("Reading (0)", "Cycles (0)", "Read (0)"), tabTexts(shelf));
        assertEquals(0, texts(tab(shelf, 1)).size() + texts(tab(shelf, 2)).size());
    }

    /** Loads the catalogue from the stub host, downloads the first book and opens the books as the reader does. */
    private static void seed(String... opened) {
        AppHost.start();
        AppDataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadAppInfo));
        AppHost.runUntil(() -> AppDataEngine.getFileDb() != null, 20000);
        AppDataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadBooks));
        AppHost.runUntil(() -> new BookInfoDbHelper().getAllBooks().size() >= 5, 20000);

        boolean[] done = {false};
        new BooksDownloadTask(new BooksDownloadTask.IBooksDownloadListener() {
            public void onBooksDownloadBegin() {}
            public void onBookDownloaded(int bookNum, BookInfo bookInfo) {}
            public void onBooksDownloadEnd(String error) { done[0] = true; }
            public void onBooksDownloadCancel(int downloaded, String error) {}
        }).execute(new BookInfoArray(Arrays.asList(book(opened[0]))));
        AppHost.runUntil(() -> done[0], 20000);

        long time = System.currentTimeMillis();
        for (String title : opened) {
            BookInfo bookInfo = book(title);
            bookInfo.opened = time++;
            new BookInfoDbHelper().set(bookInfo);
        }
    }

    private static BookInfo book(String title) {
        for (BookInfo bookInfo : new BookInfoDbHelper().getAllBooks())
            if (bookInfo.title.equals(title))
                return bookInfo;
        throw new AssertionError(title);
    }

    /** The main menu's command 4, as the side panel sends it. */
    private static BookshelfActivity openShelf() {
        MainActivity main = (MainActivity) AppHost.startActivity(MainActivity.getStartIntent(RuntimeEnvironment.getApplication(), 4));
        BookshelfActivity shelf = (BookshelfActivity) AppHost.follow(main);
        AppHost.runUntil(() -> shelf.findViewById(R.id.rl_progress).getVisibility() == View.GONE, 10000);
        AppHost.run(500);
        return shelf;
    }

    private static ListFragment tab(BookshelfActivity shelf, int number) {
        for (Fragment fragment : shelf.getSupportFragmentManager().getFragments())
            if (fragment instanceof ListFragment && ((ListFragment) fragment).getNumber() == number)
                return (ListFragment) fragment;
        throw new AssertionError("no tab " + number);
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

    /** Book titles and group names shown in a tab. */
    private static List<String> texts(ListFragment tab) {
        List<String> result = new ArrayList<>();
        collect(tab.getView(), result, null);
        return result;
    }

    private static TextView find(ListFragment tab, String text) {
        List<TextView> found = new ArrayList<>();
        collect(tab.getView(), new ArrayList<>(), found);
        for (TextView view : found)
            if (view.getText().toString().equals(text))
                return view;
        throw new AssertionError(text);
    }

    private static void collect(View view, List<String> texts, List<TextView> views) {
        if ((view.getId() == R.id.tv_title || view.getId() == R.id.tv_name) && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
            if (views != null)
                views.add((TextView) view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts, views);
    }

    private static ViewGroup popup(BookshelfActivity shelf) {
        shelf.findViewById(R.id.iv_sort).performClick();
        return (ViewGroup) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View popupItem(BookshelfActivity shelf, SortType sortType) {
        ViewGroup layout = popup(shelf);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof SortControl && ((SortControl) layout.getChildAt(i)).getSortType() == sortType)
                return layout.getChildAt(i);
        throw new AssertionError(sortType);
    }

    private static View popupToggle(BookshelfActivity shelf, int id) {
        return popup(shelf).findViewById(id);
    }

    private static void click(View view) {
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
    }
}
