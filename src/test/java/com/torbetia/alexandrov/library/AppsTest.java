package com.torbetia.alexandrov.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.library.activities.ApplicationPreviewActivity;
import com.torbetia.alexandrov.library.activities.ApplicationsListActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts the stub host itself; the catalogue downloaded here holds two apps, notes and
 * atlas.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    private static final String NOTES = "com.newpostap.notes";

    @Test
    public void appsDownloadMarksNewAppsOnTheMenu() {
        AppHost.start();
        AppHost.loadAppInfo();
        MainActivity main = AppHost.menu(1);
        // The new-apps badge turning visible is the sign that the download finished; after 20000
        // ms the wait fails the test instead of hanging.
        AppHost.runUntil(() -> main.findViewById(R.id.iv_new_apps).getVisibility() == View.VISIBLE, 20000);

        assertEquals(2, new ApplicationDbHelper().getAll().size());
        assertEquals("Reading Notes", new ApplicationDbHelper().get(new Application(NOTES)).name);
        // Menu command 1 must be the first activity main starts, since only the next started
        // intent is read.
        assertEquals(ApplicationsListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardMarksTheAppViewedAndOpensItsMarketPage() {
        AppHost.start();
        loadApps();
        ApplicationsListActivity list = openList();
        View row = row(list, NOTES);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_new).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_installed).getVisibility());

        row.performClick();
        Intent toCard = shadowOf(list).getNextStartedActivity();
        // Robolectric does not start the card from the click, so the host builds it from the
        // recorded intent.
        Activity card = AppHost.startActivity(toCard);
        assertEquals(ApplicationPreviewActivity.class, card.getClass());
        assertEquals("Reading Notes", ((TextView) card.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Keep quotes and notes from the books you read.", ((TextView) card.findViewById(R.id.tv_description)).getText().toString());
        // The viewed flag is stored as soon as the card opens, before any back press.
        assertTrue(new ApplicationDbHelper().get(new Application(NOTES)).isViewed());
        // The lambda needs an effectively final copy, because card is reassigned further down.
        Activity shown = card;
        // The background and the cover load asynchronously; both must be bitmaps before going
        // back.
        AppHost.runUntil(() -> shown.getWindow().getDecorView().getBackground() instanceof BitmapDrawable
                && ((ImageView) shown.findViewById(R.id.iv_cover)).getDrawable() instanceof BitmapDrawable, 20000);

        card.onBackPressed();
        assertTrue(card.isFinishing());
        // Robolectric does not pass results between activities, so the card's result is handed to
        // the list by hand.
        shadowOf(list).receiveResult(toCard, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        // Idling lets the list rebind its rows with the new viewed state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, row(list, NOTES).findViewById(R.id.iv_new).getVisibility());
        // Only the viewed app loses its badge; atlas keeps it.
        assertEquals(View.VISIBLE, row(list, "com.newpostap.atlas").findViewById(R.id.iv_new).getVisibility());

        row(list, NOTES).performClick();
        card = AppHost.follow(list);
        card.findViewById(R.id.btn_download).performClick();
        // The download button opens the market page, whose URI ends with id= and the package name.
        assertTrue(shadowOf(card).getNextStartedActivity().getData().toString().endsWith("id=" + NOTES));
        assertTrue(card.isFinishing());
    }

    @Test
    public void viewedStateSurvivesNewCatalogueVersion() {
        AppHost.start();
        loadApps();
        ApplicationDbHelper db = new ApplicationDbHelper();
        Application notes = db.get(new Application(NOTES));
        notes.setViewed();
        db.set(notes);

        LibrarySettingsManager settings = AppHost.settings();
        AppInfo appInfo = settings.getObject("app_info", AppInfo.class);
        // Raising the catalogue version in app_info makes the download task fetch again; the wait
        // ends when the stored applications version reaches 2.
        appInfo.dbVersion.moreApps = 2;
        settings.setObject("app_info", appInfo);
        DataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadApplications));
        AppHost.runUntil(() -> (int) settings.get("db_version_applications") == 2, 20000);

        assertTrue(db.get(new Application(NOTES)).isViewed());
        assertFalse(db.get(new Application("com.newpostap.atlas")).isViewed());
        assertEquals(2, db.getAll().size());
    }

    @Test
    public void installedAppShowsTheInstalledBadge() {
        AppHost.start();
        loadApps();
        PackageInfo info = new PackageInfo();
        info.packageName = NOTES;
        // The package is installed before the list opens, so its row binds with the installed
        // state.
        shadowOf(LibraryApplication.getInstance().getPackageManager()).installPackage(info);
        ApplicationsListActivity list = openList();

        assertEquals(View.VISIBLE, row(list, NOTES).findViewById(R.id.iv_installed).getVisibility());
        // An installed app hides the new badge even though it was never viewed.
        assertEquals(View.INVISIBLE, row(list, NOTES).findViewById(R.id.iv_new).getVisibility());
        assertEquals(View.INVISIBLE, row(list, "com.newpostap.atlas").findViewById(R.id.iv_installed).getVisibility());
    }

    private static void loadApps() {
        AppHost.loadAppInfo();
        DataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadApplications));
        // Any stored version above 0 means the first download was saved.
        AppHost.runUntil(() -> (int) AppHost.settings().get("db_version_applications") > 0, 20000);
    }

    private static ApplicationsListActivity openList() {
        ApplicationsListActivity list = Robolectric.buildActivity(ApplicationsListActivity.class).setup().get();
        // Idling the main looper lets the RecyclerView bind its rows after setup.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    // The row that shows the app of this package
    private static View row(Activity list, String packageName) {
        RecyclerView rv = list.findViewById(R.id.rv_applications);
        // Rows are matched by the displayed name from the database, and only laid-out children are
        // searched.
        String name = new ApplicationDbHelper().get(new Application(packageName)).name;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row for " + packageName);
    }
}
