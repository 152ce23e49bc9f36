package com.torbetia.alexandrov.library;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.app.activities.FaqActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.activities.SettingsActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.BookUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests of the settings screen, its drawer, the FAQ screen and the route to them from
 * the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {

    @Test
    public void settingsControlsDoTheirJobs() {
        AppHost.start();
        LibrarySettingsManager settings = AppHost.settings();
        // Set before the activity is built, so the screen is created with the promoted state in
        // place.
        settings.set("promoted", true);
        SettingsActivity activity = openSettings();

        assertEquals(activity.getString(R.string.settings_promo_transfer), controlText(activity, R.id.bc_promo_transfer));
        activity.findViewById(R.id.bc_promo_transfer).performClick();
        // getNextStartedActivity removes the intent it returns, so each later check sees only what
        // was started after it.
        assertEquals(PromotionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // keys[i] pairs with ids[i]. Each setting must start false: the first click turns it on,
        // the second turns it off again.
        String[] keys = { "start_bookshelf", "keep_screen_on", "hide_read_books", "hide_fab_read" };
        int[] ids = { R.id.fc_start_bookshelf, R.id.fc_keep_screen_on, R.id.fc_hide_read_books, R.id.fc_hide_fab_read };
        for (int i = 0; i < keys.length; i++) {
            activity.findViewById(ids[i]).performClick();
            assertTrue(keys[i], settings.<Boolean>get(keys[i]));
            activity.findViewById(ids[i]).performClick();
            assertFalse(keys[i], settings.<Boolean>get(keys[i]));
        }

        activity.findViewById(R.id.bc_contact).performClick();
        // Item 1 is the second row of the contact dialog and is expected to open the contact link.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertView(activity, LibraryApplication.getInstance().getContactLink());

        activity.findViewById(R.id.bc_privacy_policy).performClick();
        // With no app_info stored, the bundled address is used. The stored policy below must then
        // take its place.
        assertView(activity, activity.getString(R.string.uri_privacy_policy));
        AppInfo appInfo = new AppInfo();
        appInfo.policy = "http://127.0.0.1:18473/policy.html";
        settings.setObject("app_info", appInfo);
        activity.findViewById(R.id.bc_privacy_policy).performClick();
        assertView(activity, appInfo.policy);
    }

    @Test
    public void externalMemoryMovesBooksThereAndBack() {
        AppHost.start();
        BookInfo book = downloadBook();
        SettingsActivity activity = openSettings();
        File internal = new File(activity.getFilesDir(), book.fileText);
        File external = new File(activity.getExternalFilesDir(null), book.fileText);
        assertTrue(internal.exists());

        activity.findViewById(R.id.fc_use_external_memory).performClick();
        // The move runs after the click returns, so the test waits until the text file exists only
        // in external storage.
        AppHost.runUntil(() -> external.exists() && !internal.exists(), 20000);
        assertTrue(new File(activity.getExternalFilesDir(null), book.fileCover).exists());
        assertReadable(book);

        activity.findViewById(R.id.fc_use_external_memory).performClick();
        AppHost.runUntil(() -> internal.exists() && !external.exists(), 20000);
        // The formatted copy beside the text file is expected back in internal storage too.
        assertTrue(new File(activity.getFilesDir(), book.fileText + ".fmt").exists());
        assertFalse((Boolean) AppHost.settings().get("use_external_memory"));
        assertReadable(book);
    }

    @Test
    public void deleteAllLeavesNoBookDownloaded() {
        AppHost.start();
        BookInfo book = downloadBook();
        assertReadable(book);
        SettingsActivity activity = openSettings();
        // This is checked present first, so its absence after deleting shows the deletion removed
        // it.
        File formatted = new File(activity.getFilesDir(), book.fileText + ".fmt");
        assertTrue(formatted.exists());

        activity.findViewById(R.id.bc_delete_all_books).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The record's fileText turning null marks the deletion as finished.
        AppHost.runUntil(() -> new BookInfoDbHelper().get(book).fileText == null, 20000);

        // Every stored book is checked, not only the one downloaded here.
        for (BookInfo info : new BookInfoDbHelper().getAll())
            assertFalse(info.id, BookUtils.isBookDownloaded(info));
        assertFalse(new File(activity.getFilesDir(), book.fileText).exists());
        assertFalse(formatted.exists());
        assertEquals(0, new BookInfoDbHelper().get(book).downloaded);
    }

    @Test
    public void faqListsAnswersAndOpensLinks() {
        AppHost.start();
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        String[] questions = activity.getResources().getStringArray(com.torbetia.alexandrov.app.R.array.faq_questions);
        ListView list = activity.findViewById(R.id.lv_faq);
        // A ListView has no child views until it is measured and laid out, so getChildAt finds
        // nothing before this.
        layout(list);
        assertEquals(questions.length, list.getAdapter().getCount());

        View first = list.getChildAt(0);
        first.findViewById(R.id.ll_item).performClick();
        layout(list);
        ImageView image = first.findViewById(R.id.iv_answer);
        // The opened row's answer image arrives later, so the test waits for it.
        AppHost.runUntil(() -> image.getDrawable() != null, 20000);

        View row = list.getChildAt(3);
        assertEquals(View.GONE, row.findViewById(R.id.iv_answer).getVisibility());
        // The list starts at the top, so child 3 is question 3.
        assertEquals(questions[3], ((TextView) row.findViewById(R.id.tv_question)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.ll_answer).getVisibility());
        row.findViewById(R.id.ll_item).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_answer).getVisibility());

        TextView answer = row.findViewById(R.id.tv_answer);
        // Span 0 is expected to send mail and span 1 to open the contact page.
        ClickableSpan[] links = ((Spanned) answer.getText()).getSpans(0, answer.length(), ClickableSpan.class);
        links[0].onClick(answer);
        Intent email = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser that holds the mailto intent in EXTRA_INTENT.
        assertEquals("mailto:" + activity.getString(R.string.email_contact),
                ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());
        links[1].onClick(answer);
        assertView(activity, activity.getString(R.string.uri_contact));

        TextView appAnswer = list.getChildAt(4).findViewById(R.id.tv_answer);
        ((Spanned) appAnswer.getText()).getSpans(0, appAnswer.length(), ClickableSpan.class)[0].onClick(appAnswer);
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString()
                .endsWith(activity.getString(com.torbetia.alexandrov.app.R.string.package_stalker)));

        row.findViewById(R.id.ll_item).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.ll_answer).getVisibility());
    }

    @Test
    public void drawerShowsUserVersionAndUpdate() {
        AppHost.start();
        AppInfo appInfo = new AppInfo();
        // This is meant to be above the running version, so the update row and its marker show.
        appInfo.appUpdate.version = "99.0";
        AppHost.settings().setObject("app_info", appInfo);
        SettingsActivity activity = openSettings();

        assertEquals(activity.getString(R.string.anonymous_user), ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(activity.getString(R.string.side_panel_version, LibraryApplication.getInstance().getAppVersionName()),
                ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_update).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_update_new).getVisibility());

        activity.findViewById(R.id.di_contact).performClick();
        assertView(activity, LibraryApplication.getInstance().getAppGroupLink());
    }

    @Test
    public void drawerItemReachesItsScreenThroughTheRouter() {
        AppHost.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getStartIntent(LibraryApplication.getInstance(), 6)).setup();
        // MainActivity is expected to forward to the settings screen at once.
        Intent toSettings = shadowOf(main.get()).getNextStartedActivity();
        Activity settings = AppHost.startActivity(toSettings);
        assertEquals(SettingsActivity.class, settings.getClass());

        settings.findViewById(R.id.di_faq).performClick();
        // Choosing FAQ finishes settings and leaves a result for the main screen.
        assertTrue(settings.isFinishing());
        // Pause, result, then resume follows the platform, which delivers onActivityResult before
        // onResume.
        main.pause();
        shadowOf(main.get()).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        main.resume();
        assertEquals(FaqActivity.class, AppHost.follow(main.get()).getClass());
    }

    @Test
    public void newBooksRaiseTheBadge() {
        AppHost.start();
        AppHost.loadAppInfo();
        SettingsActivity activity = openSettings();
        View badge = activity.findViewById(R.id.di_library).findViewById(R.id.v_drawer_new);
        assertEquals(View.GONE, badge.getVisibility());

        DataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadBooks));
        AppHost.runUntil(() -> badge.getVisibility() == View.VISIBLE, 20000);
        // The badge also shows on the toolbar icon, as a layered drawable.
        assertTrue(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.titlebar)).getNavigationIcon() instanceof LayerDrawable);
    }

    private static void layout(View list) {
        // A height of up to 20000 leaves room for rows 0 to 4. getChildAt only sees rows that were
        // laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
    }

    private static SettingsActivity openSettings() {
        // setup runs create, start, postCreate, resume and visible, so the views are ready for
        // clicks.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String controlText(Activity activity, int id) {
        return ((TextView) activity.findViewById(id).findViewById(R.id.tv_control_text)).getText().toString();
    }

    /**
     * Takes the next started intent. If none was started, the intent is null and this throws
     * rather than failing an assert.
     */
    private static void assertView(Activity activity, String uri) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getData().toString());
    }

    /**
     * Downloads every .fb2 book and returns the first one, read back from the database so it
     * carries the stored file names. books.get(0) throws when no .fb2 book is listed.
     */
    private static BookInfo downloadBook() {
        AppHost.loadBooks();
        BookInfoArray books = new BookInfoArray();
        for (BookInfo info : new BookInfoDbHelper().getAllBooks())
            if (info.urlText.endsWith(".fb2"))
                books.add(info);
        AppHost.download(books.toArray(new BookInfo[0]));
        assertTrue(BookUtils.isBookDownloaded(new BookInfoDbHelper().get(books.get(0))));
        return new BookInfoDbHelper().get(books.get(0));
    }

    private static void assertReadable(BookInfo info) {
        Book book = new Book(new BookInfoDbHelper().get(info));
        assertTrue(BookUtils.isBookDownloaded(book));
        assertTrue(BookUtils.readBook(book));
        // The test book's text is expected to contain this word.
        assertTrue(book.getText().toString().contains("Lantern"));
    }
}
