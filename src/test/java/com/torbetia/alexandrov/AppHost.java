package com.torbetia.alexandrov;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.squareup.picasso.PicassoProvider;
import com.torbetia.alexandrov.app.activities.LibraryActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BooksDownloadTask;
import com.torbetia.alexandrov.library.widget.control.SortControl;
import com.torbetia.alexandrov.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of the Android host that Robolectric leaves out: it installs the manifest's
 * providers, starts the stand-in server, runs the main looper while background work finishes, and
 * starts the activities that the app asks for.
 */
public final class AppHost {
    /**
     * Only static helpers; it is never instantiated.
     */
    private AppHost() {}

    /**
     * Each test gets a new Application, as a new process would; the app's singletons from an
     * earlier test in this JVM are dropped so that they bind to it.
     */
    private static final String[][] SINGLETONS = {
        {"com.torbetia.alexandrov.app.content.SettingsManager", "m_instance"},
        {"com.torbetia.alexandrov.library.manager.FileManager", "m_instance"},
        {"com.torbetia.alexandrov.library.manager.GraphicsManager", "m_instance"},
        {"com.torbetia.alexandrov.library.manager.StyleManager", "m_instance"},
        {"com.torbetia.alexandrov.library.manager.AvatarManager", "m_instance"},
        {"com.torbetia.alexandrov.library.ad.OfflineAdChannel", "m_instance"},
        {"com.torbetia.alexandrov.library.dialog.GlobalProgressDialog", "m_dialog"},
        {"com.torbetia.alexandrov.library.dialog.GlobalProgressDialog", "m_enabled"},
        {"com.torbetia.alexandrov.library.dialog.GlobalProgressDialog", "m_active"},
        {"com.unity3d.ads.UnityAds", "s_initialized"},
    };

