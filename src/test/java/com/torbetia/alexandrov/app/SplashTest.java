package com.torbetia.alexandrov.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.app.activities.AppAdminActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookshelfActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.admin.CopyAppDataFragment;
import com.torbetia.alexandrov.library.fragments.admin.MoveAppFragment;
import com.torbetia.alexandrov.library.fragments.admin.NewAppFragment;
import com.torbetia.alexandrov.library.fragments.admin.UpdateAppFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import static com.torbetia.alexandrov.AppHost.app;
import static com.torbetia.alexandrov.AppHost.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The splash's start-up steps, from AppAdminActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Storage permission the restore flow asks for first; the tests grant it or answer the request
     * with it.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String NEXT = "com.newpostap.bk.next";
    /**
     * Change applied to every app_info the app writes. It is static so that the one listener
     * registered per settings instance sees whatever the latest serve() call set.
     */
    private static Consumer<AppInfo> s_change;
    /**
     * Settings instance that already carries the listener. A new instance from AppHost.start()
     * gets one of its own.
     */
    private static LibrarySettingsManager s_served;

    @Test
    public void freshStartUpdatesTheDbShowsTheCreativeOnceAndTheWallpaperAndOpensTheBookshelf() throws Exception {
        AppHost.start();
        // With the database version set back to 2, the first dialog shown is the database update's
        // progress. It has to be dismissed again by the time the first fragment appears.
        app().openOrCreateDatabase("database.db", 0, null).setVersion(2);
        settings().set(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF, true);
        ActivityController<AppAdminActivity> controller = launch();
        AppAdminActivity splash = controller.get();
        // Up to 20 s for the first fragment to appear in fl_fragment; null means the splash is
        // still loading.
        AppHost.runUntil(() -> fragment(splash) != null, 20000);

        ProgressDialog upgrade = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app().getString(R.string.dialog_db_update_title), Shadows.shadowOf(upgrade).getMessage());
        assertFalse(upgrade.isShowing());
        assertEquals("http://127.0.0.1:18473/wallpaper.png", splash.getAppInfo().wallpaperUrl);
        File wallpaper = FileManager.getInstance().getFile((String) settings().get("wallpaper_file"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/host/wallpaper.png")), Files.readAllBytes(wallpaper.toPath()));
        assertTrue(fragment(splash) instanceof NewAppFragment);

        splash.findViewById(R.id.iv_close).performClick();
        // close() returns the intent the splash opened first, and that intent is started here as
        // the next screen.
        Activity main = AppHost.startActivity(close(controller));
        // the host's 90x160 wallpaper, not the built-in 64x64 one, behind the menu
        AppHost.runUntil(() -> main.getWindow().getDecorView().getBackground() instanceof BitmapDrawable, 10000);
        BitmapDrawable background = (BitmapDrawable) main.getWindow().getDecorView().getBackground();
        assertTrue(Shadows.shadowOf(background.getBitmap()).getDescription().contains("width 90"));
        assertEquals(BookshelfActivity.class, AppHost.follow(main).getClass());

        // the creative was shown at this frequency, so the next start goes by without it
        assertOpensMain(launch());
        // The record of a shown creative keeps its frequency, here 1, and that is what keeps it
        // off the second start.
        assertTrue(((String) settings().get("creo_shown")).contains("\"frequency\":1"));
    }

    @Test
    public void offlineStartWarnsAndGoesStraightToTheWait() {
        AppHost.start();
        // A null network means no connection, so the splash warns before anything is loaded.
        AppHost.network(null);
        ActivityController<AppAdminActivity> controller = launch();
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.warning_internet_connection), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // an ad that closes offline, with no app info, hands over too
        controller.get().onAdClosed("offline", true);
        assertOpensMain(controller);
        // Offline no app info was ever loaded, yet the hand-over still happens.
        assertNull(controller.get().getAppInfo());
    }

    @Test
    public void aTapOnTheCreativeOpensItsUrlAndTheSplashClosesOnReturn() {
        AppHost.start();
        // an ad with the same image and no URL was shown before
        settings().set("creo_shown", "[{\"imageLink\":\"http://127.0.0.1:18473/ads/ad_2.png\",\"frequency\":1}]");
        ActivityController<AppAdminActivity> controller = launch();
        AppAdminActivity splash = controller.get();
        // the creative comes while the splash is in the background, and is there on return
        controller.pause().stop();
        AppHost.runUntil(() -> fragment(splash) instanceof NewAppFragment, 20000);
        controller.restart().start().resume();
        splash.findViewById(R.id.iv_ad).performClick();
        // The tap opens the creative's own store URL without finishing the splash.
        assertEquals("market://details?id=com.newpostap.atlas", Shadows.shadowOf(splash).getNextStartedActivity().getDataString());
        assertFalse(splash.isFinishing());
        // The splash only finishes on the way back from the opened page.
        controller.pause().stop().restart().start().resume();
        assertTrue(splash.isFinishing());
        assertOpensMain(controller);
    }

    @Test
    public void anUpdateIsOfferedOncePerVersion() {
        AppHost.start();
        // Every app_info the app loads from now on reports update version 9.0.
        serve(info -> info.appUpdate.version = "9.0");
        ActivityController<AppAdminActivity> controller = offer(UpdateAppFragment.class);
        AppAdminActivity splash = controller.get();
        assertTrue(((TextView) splash.findViewById(R.id.tv_update_text)).getText().toString().startsWith("A new version of the library is out."));
        splash.findViewById(R.id.btn_group).performClick();
        assertEquals(splash.getString(R.string.uri_app_group), Shadows.shadowOf(splash).getNextStartedActivity().getDataString());
        splash.findViewById(R.id.btn_download).performClick();
        assertEquals("market://details?id=com.newpostap.bk", Shadows.shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
        // The offered version is recorded, which is what keeps it from being offered again.
        assertEquals("9.0", settings().get("notified_ver_app_update"));
        close(controller);

        // Same version, already recorded: this start goes straight to the main screen.
        assertOpensMain(launch());

        // A newer version than the recorded one is offered again, and closing the offer still
        // leads on.
        serve(info -> info.appUpdate.version = "9.1");
        controller = offer(UpdateAppFragment.class);
        controller.get().findViewById(R.id.iv_close).performClick();
        assertOpensMain(controller);
    }

    @Test
    public void aMoveSavesTheDataThatTheNextAppRestores() {
        AppHost.start();
        Shadows.shadowOf(app()).grantPermissions(READ, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BookInfo book = downloadABook();
        settings().set(LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS, true);
        Set<String> set = new HashSet<>(Arrays.asList("a", "b"));
        settings().getSharedPreferences().edit().putStringSet("set", set).commit();

        // a store page without the Play Market leads on; a URL alone shows the move
        serve(info -> info.packageName = info.blockSetting.packageName = NEXT);
        assertOpensMain(launch());
        // Only the URL is set, with no package name in blockSetting; this is the case that shows
        // the move offer.
        serve(info -> { info.packageName = NEXT; info.blockSetting.url = "https://example.com/next"; });
        // the splash closed while the data is saved: the copy ends with it
        ActivityController<AppAdminActivity> left = offer(MoveAppFragment.class);
        left.get().findViewById(R.id.btn_download).performClick();
        // The splash is destroyed while the save runs; AppHost.run(1000) then gives the ended copy
        // time to settle before the next attempt.
        left.pause().stop().destroy();
        AppHost.run(1000);
        ActivityController<AppAdminActivity> controller = offer(MoveAppFragment.class);
        controller.get().findViewById(R.id.btn_download).performClick();
        ProgressDialog saving = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.dialog_app_data_save_title), Shadows.shadowOf(saving).getMessage());
        assertEquals("https://example.com/next", close(controller).getDataString());

        // the next app finds the save under the package name of the app it replaces
        FileManager files = FileManager.getInstance();
        // The save is renamed to the restore package's name, the name the restoring app looks it
        // up by.
        assertTrue(files.getSharedFile(app().getPackageName()).renameTo(files.getSharedFile(restorePackage())));
        // Database, settings and files are wiped so the next start looks like a fresh install of
        // the restoring app. The helper is closed first, before its file is deleted.
        LibraryApplication.getInstance().getDbHelper().close();
        app().deleteDatabase("database.db");
        settings().getSharedPreferences().edit().clear().commit();
        for (File file : app().getFilesDir().listFiles())
            file.delete();
        installRestoreApp();
        serve(info -> { });
        assertOpensMain(launch());

        assertTrue(settings().get("app_data_copied", false));
        assertTrue((Boolean) settings().get(LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS));
        assertEquals(set, settings().getSharedPreferences().getStringSet("set", null));
        // At least 5 books must come back, more than the single downloaded one, so the whole
        // catalogue was restored.
        assertTrue(new BookInfoDbHelper().getAllBooks().size() >= 5);
        assertTrue(BookUtils.isBookDownloaded(new BookInfoDbHelper().get(book)));
        assertTrue(files.getFile((String) settings().get("wallpaper_file")).exists());
    }

    @Test
    public void aRestoreGoesOnWhenStorageIsRefusedPostponedOrDeclinedForGood() {
        AppHost.start();
        installRestoreApp();
        serve(info -> { });
        ActivityController<AppAdminActivity> controller = launch();
        // With the restore app installed, the splash's first step is a request for READ.
        assertEquals(READ, Shadows.shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // A refusal shows a toast and then hands over to the main screen as usual.
        controller.get().onRequestPermissionsResult(0, new String[] {READ}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.warning_permission_load_data), ShadowToast.getTextOfLatestToast());
        assertOpensMain(controller);

        Shadows.shadowOf(app()).grantPermissions(READ);
        // btn_neutral postpones the restore and leaves app_data_copied false. btn_negative
        // declines it for good, which sets the flag, as the check after the loop shows.
        for (int button : new int[] {R.id.btn_neutral, R.id.btn_negative}) {
            assertFalse(settings().get("app_data_copied", false));
            controller = launch();
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            assertOpensMain(controller);
        }
        assertTrue(settings().get("app_data_copied", false));
    }

    @Test
    public void withNothingSavedTheSplashDownloadsTheRestoreAppAndStartsItsInstaller() {
        AppHost.start();
        installRestoreApp();
        Shadows.shadowOf(app()).grantPermissions(READ, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Downloads lie in the external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ActivityController<AppAdminActivity> controller = launch();
        AppAdminActivity splash = controller.get();
        // The restore dialog's positive button, with no save present, leads to CopyAppDataFragment
        // and its download.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHost.runUntil(() -> fragment(splash) instanceof CopyAppDataFragment && splash.findViewById(R.id.btn_download).isEnabled(), 20000);
        splash.findViewById(R.id.btn_download).performClick();
        Cursor download = app().getSystemService(DownloadManager.class).query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        assertEquals("http://127.0.0.1:18473/restore.apk", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
        long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));

        // another download ends first; then the host completes this one
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        AppHost.run(100);
        // The broadcast for id + 1 belongs to another download, so no installer may start.
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        DownloadManager manager = app().getSystemService(DownloadManager.class);
        // The download only counts once DownloadManager reports it successful.
        Shadows.shadowOf(Shadows.shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.run(100);
        Intent installer = Shadows.shadowOf(splash).getNextStartedActivity();
        // The installer is recognised by the APK MIME type; starting it also finishes the splash.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(splash.isFinishing());
    }

    private static BookInfo downloadABook() {
        AppHost.loadBooks();
        BookInfo book = new BookInfoDbHelper().getAllBooks().get(0);
        AppHost.download(book);
        assertTrue(BookUtils.isBookDownloaded(book));
        return book;
    }

    private static void installRestoreApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = restorePackage();
        Shadows.shadowOf(app().getPackageManager()).installPackage(info);
    }

    private static String restorePackage() {
        return app().getString(com.torbetia.alexandrov.app.R.string.restore_package_name);
    }

    private static ActivityController<AppAdminActivity> offer(Class<? extends Fragment> type) {
        ActivityController<AppAdminActivity> controller = launch();
        AppHost.runUntil(() -> type.isInstance(fragment(controller.get())), 20000);
        return controller;
    }

    private static void assertOpensMain(ActivityController<AppAdminActivity> controller) {
        assertEquals(MainActivity.class.getName(), close(controller).getComponent().getClassName());
    }

    private static ActivityController<AppAdminActivity> launch() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(AppAdminActivity.class).setup();
    }

    /** Waits for the splash to close, lets its ad finish, ends it as Android would, and returns what it opened first. */
    private static Intent close(ActivityController<AppAdminActivity> controller) {
        AppHost.runUntil(controller.get()::isFinishing, 20000);
        // 1500 ms after finishing lets the ad run out before the activity is destroyed.
        AppHost.run(1500);
        controller.pause().stop().destroy();
        return Shadows.shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Serves the app info changed as given and without its creative, as the host would. */
    private static void serve(Consumer<AppInfo> change) {
        // One listener per settings instance. Registering it again after every serve() would
        // change each app_info several times.
        if (s_served != settings()) {
            s_served = settings();
            settings().registerSettingsListener(name -> {
                AppInfo info = settings().getObject("app_info", AppInfo.class);
                // s_change is cleared while the change runs and the result is written back. This
                // stops the listener's own setObject from being changed and written again, and it
                // is restored afterwards for the next load.
                Consumer<AppInfo> pending = s_change;
                if (name.equals("app_info") && info != null && pending != null) {
                    s_change = null;
                    pending.accept(info);
                    info.customAds.creo1 = null;
                    settings().setObject("app_info", info);
                    s_change = pending;
                }
            });
        }
        s_change = change;
    }

    private static Fragment fragment(AppAdminActivity splash) {
        // Null until the splash has put a fragment in fl_fragment.
        return splash.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }
}
