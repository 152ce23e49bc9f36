package com.torbetia.alexandrov.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.app.activities.AppAdminActivity;
import com.torbetia.alexandrov.app.activities.AppBookPreviewActivity;
import com.torbetia.alexandrov.app.activities.LibraryActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.activities.OfflineAdActivity;
import com.torbetia.alexandrov.library.ad.LibraryChannelAdManager;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.db.AdDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.fragments.read.BookReadFragment;
import com.torbetia.alexandrov.library.fragments.read.TutorialReadFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads of the stand-in scenario, from the splash on, as LibraryApplication.initAd joins them.
 * The test listens to the ad manager as the screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest implements AdListener {
    /**
     * The id the Yandex interstitial reports to the listener. Events are logged as "open",
     * "finish" and "close" followed by this id.
     */
    private static final String YANDEX = "yandex-interstitial-1";
    /**
     * Listener calls in the order they arrive. Tests clear it after start(), so the splash's own
     * ads never count.
     */
    private final List<String> m_events = new ArrayList<>();
    /**
     * Stays null except in the reading test. onAdOpened logs the music volume only when this is
     * set.
     */
    private AudioManager m_audio = null;

    @Test
    public void scenarioModulesBecomeChannelsOfTheirGroups() {
        start();
        m_events.clear();
        ads().pushActiveGroup(3);
        assertTrue(ads().showNow(2));
        assertTrue(ads().showNow(1));
        ads().popActiveGroup(3);
        // Group 3 is no longer active here, so this show must not add events to the expected list.
        assertFalse(ads().showNow(2));
        // The ads report their events asynchronously, so the host runs for 300 ms before m_events
        // is checked.
        AppHost.run(300);
        assertEquals(Arrays.asList("open yandex-rewarded-1", "finish yandex-rewarded-1", "close yandex-rewarded-1",
                "open unity-game-1", "finish unity-game-1", "close unity-game-1"), m_events);
    }

    @Test
    public void readingAdMutesSoundAndReturnsToTheBook() {
        ActivityController<MainActivity> main = start();
        BookInfo book = catalogue().get(0);
        m_audio = (AudioManager) main.get().getSystemService(Context.AUDIO_SERVICE);
        // A volume of 5 makes both the mute during the ad (0) and the restore afterwards (5)
        // visible.
        m_audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        m_events.clear();
        // Steps follow the device order: the old screen pauses, the reader is created and resumed,
        // and only then does the old screen stop.
        main.pause();
        ActivityController<BookReadActivity> reader = Robolectric.buildActivity(BookReadActivity.class,
                BookReadActivity.getStartIntent(main.get(), book, true)).create();
        // Unregistering first keeps this listener registered once, since the expected list holds
        // each event once.
        ads().unregisterAdListener(this);
        ads().registerAdListener(this);
        reader.start().resume().visible();
        main.stop();
        AppHost.runUntil(() -> m_events.contains("close " + YANDEX), 5000);

        // "volume 0" comes between open and finish, so the music stream is already muted when the
        // ad opens.
        assertEquals(Arrays.asList("open " + YANDEX, "volume 0", "finish " + YANDEX, "close " + YANDEX), m_events);
        assertEquals(5, m_audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Exactly one analytics log carries the read place and this ad's name.
        assertEquals(1, logs("FirebaseAnalytics", "event ad_show", "place=read", "ad_name=" + YANDEX));
        // When the ad closes, the reader's fragment container holds the book and not the tutorial.
        assertTrue(reader.get().getSupportFragmentManager().findFragmentById(R.id.rl_fragment) instanceof BookReadFragment);
    }

    @Test
    public void nativeAdFillsTheListSlotAndLeavesIt() {
        ActivityController<MainActivity> main = start();
        for (BookInfo book : catalogue()) {
            // Each book is saved again under a new id, so the list runs past the ad slot at
            // adapter position 5.
            book.id += "-more";
            new BookInfoDbHelper().set(book);
        }
        main.pause();
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        main.stop();
        RecyclerView list = library.get().findViewById(R.id.rv_list);
        // slot() returns null until the holder at position 5 is bound, so the null check must come
        // first.
        AppHost.runUntil(() -> slot(list) != null && slot(list).getChildCount() == 1, 20000);
        assertEquals("Stand-in native ad", ((TextView) slot(list).findViewById(R.id.tv_headline)).getText().toString());

        // the user opens a book card and comes back: the ad shown in the list is destroyed
        list.scrollToPosition(0);
        // Gives the scroll to the top time to settle, so fl_item is the first book card.
        AppHost.run(200);
        library.get().findViewById(R.id.fl_item).performClick();
        library.pause();
        ActivityController<AppBookPreviewActivity> card = Robolectric.buildActivity(AppBookPreviewActivity.class,
                shadowOf(library.get()).getNextStartedActivity()).setup();
        library.stop();
        // The card finishes, and the library resumes before the card stops, as on a device.
        card.get().finish();
        card.pause();
        library.restart().start().resume();
        AppHost.run(500);
        // Coming back destroyed the ad shown in the list, while the card is not yet destroyed.
        assertEquals(0, slot(list).getChildCount());
        // the card's group popped, the next ad fills the slot
        card.stop().destroy();
        // After the card is destroyed, a new ad must fill the slot within 5 s.
        AppHost.runUntil(() -> slot(list).getChildCount() == 1, 5000);
    }

    @Test
    public void nativeAdReachesTheReaderWhenItsPeriodElapses() {
        ActivityController<MainActivity> main = start();
        BookInfo book = catalogue().get(0);
        // A one-second in-read timer lets the native ad's period elapse within the wait below.
        setReadTimer(1);
        ActivityController<BookReadActivity> first = read(main, book);
        AppHost.runUntil(() -> expectsAd(first.get()), 20000);
        // The first reader is finished and destroyed before the book is opened again offline.
        first.get().finish();
        first.pause().stop().destroy();

        // the downloaded book again, offline: the interstitial shown at the start does not load again
        AppHost.network(null);
        ActivityController<BookReadActivity> reader = read(main, book);
        AppHost.runUntil(() -> expectsAd(reader.get()), 20000);
        // Runs well past the one-second period, so any second load would have happened by now.
        AppHost.run(2500);
        // A pause and resume must not put the reader back into waiting for an ad.
        reader.pause().resume();
        assertFalse(expectsAd(reader.get()));
        ViewPager pages = reader.get().findViewById(R.id.vp_pages);
        // The native ad sits on the last page of the adapter.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        AppHost.run(300);
        assertEquals("Stand-in native ad", ((TextView) pages.findViewById(R.id.tv_headline)).getText().toString());
    }

    @Test
    public void houseAdsShowInTurnWithCoverCountdownAndClose() {
        ActivityController<MainActivity> main = start();
        // start() waits for two stored house ads. Each must also have its cover file in internal
        // storage.
        List<Ad> stored = new AdDbHelper().getAll();
        for (Ad ad : stored)
            assertTrue(FileManager.getInstance().getFile(ad.fileCover, FileManager.Location.Internal).exists());
        ads().pushActiveGroup(1);
        Intent first = showHouseAd(main.get());
        AppHost.run(1500);
        Intent second = showHouseAd(main.get());
        // With two ads stored, two house shows in a row carry each ad once, in either order.
        assertEquals(new HashSet<>(stored), new HashSet<>(Arrays.asList(ad(first), ad(second))));
        AppHost.run(100);
        // Clearing here keeps only the events of the house screen built below.
        m_events.clear();

        ActivityController<OfflineAdActivity> house = Robolectric.buildActivity(OfflineAdActivity.class, first).setup();
        ImageView close = house.get().findViewById(R.id.iv_close);
        // The close button stays hidden while the countdown runs.
        assertEquals(View.INVISIBLE, close.getVisibility());
        // Back is ignored during the countdown, so the screen does not finish.
        house.get().onBackPressed();
        assertFalse(house.get().isFinishing());
        ImageView cover = house.get().findViewById(R.id.iv_ad);
        // Waits up to 8 s for the countdown to end and the cover to be set.
        AppHost.runUntil(() -> close.getVisibility() == View.VISIBLE && cover.getDrawable() != null, 8000);
        close.performClick();
        assertTrue(house.get().isFinishing());
        house.pause().stop().destroy();
        // The house ad reports itself to listeners under the id "offline".
        assertEquals(Arrays.asList("open offline", "close offline"), m_events);

        // following the link, then coming back
        house = Robolectric.buildActivity(OfflineAdActivity.class, second).setup();
        house.get().findViewById(R.id.btn_follow).performClick();
        // Following the link starts an activity whose data is the ad's link.
        assertEquals(ad(second).link, shadowOf(house.get()).getNextStartedActivity().getDataString());
        // Returning from the link shows the close button at once, with no countdown.
        house.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, house.get().findViewById(R.id.iv_close).getVisibility());
    }

    @Test
    public void appOpenAdShowsWhenTheAppComesBack() {
        ActivityController<MainActivity> main = start();
        // Log lines name the activity through its toString.
        String in = "in " + main.get();
        // On a cold start the app-open ad is loaded once but not shown.
        assertEquals(0, logs("AppOpenAd", "show " + in));
        assertEquals(1, logs("AppOpenAd", "load google-app-open-1 " + in));

        // Leaving the app: the activity stops before the process gets ON_STOP. Coming back: the
        // activity starts before the process gets ON_START.
        main.pause().stop();
        process(Lifecycle.Event.ON_STOP);
        AppHost.run(1000);
        main.restart().start();
        process(Lifecycle.Event.ON_START);
        main.resume();
        AppHost.run(300);
        // The ad shows once on return and is loaded again for the next return.
        assertEquals(1, logs("AppOpenAd", "show " + in));
        assertEquals(2, logs("AppOpenAd", "load google-app-open-1 " + in));
    }

    @Test
    public void groupShowsItsChannelsByPriority() {
        ActivityController<MainActivity> main = start();
        m_events.clear();
        ads().pushActiveGroup(1);
        assertTrue(ads().showNow(1));
        // The latest start is not the house screen, because the first show went to the Yandex
        // channel.
        assertNotEquals(OfflineAdActivity.class.getName(),
                shadowOf(main.get()).peekNextStartedActivity().getComponent().getClassName());
        AppHost.run(100);
        assertEquals(Arrays.asList("open " + YANDEX, "finish " + YANDEX, "close " + YANDEX), m_events);
        // The second show in the same group falls to the house ad.
        assertTrue(ads().showNow(1));
        assertEquals(OfflineAdActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void houseAdsReadEmptyLeaveNoneToShow() {
        start();
        ads().pushActiveGroup(1);
        // This first show uses the group's Yandex channel, leaving the house ad next.
        assertTrue(ads().showNow(1));
        // the host's ad list comes down empty
        AdDbHelper stored = new AdDbHelper();
        // Deleting every stored ad and then starting the ads download makes the host's list come
        // down empty.
        for (Ad ad : stored.getAll())
            stored.delete(ad);
        EventBus.send(new Event(new DataTaskData(DataTaskData.TaskType.DownloadAds)));
        AppHost.run(300);
        // With the Yandex show used and no house ads stored, group 1 has nothing left to show.
        assertFalse(ads().showNow(1));
    }

    @Test
    public void periodElapsesOnlyAfterItsTicks() {
        start();
        setReadTimer(3);

        ads().pushActiveGroup(4);
        ads().startPeriodical(false);
        // The first periodical show is allowed at once.
        assertTrue(ads().showPeriodical());
        long shown = System.currentTimeMillis();
        AppHost.run(1000);
        assertFalse(ads().showPeriodical());
        AppHost.runUntil(ads()::showPeriodical, 5000);
        // With a 3 s timer, the next show cannot come sooner than 2 s after the first. The bound
        // leaves slack for host timing.
        assertTrue(System.currentTimeMillis() - shown >= 2000);
        ads().stopPeriodical();
    }

    @Test
    public void poppedGroupRestoresThePreviousOne() {
        start();
        assertFalse(ads().isReady(1));
        ads().pushActiveGroup(3);
        assertTrue(ads().isReady(2));
        ads().pushActiveGroup(4);
        assertFalse(ads().isReady(2));
        ads().popActiveGroup(4);
        assertTrue(ads().isReady(2));
        // Popping a group that is not on top leaves the active group as it was.
        ads().popActiveGroup(2);
        assertTrue(ads().isReady(2));
        ads().popActiveGroup(3);
        // Back at the group active after start(), where channel 1 is ready.
        assertTrue(ads().isReady(1));
    }

    @Test
    public void failedLoadIsRetried() {
        start();
        ads().pushActiveGroup(1);
        // network() returns the previous network info, which is kept so it can be restored below.
        NetworkInfo online = AppHost.network(null);
        // The show still succeeds offline. What fails is loading its next ad.
        assertTrue(ads().showNow(1));
        AppHost.run(1500);
        AppHost.network(online);
        // Four minutes of main-looper time are not enough for the retry, one more minute is: the
        // retry falls between the two.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertFalse(ads().isReady(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(ads().isReady(1));
    }

    /**
     * Walks the splash of a start where the house creative was shown before; the main menu it
     * opens is the current screen.
     */
    private ActivityController<MainActivity> start() {
        AppHost.start();
        // Recording creo1 as already shown lets the splash finish without anyone closing a house
        // creative.
        AppInfo.Creo creo = new Gson().fromJson(read("stubs/data/host/app_info.json"), AppInfo.class).customAds.creo1;
        AppHost.settings().set("creo_shown", new Gson().toJson(Arrays.asList(creo)));
        ActivityController<AppAdminActivity> splash = Robolectric.buildActivity(AppAdminActivity.class).setup();
        // Robolectric's process owner is not driven by these activities, so the test moves it by
        // hand.
        process(Lifecycle.Event.ON_RESUME);
        ads().registerAdListener(this);
        // The splash needs up to 30 s to finish its steps.
        AppHost.runUntil(splash.get()::isFinishing, 30000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        splash.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        splash.stop().destroy();
        // The house-ad tests rely on exactly two stored ads.
        AppHost.runUntil(() -> new AdDbHelper().getAll().size() == 2, 10000);
        AppHost.run(1500);
        return main;
    }

    /** Whether the reader waits for a native ad; the user taps the first-time tutorial away. */
    private static boolean expectsAd(BookReadActivity reader) {
        // The first open of a book shows the tutorial. Tapping it brings the book fragment.
        if (reader.getReadFragment() instanceof TutorialReadFragment)
            reader.getReadFragment().getView().performClick();
        return reader.isNativeAdExpected(null);
    }

    /** Opens the book in the reader from the current screen, as the app's lists do. */
    private static ActivityController<BookReadActivity> read(ActivityController<? extends Activity> from, BookInfo book) {
        // Device order: the old screen pauses, the reader is set up, then the old screen stops.
        from.pause();
        ActivityController<BookReadActivity> reader = Robolectric.buildActivity(BookReadActivity.class,
                BookReadActivity.getStartIntent(from.get(), book, true)).setup();
        from.stop();
        return reader;
    }

    /** The app info of the reading scenario with a shorter in-read timer, set up again as the splash does. */
    private static void setReadTimer(int seconds) {
        LibrarySettingsManager settings = AppHost.settings();
        AppInfo appInfo = settings.getObject("app_info", AppInfo.class);
        appInfo.adSetting.inReadModeTimer = seconds;
        settings.setObject("app_info", appInfo);
        // initAd reads app_info again, so the new timer only applies after this call.
        LibraryApplication.getInstance().initAd();
        AppHost.run(300);
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file under stubs fails the test instead of being passed on as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static List<BookInfo> catalogue() {
        DataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadBooks));
        // The catalogue download brings exactly five books, and the wait ends only at five.
        AppHost.runUntil(() -> new BookInfoDbHelper().getAllBooks().size() == 5, 20000);
        return new BookInfoDbHelper().getAllBooks();
    }

    /** The list's first ad slot (after five rows of books), laid out. */
    private static LinearLayout slot(RecyclerView list) {
        list.scrollToPosition(5);
        // Measuring and laying out at the list's size binds the holder at position 5 before it is
        // looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(5);
        // Null while position 5 has no bound holder, so callers check before use.
        return holder == null ? null : holder.itemView.findViewById(R.id.ll_ad);
    }

    /** In the splash group the Yandex ad goes first; right after it the house ad is next. */
    private static Intent showHouseAd(Activity current) {
        assertTrue(ads().showNow(1));
        assertTrue(ads().showNow(1));
        Intent intent = shadowOf(current).getNextStartedActivity();
        assertEquals(OfflineAdActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Ad ad(Intent intent) {
        // The house screen's intent carries the Ad as the parcelable "ad" extra.
        return intent.getExtras().getParcelable("ad");
    }

    /**
     * Counts log items whose message contains every part. With no parts, every item of the tag
     * counts.
     */
    private static int logs(String tag, String... parts) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String part : parts)
                all &= item.msg.contains(part);
            if (all) count++;
        }
        return count;
    }

    /**
     * The host's part: the process lifecycle follows the app's screens (Robolectric's process
     * owner keeps its activity counts from earlier tests).
     */
    private static void process(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
    }

    private static LibraryChannelAdManager ads() {
        return LibraryApplication.getChannelAdManager();
    }

    @Override
    public void onAdOpened(String adId) {
        m_events.add("open " + adId);
        // The volume is read at open time, so the list shows whether the ad was muted.
        if (m_audio != null) m_events.add("volume " + m_audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void onAdClosed(String adId, boolean finished) {
        m_events.add("close " + adId);
    }

    @Override
    public void onAdFinished(String adId) {
        m_events.add("finish " + adId);
    }
}