    /**
     * Every listed field must be static, since it is set on a null target. Boolean fields go back
     * to false and the rest to null. A renamed class or field fails here with an AssertionError
     * rather than leaving old state behind.
     */
    public static void start() {
        for (String[] singleton : SINGLETONS) {
            try {
                java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Started after the reset and before any test code that reaches the host.
        StubServer.start();
        // Robolectric does not run manifest providers. These two give Picasso its context and set
        // up ProcessLifecycleOwner.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    /** Runs the main looper, letting real time pass for timers and background tasks, until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked before the timeout, so one that holds at once returns with no
        // wait.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            // Each round runs 50 ms of main-looper time, then sleeps 20 ms of real time so that
            // background threads make progress.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle drains what the final round posted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper for the given time. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is 5 s more than the wait, so this call never times out.
        runUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /** Starts the activity that {@code from} asked for last, as Android would. */
    public static Activity follow(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        return startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity startActivity(Intent intent) {
        try {
            // The intent needs an explicit component, since its class name picks the activity.
            // setup() takes the activity through to resumed and visible.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static LibrarySettingsManager settings() {
        return LibraryApplication.getInstance().getSettingsManager();
    }

    /** The app info and file DB downloads of the splash, from the stub host. */
    public static void loadAppInfo() {
        DataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadAppInfo));
        // Waits up to 20 s for the file DB to load.
        runUntil(() -> AppDataEngine.getFileDb() != null, 20000);
    }

    /** The app info, then the books catalogue. */
    public static void loadBooks() {
        loadAppInfo();
        DataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadBooks));
        // Waits until at least five books are stored.
        runUntil(() -> new BookInfoDbHelper().getAllBooks().size() >= 5, 20000);
    }

    /** Downloads the books' files with the app's own task. */
    public static void download(BookInfo... books) {
        // One-element arrays let the anonymous listener write results that the wait below can
        // read.
        String[] error = {null};
        boolean[] done = {false};
        new BooksDownloadTask(new BooksDownloadTask.IBooksDownloadListener() {
            public void onBooksDownloadBegin() {}
            public void onBookDownloaded(int bookNum, BookInfo bookInfo) {}
            // Only the end callback stops the wait. A cancel leaves it running until the timeout.
            public void onBooksDownloadEnd(String e) { error[0] = e; done[0] = true; }
            public void onBooksDownloadCancel(int downloaded, String e) {}
        }).execute(new BookInfoArray(Arrays.asList(books)));
        runUntil(() -> done[0], 20000);
        if (error[0] != null)
            throw new AssertionError(error[0]);
    }

    /** The stored book or fanfic with this title. */
    public static BookInfo book(String title) {
        BookInfoArray all = new BookInfoDbHelper().getAllBooks();
        // Books are searched before fanfics. The first exact title match is returned.
        all.addAll(new BookInfoDbHelper().getAllFanfics());
        for (BookInfo bookInfo : all)
            if (bookInfo.title.equals(title))
                return bookInfo;
        throw new AssertionError(title);
    }

    /** The main menu started with a side panel command. */
    public static MainActivity menu(int command) {
        return (MainActivity) startActivity(MainActivity.getStartIntent(app(), command));
    }

    /** The screen the main menu's command opens. */
    public static Activity openFromMenu(int command) {
        return follow(menu(command));
    }

    /** The app info and file DB downloads of the splash, then the library list, as the main menu opens it. */
    public static Activity openLibrary() {
        // The order matters: reset and server first, then the app info, then ads, then the list.
        start();
        loadAppInfo();
        LibraryApplication.getInstance().initAd();
        Activity library = startActivity(new Intent(LibraryApplication.getInstance(), LibraryActivity.class));
        // The list counts as loaded once the book titled River Notes is shown.
        runUntil(() -> findBook(library.getWindow().getDecorView(), "River Notes") != null, 20000);
        return library;
    }

    /** Taps the book in the list or strip of the given screen and opens its card. */
    public static Activity openCard(Activity from, String title) {
        findBook(from.getWindow().getDecorView(), title).performClick();
        Activity card = follow(from);
        // Gives the new card a second of looper and real time to fill in.
        run(1000);
        return card;
    }

    /** The card's Download button, until it turns into Read. */
    public static void downloadFromCard(Activity card) {
        card.findViewById(R.id.btn_download).performClick();
        // The button's text turns to Read once the download has finished.
        runUntil(() -> "Read".equals(text(card, R.id.btn_download)), 20000);
    }

    private static View findBook(View view, String title) {
        // Only shown list items count. The title is a sibling of the item, so it is looked up
        // through the parent.
        if (view.getId() == R.id.fl_item && view.isShown()) {
            TextView tvTitle = ((View) view.getParent()).findViewById(R.id.tv_title);
            // contentEquals compares the text even when it is styled and not a String.
            if (tvTitle != null && title.contentEquals(tvTitle.getText()))
                return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findBook(((ViewGroup) view).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a toast and returns its text. */
    public static String toast(long timeoutMs) {
        // This returns the latest toast of the whole test, so a toast from earlier in the test
        // ends the wait at once.
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null, timeoutMs);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Sets the active network, returning the one before. */
    public static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(info);
        return before;
    }

    /** The list tab of a library list or the bookshelf. */
    public static ListFragment tab(FragmentActivity activity, int number) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof ListFragment && ((ListFragment) fragment).getNumber() == number)
                return (ListFragment) fragment;
        throw new AssertionError("no tab " + number);
    }

    /** Book titles and group names shown in a tab. */
    public static List<String> texts(ListFragment tab) {
        List<String> result = new ArrayList<>();
        collect(tab.getView(), result, null);
        return result;
    }

    /** The cell of the book with this title. */
    public static View cell(ListFragment tab, String title) {
        List<TextView> views = new ArrayList<>();
        // The title's parent is the cell.
        collect(tab.getView(), new ArrayList<>(), views);
        for (TextView view : views)
            if (view.getText().toString().equals(title))
                return (View) view.getParent();
        throw new AssertionError(title);
    }

    /**
     * Only shown title and name views are gathered, in tree order. With views null, only the texts
     * are gathered.
     */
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

    /** Taps the sort button and returns the popup's layout. */
    public static ViewGroup sortPopup(Activity activity) {
        activity.findViewById(R.id.iv_sort).performClick();
        // This is the last popup shown in the app, here the one that the tap above opened.
        return (ViewGroup) Shadows.shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    public static View sortItem(Activity activity, SortType sortType) {
        // Opens the popup again on each call. Only its direct children are searched.
        ViewGroup layout = sortPopup(activity);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof SortControl && ((SortControl) layout.getChildAt(i)).getSortType() == sortType)
                return layout.getChildAt(i);
        throw new AssertionError(sortType);
    }
}
