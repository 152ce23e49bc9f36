package com.torbetia.alexandrov.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.db.StatisticsDbHelper;
import com.torbetia.alexandrov.library.fragments.read.BookReadFragment;
import com.torbetia.alexandrov.library.fragments.read.SettingsReadFragment;
import com.torbetia.alexandrov.library.fragments.read.TutorialReadFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.Statistics;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.text.NoteSpan;
import com.torbetia.alexandrov.library.utils.BookUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.torbetia.alexandrov.AppHost.book;
import static com.torbetia.alexandrov.AppHost.downloadFromCard;
import static com.torbetia.alexandrov.AppHost.openCard;
import static com.torbetia.alexandrov.AppHost.openLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a book from its card: pages, contents, notes, bookmarks, statistics, settings and recreation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
    @Test
    public void readerPagesTheFb2BookAndKeepsItsPlace() {
        Activity card = downloadedCard("The Lantern Keeper");
        ActivityController<BookReadActivity> controller = read(card);
        BookReadActivity reader = controller.get();
        // The tutorial comes first, on the first read only; a double tap closes it, not the book under it
        AppHost.runUntil(() -> reader.getReadFragment() instanceof TutorialReadFragment, 30000);
        // Two clicks in a row make the double tap that closes the tutorial.
        reader.getReadFragment().getView().performClick();
        reader.getReadFragment().getView().performClick();
        Book book = shownBook(reader);
        ViewPager pager = reader.findViewById(R.id.vp_pages);
        int count = book.getPagesCount();
        assertTrue(count > 1);
        // The pager holds one page more than the book. That extra page after the last one marks
        // the book as read.
        assertEquals(count + 1, pager.getAdapter().getCount());
        assertEquals(book.getPageText(0).toString(), page(reader).getText().toString());
        assertEquals("1/" + count, AppHost.text(reader, R.id.tv_page_number));
        assertTrue(book.getText().toString().contains("«Свет для тех, кто в море»"));

        // FB2 sections become the contents; a tap on one jumps to its page
        page(reader).performClick();
        reader.findViewById(R.id.btn_contents).performClick();
        AlertDialog contents = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Chapter 1\nThe Harbour", "Chapter 2\nThe Storm"), items(contents));
        // Item 1 is the second chapter, "The Storm".
        shadowOf(contents).clickOnItem(1);
        AppHost.run(300);
        assertEquals(book.getPageNumber(book.getContents(false).get(1)), pager.getCurrentItem());
        // A jump from the contents moves the book's start offset to the chapter's own offset.
        assertEquals(book.getContents(false).get(1).getOffset(), book.getStartOffset());

        // A note reference is a span; a tap on it opens the note
        NoteSpan note = book.getText().getSpans(0, book.getText().length(), NoteSpan.class)[0];
        int noteStart = book.getText().getSpanStart(note);
        pager.setCurrentItem(book.getPageNumber(noteStart), false);
        AppHost.run(300);
        // b is the page's first offset in the whole text, so this converts the note's offset to
        // one inside the page. A note at 5000 on a page starting at 4800 becomes 200.
        tap(page(reader), noteStart - book.m_pages.get(pager.getCurrentItem()).b);
        AlertDialog noteDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(noteDialog).getMessage().toString().startsWith("The words were cut"));

        // A bookmark at the current page
        reader.findViewById(R.id.btn_bookmark).performClick();
        Bookmark bookmark = new BookmarkDbHelper().getAll().get(0);
        assertEquals(book.getStartOffset(), bookmark.offset);
        assertEquals("The Lantern Keeper", bookmark.bookInfo.title);

        // The next page, then the extra page after the last one finishes the book
        int left = pager.getCurrentItem() + 1;
        pager.setCurrentItem(left);
        // Moving on to index count, the extra page, finishes the book.
        pager.setCurrentItem(count);
        AppHost.run(300);
        assertTrue(book("The Lantern Keeper").isRead());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        assertEquals(2, shadowOf(reader).getResultIntent().getIntExtra("command", 0));
        // Statistics are read only after the full teardown of the reader.
        controller.pause().stop().destroy();
        Statistics statistics = new StatisticsDbHelper().get(new Statistics());
        assertTrue(statistics.readPages >= 1);
        assertEquals(1, statistics.readBooks);

        // The second open reads the stored book back and returns to the page
        int storedId = book.m_id;
        BookReadActivity again = read(card).get();
        AppHost.runUntil(() -> page(again) != null, 30000);
        AppHost.run(300);
        assertTrue(again.getReadFragment() instanceof BookReadFragment);
        assertEquals(storedId, again.m_book.m_id);
        // The last real page shown before the extra one is the place that gets restored.
        assertEquals(left, ((ViewPager) again.findViewById(R.id.vp_pages)).getCurrentItem());
    }

    @Test
    public void plainTextBookFormatsIntoChaptersAndPages() {
        Activity card = downloadedCard("River Notes");
        // A saved font that is no longer listed (its name was localized) falls back to sans-serif
        AppHost.settings().set(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME, "Old Font");
        BookReadActivity reader = read(card).get();
        Book book = shownBook(reader);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < book.getContents(false).size(); i++)
            titles.add(((ContentMark) book.getContents(false).get(i)).getText());
        assertEquals(Arrays.asList("Chapter 1. Upstream", "Chapter 2. The Village", "1. What we took"), titles);
        assertTrue(book.getText().toString().contains("«Хлеб и молоко»"));
        // A heading ends its paragraph: the line after it starts a new one
        assertTrue(book.getText().toString().contains("Annotation\n    A short account"));
        // Each chapter starts a page
        for (int i = 0; i < book.getContents(false).size(); i++) {
            int offset = book.getContents(false).get(i).getOffset();
            // b is a page's first offset, so each chapter's offset must equal the start of the
            // page that contains it.
            assertEquals(offset, book.m_pages.get(book.getPageNumber(offset)).b);
        }
    }

    @Test
    public void settingsChangeTheFontAndTheBookIsLaidOutAgain() {
        BookReadActivity reader = read(downloadedCard("The Lantern Keeper")).get();
        int pages = shownBook(reader).getPagesCount();
        page(reader).performClick();
        reader.findViewById(R.id.btn_settings).performClick();
        AppHost.run(300);
        ((SeekBar) reader.findViewById(R.id.sb_font_size)).setProgress(30);
        ((Spinner) reader.findViewById(R.id.sp_font)).setSelection(2);
        ((SeekBar) reader.findViewById(R.id.sb_brightness)).setProgress(40);
        reader.findViewById(R.id.cb_keep_screen_on).performClick();
        AppHost.run(300);
        // Progress 40 on the brightness bar becomes a window brightness of 0.4. Progress 30 on the
        // size bar comes out as font size 40 below.
        assertEquals(0.4f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        reader.onBackPressed();
        // The book is laid out again only after the settings close, so the wait polls until the
        // new size and pages appear.
        AppHost.runUntil(() -> reader.m_book.getBookViewParams() != null && reader.m_book.getBookViewParams().m_fontSize == 40
                && reader.m_book.getPagesCount() > 0 && page(reader) != null, 30000);
        assertEquals("DejaVu Sans", reader.m_book.getBookViewParams().m_fontName);
        // A larger font gives more pages than the first layout had.
        assertTrue(reader.m_book.getPagesCount() > pages);
        assertEquals(40f, page(reader).getTextSize(), 0.01f);
    }

    @Test
    public void recreatedReaderComesBackOnItsPage() {
        ActivityController<BookReadActivity> controller = read(downloadedCard("The Lantern Keeper"));
        Book book = shownBook(controller.get());
        ((ViewPager) controller.get().findViewById(R.id.vp_pages)).setCurrentItem(1);
        // The start offset of page 1, kept to find the same text again after the layout changes.
        int offset = book.getStartOffset();
        page(controller.get()).performClick();
        controller.get().findViewById(R.id.btn_settings).performClick();
        AppHost.run(300);
        controller.get().findViewById(R.id.rb_orientation_landscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());

        // Android recreates the reader in the new orientation
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        BookReadActivity reader = controller.get();
        AppHost.run(500);
        // The settings fragment that was open survives the recreation.
        assertTrue(reader.getReadFragment() instanceof SettingsReadFragment);
        reader.onBackPressed();
        shownBook(reader);
        // The layout is done for landscape once the page is wider than it is tall.
        AppHost.runUntil(() -> reader.m_book.getBookViewParams().m_pageWidth > reader.m_book.getBookViewParams().m_pageHeight, 30000);
        ViewPager pager = reader.findViewById(R.id.vp_pages);
        // After the layout the pager lands on whichever page now holds the saved offset.
        assertEquals(reader.m_book.getPageNumber(offset), pager.getCurrentItem());
        assertEquals(reader.m_book.getPageText(pager.getCurrentItem()).toString(), page(reader).getText().toString());
        assertTrue(reader.findViewById(R.id.ll_toolbar).isShown());
    }

    @Test
    public void readerDownloadsAMissingBookAndReportsOneThatWontFormat() throws IOException {
        Activity library = openLibrary();
        BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class,
                BookReadActivity.getStartIntent(library, book("River Notes"), true)).setup().get();
        assertTrue(shownBook(reader).getPagesCount() > 0);
        assertTrue(BookUtils.isBookDownloaded(book("River Notes")));

        // A missing file on the host, and a broken downloaded file
        String error = reader.getString(R.string.error_book_load_format);
        BookInfo missing = book("A Winter Inventory");
        // A local address that serves no such file, so the download fails.
        missing.urlText = "http://127.0.0.1:18473/books/missing.txt";
        new BookInfoDbHelper().set(missing);
        BookReadActivity failed = Robolectric.buildActivity(BookReadActivity.class,
                BookReadActivity.getStartIntent(library, missing, true)).setup().get();
        // textOrNull is used because the progress view may not exist yet while the reader starts.
        AppHost.runUntil(() -> error.equals(textOrNull(failed, R.id.tv_progress)), 30000);
        // A failed download leaves no file that counts as downloaded.
        assertFalse(BookUtils.isBookDownloaded(book("A Winter Inventory")));

        Activity card = openCard(library, "The Lantern Keeper");
        downloadFromCard(card);
        // Overwrites the downloaded book with a truncated FB2 that cannot be formatted.
        try (FileOutputStream out = FileManager.getInstance().openFileOutputStream(book("The Lantern Keeper").fileText)) {
            out.write("<?xml version=\"1.0\"?>\n<FictionBook><body><section>".getBytes());
        }
        BookReadActivity broken = read(card).get();
        AppHost.runUntil(() -> error.equals(textOrNull(broken, R.id.tv_progress)), 30000);
    }

    private static Activity downloadedCard(String title) {
        Activity card = openCard(openLibrary(), title);
        downloadFromCard(card);
        return card;
    }

    // The card's Read button, and the reader it starts
    private static ActivityController<BookReadActivity> read(Activity card) {
        card.findViewById(R.id.btn_download).performClick();
        return Robolectric.buildActivity(BookReadActivity.class, shadowOf(card).getNextStartedActivity()).setup();
    }

    // Waits until the reader shows its laid-out book (past the tutorial of the first read)
    private static Book shownBook(BookReadActivity reader) {
        // Clicks through the tutorial on every poll, since it covers the book on the first read.
        AppHost.runUntil(() -> {
            if (reader.getReadFragment() instanceof TutorialReadFragment)
                reader.getReadFragment().getView().performClick();
            ViewPager pager = reader.findViewById(R.id.vp_pages);
            return pager != null && pager.getAdapter() != null && reader.m_book.getPagesCount() > 0 && page(reader) != null;
        }, 30000);
        return reader.m_book;
    }

    // The text view of the page on screen
    private static TextView page(BookReadActivity reader) {
        ViewPager pager = reader.findViewById(R.id.vp_pages);
        if (pager == null)
            return null;
        // The pager keeps neighbouring pages alive as well, so the right one is picked by its
        // "position" argument.
        for (Fragment fragment : reader.getReadFragment().getChildFragmentManager().getFragments())
            if (fragment.getView() != null && fragment.getArguments().getInt("position") == pager.getCurrentItem())
                return fragment.getView().findViewById(R.id.tv_page);
        return null;
    }

    // A finger tap on the character at the offset of the page
    private static void tap(TextView view, int offset) {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // Two pixels right of the character's left edge keeps the tap inside it. y is the middle
        // of the line.
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 2;
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so the view takes it as
        // a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.run(300);
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems())
            items.add(item.toString());
        return items;
    }

    private static String textOrNull(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view != null ? view.getText().toString() : null;
    }
}
