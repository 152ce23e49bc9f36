package com.torbetia.alexandrov.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextPaint;

import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.PageArray;
import com.torbetia.alexandrov.library.model.ViewParams;
import com.torbetia.alexandrov.library.tasks.BookLoadTask;
import com.torbetia.alexandrov.library.utils.BookUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.rxjava3.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Test
    public void catalogueDownloadKeepsTheUsersStateAndTellsOfNewBooks() {
        AppHost.start();
        LibrarySettingsManager settings = AppHost.settings();
        // The first run records the file and seeds the app info.
        assertEquals(DataTaskData.TaskResult.Success, runTask(DataTaskData.TaskType.DownloadFileDb).getTaskResult());
        // a run that recorded the file but seeded no app info leaves the file to be fetched again
        settings.remove("app_info");
        assertEquals(DataTaskData.TaskResult.Success, runTask(DataTaskData.TaskType.DownloadFileDb).getTaskResult());

        BookInfoEvent first = (BookInfoEvent) runTask(DataTaskData.TaskType.DownloadBooks);
        assertEquals(DataTaskData.TaskResult.Success, first.getTaskResult());
        // The first catalogue load always reports new books.
        assertTrue(first.newBooks);
        BookInfoDbHelper helper = new BookInfoDbHelper();
        List<BookInfo> books = helper.getAllBooks();
        assertEquals(5, books.size());
        int version = settings.getObject("app_info", AppInfo.class).dbVersion.books;
        assertEquals(version, (int) settings.get("db_version_books"));

        // the user reads a book and sees the list; a newer catalogue version comes
        BookInfo book = books.get(0);
        book.setRead();
        book.opened = 1234L;
        book.fileText = "book.txt";
        helper.set(book);
        settings.set("new_books", false);
        // One version behind makes the next run treat the catalogue as newer and download it
        // again.
        settings.set("db_version_books", version - 1);

        BookInfoEvent second = (BookInfoEvent) runTask(DataTaskData.TaskType.DownloadBooks);
        assertEquals(DataTaskData.TaskResult.Success, second.getTaskResult());
        // The same five books come back, so nothing is reported as new.
        assertFalse(second.newBooks);
        BookInfo stored = helper.get(book);
        // Reading state, open time and local file survive the update of the catalogue row.
        assertTrue(stored.isRead());
        assertEquals(1234L, stored.opened);
        assertEquals("book.txt", stored.fileText);
        assertEquals(5, helper.getAllBooks().size());
        // The stored version catches up to the one in the app info.
        assertEquals(version, (int) settings.get("db_version_books"));
    }

    @Test
    public void bookLoadFormatsFb2AndCp1251TextAndReadsTheStoredLayoutBack() {
        AppHost.start();
        runTask(DataTaskData.TaskType.DownloadFileDb);
        runTask(DataTaskData.TaskType.DownloadBooks);
        String[][] books = {{"b1", "Every evening at six Ada"}, {"b3", "\u00abХлеб и молоко\u00bb"}};
        for (String[] expected : books) {
            BookInfo key = new BookInfo();
            key.id = expected[0];
            Loader first = load(new BookInfoDbHelper().get(key));
            // The first load formats the book and stores its layout.
            assertTrue(first.formatted);
            assertTrue(first.book.getText().toString().contains(expected[1]));
            assertTrue(BookUtils.isBookDownloaded(first.book));
            int pages = first.book.getPagesCount();
            assertTrue(pages > 1);
            // The last page ends exactly at the end of the text, so the pages cover all of it.
            assertEquals(first.book.getText().length(), first.book.m_pages.get(pages - 1).e);

            Loader second = load(new BookInfoDbHelper().get(key));
            // The second load reads the stored book back without formatting it again.
            assertFalse(second.formatted);
            assertTrue(second.book.getId() > 0);
            assertEquals(first.book.getId(), second.book.getId());
            assertEquals(pages, second.book.getPagesCount());
            assertEquals(first.book.getText().toString(), second.book.getText().toString());
        }

        // the second of two authors, on a line after a blank one, starts a page
        BookInfo key = new BookInfo();
        key.id = "b4";
        Book winter = load(new BookInfoDbHelper().get(key)).book;
        int signature = winter.getText().toString().lastIndexOf("Anton Vell");
        // The signature's offset is the start offset of its page.
        assertEquals(signature, winter.m_pages.get(winter.getPageNumber(signature)).b);
    }

    @Test
    public void settingsHaveDefaultsKeepTheirTypesAndTellTheirListeners() {
        AppHost.start();
        LibrarySettingsManager settings = AppHost.settings();
        String[] booleans = {"new_books", "new_fanfics", "promoted", "registered", "app_data_copied",
                LibrarySettingsManager.SETTINGS_NAME_KEEP_SCREEN_ON, LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF,
                LibrarySettingsManager.SETTINGS_NAME_HIDE_FAB_READ, LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS,
                LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF, LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY,
                LibrarySettingsManager.SETTINGS_NAME_SHOW_PROGRESS_BOOKSHELF};
        // Every key has a default, so get() returns a typed value even before anything is set.
        for (String key : booleans)
            assertTrue(key, settings.get(key) instanceof Boolean);
        String[] ints = {"db_version_books", "db_version_fanfics", "db_version_shown_books", "db_version_shown_fanfics",
                "db_version_applications", "db_version_ads", "db_version_devices", "notified_custom_ads", "sort_bookshelf",
                LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION};
        for (String key : ints)
            assertTrue(key, settings.get(key) instanceof Integer);
        assertTrue(settings.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME) instanceof String);

        List<String> heard = new ArrayList<>();
        // The listener receives key names in call order. remove() notifies it too, which is why
        // "token" appears twice.
        settings.registerSettingsListener(heard::add);
        settings.set("db_version_books", 3);
        settings.set("new_books", true);
        settings.set("token", "abc");
        AppInfo appInfo = new AppInfo();
        appInfo.contact = "https://example.org/contact";
        settings.setObject("app_info", appInfo);
        settings.remove("token");
        assertEquals(Arrays.asList("db_version_books", "new_books", "token", "app_info", "token"), heard);

        // A new manager reads back what the first one persisted. The anonymous subclass only makes
        // an instance.
        LibrarySettingsManager fresh = new LibrarySettingsManager(LibraryApplication.getInstance()) {};
        assertEquals(3, (int) fresh.get("db_version_books"));
        assertTrue((boolean) fresh.get("new_books"));
        // A removed key reads back as null, not as an old value.
        assertNull(fresh.get("token"));
        assertEquals(appInfo.contact, fresh.getObject("app_info", AppInfo.class).contact);
        // The application's contact link comes from the stored app info.
        assertEquals(appInfo.contact, LibraryApplication.getInstance().getContactLink());
    }

    /** Loads the book as the reader does, for a small page. */
    private static Loader load(BookInfo bookInfo) {
        // A 300 by 200 page at size 20 is small enough that each test book spans several pages.
        ViewParams params = new ViewParams();
        params.m_fontName = "serif";
        params.m_fontSize = 20f;
        params.m_width = 300;
        params.m_height = 200;
        params.m_textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        params.m_textPaint.setTextSize(params.m_fontSize);
        Loader loader = new Loader();
        new BookLoadTask(bookInfo, loader).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        AppHost.runUntil(() -> loader.ended, 30000);
        return loader;
    }

    private static class Loader implements BookLoadTask.IBookLoadListener {
        boolean formatted;
        boolean ended;
        Book book;

        public void onBookLoadBegin() {}
        /**
         * Any format error is treated as a failure, not as a normal result.
         */
        public void onBookFormatError(String error) { throw new AssertionError(error); }
        public void onBookFormatEnd(BookInfo bookInfo, BookViewParams viewParams, int size) { formatted = true; }
        public void onBookLayoutProgress(PageArray pages, int size) {}
        public void onBookLoadEnd(Book book) { this.book = book; ended = true; }
    }

    /** Starts the data task as the screens do and returns the event it posts. */
    private static Event runTask(DataTaskData.TaskType type) {
        List<Event> events = new ArrayList<>();
        // Subscribes before the task starts, so an event posted straight away is not missed.
        Disposable subscription = EventBus.subscribe(event -> {
            // Only events of the requested type count; other tasks may post on the same bus.
            if (event.getTaskType() == type) events.add(event);
        });
        DataEngine.startDataTask(new DataTaskData(type));
        AppHost.runUntil(() -> !events.isEmpty(), 20000);
        // Disposed so that later runs cannot append to this list.
        subscription.dispose();
        return events.get(0);
    }
}
