package com.torbetia.alexandrov.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.app.activities.AppAdminActivity;
import com.torbetia.alexandrov.app.activities.LibraryActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: the launcher activity from the manifest runs its splash steps against the stand-ins,
 * the user closes the house ad it shows, then the app opens the library through the main menu.
 * Run alone with {@code mvn -B test -Dtest=AppStartTest} to see the screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startReachesTheLibraryWithTheCatalogueBooks() {
        AppHost.start();
        AppAdminActivity splash = Robolectric.buildActivity(AppAdminActivity.class).setup().get();
        // The splash shows a house ad. Its close button only exists once the ad is up.
        AppHost.runUntil(() -> splash.findViewById(R.id.iv_close) != null, 20000);
        splash.findViewById(R.id.iv_close).performClick();
        AppHost.runUntil(splash::isFinishing, 20000);
        // Two more seconds, so any extra start after the splash would show up in the check below.
        AppHost.run(2000);

        Intent menu = Shadows.shadowOf(splash).getNextStartedActivity();
        // A second start of the menu would come back here as a non-null intent.
        assertNull("the menu is started once", Shadows.shadowOf(splash).getNextStartedActivity());
        Activity main = AppHost.startActivity(menu);
        assertEquals(MainActivity.class, main.getClass());
        Activity library = AppHost.follow(main);
        assertEquals(LibraryActivity.class, library.getClass());
        AppHost.runUntil(() -> !new BookInfoDbHelper().getAllBooks().isEmpty(), 20000);
        AppHost.run(1000);

        String title = ((TextView) library.findViewById(R.id.tv_titlebar_title)).getText().toString();
        // Printed so a run of this test alone shows the screen and its books.
        System.out.println("Screen: " + title);
        for (BookInfo book : new BookInfoDbHelper().getAllBooks())
            System.out.println("  " + book.title);
        assertEquals(library.getString(R.string.title_library), title);
        // The check is "at least five", the number of books the catalogue brings.
        assertTrue(new BookInfoDbHelper().getAllBooks().size() >= 5);
    }
}
