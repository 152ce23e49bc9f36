package com.torbetia.alexandrov.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.ad.AdListener;
import com.torbetia.alexandrov.library.activities.BooksListActivity;
import com.torbetia.alexandrov.library.activities.FilteredBookListActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.torbetia.alexandrov.AppHost.book;
import static com.torbetia.alexandrov.AppHost.downloadFromCard;
import static com.torbetia.alexandrov.AppHost.openCard;
import static com.torbetia.alexandrov.AppHost.openLibrary;
import static com.torbetia.alexandrov.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book card, the filtered list and the download of a book, from the library list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class BookCardTest {
    @Test
    public void cardShowsTheBookAndHandsASearchBackToTheList() {
        Activity library = openLibrary();
        Activity card = openCard(library, "The Lantern Keeper");
        // The list starts the card for a result, so Android gives the card its caller
        ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
        // Without a caller the card would open the filtered list instead of returning a result to
        // the library.
        shadowOf(card).setCallingActivity(library.getComponentName());
        assertEquals("Mira Holt", text(card, R.id.tv_authors));
        assertEquals("Harbour Lights, book 1", text(card, R.id.tv_cycle));
        assertEquals("Ada keeps the harbour light through one long storm.", text(card, R.id.tv_description));
        // The strip holds the other books of the cycle, not the card's own, in this order.
        assertEquals(Arrays.asList("The Tide Clock", "Northern Lamps"), titles(card.findViewById(R.id.rv_books)));

        // On a card the list started, tapping the cycle returns the book with RESULT_OK and
        // finishes.
        card.findViewById(R.id.tv_cycle).performClick();
        assertTrue(card.isFinishing());
        ShadowActivity shadowCard = shadowOf(card);
        assertEquals(Activity.RESULT_OK, shadowCard.getResultCode());
        BookInfo returned = shadowCard.getResultIntent().getParcelableExtra("book_info");
        assertEquals("The Lantern Keeper", returned.title);
        shadowOf(library).receiveResult(request.intent, Activity.RESULT_OK, shadowCard.getResultIntent());
        // This gives the list time to start the cycle search from the returned book.
        AppHost.run(500);
        assertEquals(BookInfoSearchTask.SearchType.Cycle, ((BooksListActivity) library).getSearchType());
        assertEquals("Harbour Lights", ((BooksListActivity) library).getSearchText());
    }

    @Test
    public void filteredListShowsTheAuthorOrCycleAndOpensACard() {
        Activity library = openLibrary();
        // A card opened from the strip of another card is not the list's, so its links open the filtered list
        Activity card = openCard(openCard(library, "River Notes"), "A Winter Inventory");
        card.findViewById(R.id.tv_authors).performClick();
        Activity authors = AppHost.follow(card);
        // The authors' books load in the background; the wait counts the shown item frames.
        AppHost.runUntil(() -> titles(authors.getWindow().getDecorView()).size() == 2, 10000);
        // Both authors of the book are joined with a comma and a space.
        assertEquals("Lena Marsh, Anton Vell", ((FilteredBookListActivity) authors).getSearchText());

        Activity tideClock = openCard(openCard(library, "The Lantern Keeper"), "The Tide Clock");
        tideClock.findViewById(R.id.tv_cycle).performClick();
        Activity cycle = AppHost.follow(tideClock);
        assertEquals(FilteredBookListActivity.class, cycle.getClass());
        AppHost.runUntil(() -> titles(cycle.getWindow().getDecorView()).size() == 3, 10000);
        List<String> books = titles(cycle.getWindow().getDecorView());
        // The order of the three cycle books is not checked, only that all are present.
        assertTrue(books.containsAll(Arrays.asList("The Lantern Keeper", "The Tide Clock", "Northern Lamps")));

        Activity northern = openCard(cycle, "Northern Lamps");
        assertEquals("Northern Lamps", text(northern, R.id.tv_title));
    }

    @Test
    public void downloadFetchesBothSampleBooksIntoTheChosenStorage() {
        Activity library = openLibrary();
        // Ads are recorded by name as they open, to count the ads shown before each download.
        List<String> ads = new ArrayList<>();
        LibraryApplication.getChannelAdManager().registerAdListener(new AdListener() {
            public void onAdOpened(String adName) { ads.add(adName); }
            public void onAdClosed(String adName, boolean showNextAd) {}
            public void onAdFinished(String adName) {}
        });

        // Cycle number 0: no ad before the download; internal storage
        Activity card = openCard(library, "River Notes");
        assertEquals("Download", text(card, R.id.btn_download));
        downloadFromCard(card);
        // No ad is shown before the first download.
        assertTrue(ads.isEmpty());
        BookInfo river = book("River Notes");
        File files = card.getFilesDir();
        // Text and cover are both written under the files dir, named by the book record.
        assertTrue(new File(files, river.fileText).isFile() && new File(files, river.fileCover).isFile());
        assertTrue(river.downloaded > 0);

        // Cycle number 1: the ad comes first; external storage by the setting
        AppHost.settings().set(LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY, true);
        card = openCard(library, "The Lantern Keeper");
        downloadFromCard(card);
        // Exactly one ad opened across the two downloads.
        assertEquals(1, ads.size());
        BookInfo lantern = book("The Lantern Keeper");
        File external = card.getExternalFilesDir(null);
        assertTrue(new File(external, lantern.fileText).isFile() && new File(external, lantern.fileCover).isFile());
        // With external memory chosen, nothing of this book is written internally.
        assertFalse(new File(files, lantern.fileText).exists());
    }

    @Test
    public void failedDownloadShowsItsMessageAndLeavesTheBook() {
        Activity library = openLibrary();
        BookInfo river = book("River Notes");
        // The test expects this local path to answer 404, so the download fails.
        river.urlText = "http://127.0.0.1:18473/books/missing.txt";
        // The book is saved so the card reads the changed URL.
        new BookInfoDbHelper().set(river);

        Activity card = openCard(library, "River Notes");
        card.findViewById(R.id.btn_download).performClick();
        // The toast is the error string followed by the HTTP status code.
        assertTrue(AppHost.toast(20000).startsWith(card.getString(R.string.download_file_error_http_result) + "404"));
        assertEquals("Download", text(card, R.id.btn_download));
        // A failed download leaves fileText null and no partial file named after the book id.
        assertNull(book("River Notes").fileText);
        assertFalse(new File(card.getFilesDir(), river.id + ".text").exists());
    }

    private static List<String> titles(View view) {
        List<String> titles = new ArrayList<>();
        // The title is read from the frame's parent; isShown skips hidden items, so only shown
        // books are counted.
        if (view.getId() == R.id.fl_item && view.isShown())
            titles.add(((TextView) ((View) view.getParent()).findViewById(R.id.tv_title)).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                titles.addAll(titles(((ViewGroup) view).getChildAt(i)));
        return titles;
    }
}
