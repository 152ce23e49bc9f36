/*
 * Runs the book reader screen. It loads the book, keeps the ad manager's reading group active
 * while ads are enabled, and swaps reading, settings and tutorial fragments in one container. On
 * first launch the book comes from the intent extras and is fetched again from the database. After
 * recreation it is rebuilt from the saved bundle and read again with BookUtils.readBook. With ads
 * off, onCreate shows the reading fragment itself; with ads on, onResume or onAdClosed shows it
 * once no periodical ad covers the screen. Touch, key and back events reach the current
 * ReadFragment before the activity, and orientation follows the setting unless lockOrientation
 * pins it.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torbetia.alexandrov.ad.NativeAdListener;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.ad.LibraryChannelAdManager;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.read.BookReadFragment;
import com.torbetia.alexandrov.library.fragments.read.ReadFragment;
import com.torbetia.alexandrov.library.fragments.read.SettingsReadFragment;
import com.torbetia.alexandrov.library.fragments.read.TutorialReadFragment;
import com.torbetia.alexandrov.library.manager.AudioManager;
import com.torbetia.alexandrov.library.manager.BrightnessManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.DeviceUtils;

import java.util.Calendar;

public class BookReadActivity extends BaseActivity implements BaseFragment.IFragmentListener,
        LibrarySettingsManager.ISettingsListener, NativeAdListener
{
    /**
     * Every path through onCreate assigns this before returning, including the out-of-memory
     * return. onSaveInstanceState and the load-error email dereference it without a check.
     */
    public Book m_book = null;
    /**
     * The activity only saves and restores this flag across recreation.
     */
    public boolean m_toolbarVisible = false;

    /**
     * Starts true, is overwritten from the extras or the saved bundle, and is cleared once an ad
     * opens. A saved instance then comes back without ad registration.
     */
    private boolean m_showAd = true;
    /**
     * True only when this instance pushed the reading ad group. Every ad manager call here is
     * gated on it, so onDestroy pops only a group this activity pushed.
     */
    private boolean m_adInitialized = false;
    /**
     * Non-null only while sound is muted for an open ad, so each unmute pairs with one mute.
     */
    private AudioManager m_audioManager = null;
    /**
     * While true, orientation setting changes are ignored and the pinned rotation stays.
     */
    private boolean m_orientationLocked = false;

    private BrightnessManager m_brightnessManager;

    private static final String ARG_BOOK_INFO = "book_info";
    private static final String ARG_BOOK_VIEW_PARAMS = "book_view_params";
    private static final String ARG_TOOLBAR_VISIBLE = "toolbar_visible";
    private static final String ARG_SHOW_AD = "show_ad";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_brightnessManager = new BrightnessManager(this);

        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        Book book = null;

        // Restore path. If either parcel is missing, or the database returns no book, book stays
        // null and the intent path below loads it instead.
        if (savedInstanceState != null) {
            m_toolbarVisible = savedInstanceState.getBoolean(ARG_TOOLBAR_VISIBLE);
            m_showAd = savedInstanceState.getBoolean(ARG_SHOW_AD);
            BookInfo bookInfo = savedInstanceState.getParcelable(ARG_BOOK_INFO);
            BookViewParams bookViewParams = savedInstanceState.getParcelable(ARG_BOOK_VIEW_PARAMS);
            if (bookInfo != null && bookViewParams != null) {
                BookDbHelper bookDbHelper = new BookDbHelper();
                book = bookDbHelper.get(bookInfo, bookViewParams);
                m_book = book;

                if (book != null) {
                    // The saved book text is parsed again here and may run out of memory. The
                    // early return skips setContentView, ad registration and the settings
                    // listener, so m_adInitialized stays false and only the error dialog remains.
                    try {
                        BookUtils.readBook(book);
                    }
                    catch (OutOfMemoryError error) {
                        showLoadErrorDialog();
                        return;
                    }
                }
            }
        }

        // The requested orientation is set before the layout is inflated, so the first layout uses
        // the configured rotation.
        setOrientation();
        setContentView(R.layout.activity_book_read);

        if (book == null) {
            Bundle extras = getIntent().getExtras();
            // The extras are assumed present, as built by getStartIntent. The BookInfo is read
            // again from the database so the stored record, not the caller's copy, backs the Book.
            m_showAd = extras.getBoolean(ARG_SHOW_AD);
            BookInfo bookInfo = extras.getParcelable(ARG_BOOK_INFO);
            bookInfo = new BookInfoDbHelper().get(bookInfo);
            m_book = new Book(bookInfo);
        }

        // The reading ad group is pushed here and popped in onDestroy. Both depend on m_adInitialized, so
        // the push and pop stay paired.
        if (m_showAd) {
            LibraryChannelAdManager adManager = LibraryApplication.getChannelAdManager();
            adManager.registerAdListener(this);
            adManager.pushActiveGroup(LibraryChannelAdManager.GROUP_READ);
            adManager.startPeriodical(false);
            m_adInitialized = true;
        }

        // Only a fresh start stamps the opened time and records the last opened book, so a
        // rotation or recreation does not count as a new opening.
        if (savedInstanceState == null) {
            BookInfo bookInfo = m_book.getBookInfo();
            if (bookInfo != null) {
                bookInfo.opened = Calendar.getInstance().getTimeInMillis();
                BookInfoDbHelper bookInfoDbHelper = new BookInfoDbHelper();
                bookInfoDbHelper.set(bookInfo);

                settingsManager.set("last_opened_book", bookInfo.getId());
            } else {
                Log.d(getClass().getName(), "ERROR BookInfo null");
            }

            // With ads on, the reading fragment is left to onResume and onAdClosed so it does not
            // appear under a periodical ad.
            if (!m_adInitialized) {
                showFragment(BookReadFragment.newInstance());
            }
        }

        // Registered last, so the out-of-memory return above never registers it.
        settingsManager.registerSettingsListener(this);
    }

    @Override
    protected void onDestroy()
    {
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        settingsManager.unregisterSettingsListener(this);

        if (m_adInitialized) {
            LibraryChannelAdManager adManager = LibraryApplication.getChannelAdManager();
            adManager.stopPeriodical();
            adManager.popActiveGroup(LibraryChannelAdManager.GROUP_READ);
            adManager.unregisterAdListener(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        m_brightnessManager.setControl(true);

        // If an ad is still open when the activity returns to the foreground, sound is muted
        // again. onStop undoes this.
        if (m_adInitialized) {
            LibraryChannelAdManager adManager = LibraryApplication.getChannelAdManager();
            if (adManager.isAdOpened()) {
                m_audioManager = new AudioManager(this);
                m_audioManager.silence(true);
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Unmutes only while the ad is open. If it has closed, onAdClosed has already unmuted and
        // cleared the manager.
        if (m_adInitialized) {
            LibraryChannelAdManager adManager = LibraryApplication.getChannelAdManager();
            if (adManager.isAdOpened()) {
                if (m_audioManager != null) {
                    m_audioManager.silence(false);
                    m_audioManager = null;
                }
            }
        }

        m_brightnessManager.setControl(false);

        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Window window = getWindow();
        // Applied on each resume because onPause always clears the flag. The setting is stored as
        // a Boolean.
        boolean keepScreenOn = (Boolean) getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_KEEP_SCREEN_ON);
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (m_adInitialized) {
            LibraryChannelAdManager adManager = LibraryApplication.getChannelAdManager();
            // When no periodical ad is shown now, the reading fragment is shown. Repeated calls
            // are harmless because showFragment skips an existing "BOOK_READ" fragment.
            if (!adManager.showPeriodical()) {
                showFragment(BookReadFragment.newInstance());
            }

            adManager.resume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (m_adInitialized) {
            LibraryChannelAdManager adManager = LibraryApplication.getChannelAdManager();
            adManager.pause();
        }

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Clears any visibility listener left on the decor view so it is not called while the
        // activity is paused.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The fragment gets the event first. A true result consumes it and skips the default
        // dispatch.
        ReadFragment fragment = getReadFragment();
        if (fragment != null) {
            if (fragment.dispatchTouchEvent(ev)) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Key events follow the same order as touch events: fragment first, then the activity.
        ReadFragment fragment = getReadFragment();
        if (fragment != null) {
            if (fragment.dispatchKeyEvent(event)) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected boolean onPreBackPressed()
    {
        // The fragment may consume back, for example to close its own UI, before the back stack is
        // touched.
        ReadFragment fragment = getReadFragment();
        if (fragment != null) {
            if (fragment.onBackPressed()) {
                return true;
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // More than one entry means a settings or tutorial fragment sits above the reading
        // fragment, so back returns to reading. With one entry, back falls through to the base
        // handling.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
            return true;
        }

        return super.onPreBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys are exactly what onCreate reads to rebuild the book and the ad state.
        outState.putParcelable(ARG_BOOK_INFO, m_book.getBookInfo());
        outState.putParcelable(ARG_BOOK_VIEW_PARAMS, m_book.getBookViewParams());
        outState.putBoolean(ARG_TOOLBAR_VISIBLE, m_toolbarVisible);
        outState.putBoolean(ARG_SHOW_AD, m_showAd);

        // The superclass adds the fragment state, so a recreated reader gets its fragments back
        // and onCreate rebuilds the book from these keys.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSettingChanged(String settingsName)
    {
        // Only the orientation setting matters here. While locked, the change waits until
        // lockOrientation(false) applies the setting again.
        if (LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION.equals(settingsName)) {
            if (!m_orientationLocked) {
                setOrientation();
            }
        }
    }

    @Override
    public void onFragmentCreated(BaseFragment fragment) {}

    @Override
    public void onAdOpened(String adName)
    {
        // Sound stays muted while the ad is on screen. Clearing m_showAd stops a recreated
        // activity from registering ads again, and isShowAd reports false from now on.
        m_audioManager = new AudioManager(this);
        m_audioManager.silence(true);

        getFirebaseEventSender().sendEventAd(adName, "read");
        m_showAd = false;
    }

    @Override
    public void onAdClosed(String adName, boolean finished)
    {
        // Unmutes only if this activity muted for the ad.
        if (m_audioManager != null) {
            m_audioManager.silence(false);
            m_audioManager = null;
        }

        // Brings the reader back after the ad. If the reading fragment already exists, nothing
        // changes.
        showFragment(BookReadFragment.newInstance());
    }

    @Override
    public void onAdFinished(String adName) {}

    @Override
    public boolean isNativeAdExpected(String adId)
    {
        // A native ad is wanted only when the reading fragment is on screen and says so. Settings
        // and tutorial screens answer false.
        final ReadFragment fragment = getReadFragment();
        if (fragment instanceof BookReadFragment) {
            return ((BookReadFragment)fragment).isAdExpected();
        }

        return false;
    }

    @Override
    public void onNativeAdLoaded(int adChannelId)
    {
        // A loaded native channel is shown at once through the shared ad manager.
        LibraryApplication.getChannelAdManager().showNow(adChannelId);
    }

    @Override
    public void onNativeAdDestroyed(Object adView)
    {
        // Ignored when another fragment is on screen, since only the reading fragment holds an ad
        // view.
        final ReadFragment fragment = getReadFragment();
        if (fragment instanceof BookReadFragment) {
            ((BookReadFragment)fragment).hideAd();
        }
    }

    @Override
    public void showNativeAd(Object adView)
    {
        // Ignored unless the reading fragment is current.
        final ReadFragment fragment = getReadFragment();
        if (fragment instanceof BookReadFragment) {
            ((BookReadFragment)fragment).setAd(adView);
        }
    }

    public boolean isShowAd()
    {
        return m_showAd;
    }

    public void showLoadErrorDialog()
    {
        // The dialog cannot be cancelled, so either button ends the activity through exit(). "Yes"
        // first composes a report email.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The recipient resource holds comma-separated addresses, split into the
                        // array the mail helper takes.
                        String []emails = getString(R.string.email_log).split(",");
                        ContactUtils.sendEmail(BookReadActivity.this, emails, getString(R.string.email_subject_out_of_memory), getLoadErrorEmailText());
                        exit();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        exit();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setMessage(R.string.read_book_load_error)
                .setPositiveButton(R.string.button_yes, dialogClickListener)
                .setNegativeButton(R.string.button_no, dialogClickListener);
        builder.create().show();
    }

    private String getLoadErrorEmailText()
    {
        LibraryApplication application = LibraryApplication.getInstance();

        // The report lists device and app details plus the book title, with labels in Russian. The
        // book title is available because m_book is assigned before the read that failed.
        String emailText = "Производитель: " + DeviceUtils.getDeviceManufacturer() + "\n";
        emailText += "Модель: " + DeviceUtils.getDeviceModel() + "\n";
        emailText += "Размер RAM: " + DeviceUtils.getDeviceMemorySize(this) + "\n";
        emailText += "Версия ОС: " + DeviceUtils.getOsVersion() + "\n";
        emailText += "Приложение: " + application.getAppPackageName() + "\n";
        emailText += "Версия приложения: " + application.getAppVersionName() + "\n";
        emailText += "Книга: \"" + m_book.getBookInfo().title + "\"\n";

        return emailText;
    }

    public void exit()
    {
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        boolean startBookshelf = (Boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF);
        Intent intent = new Intent();
        // The result carries command 4 when the start-bookshelf setting is on and 2 otherwise, for
        // the calling activity to act on.
        intent.putExtra("command", startBookshelf ? 4 : 2);
        setResult(RESULT_OK, intent);
        finish();
    }

    public BrightnessManager getBrightnessManager()
    {
        return m_brightnessManager;
    }

    public void showSettings()
    {
        showFragment(new SettingsReadFragment());
    }

    public void showTutorial()
    {
        showFragment(new TutorialReadFragment());
    }

    private void showFragment(ReadFragment fragment)
    {
        // Skips any transaction once the activity is finishing, for example after exit().
        if (isFinishing()) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // An IllegalStateException, such as a commit after the state was saved, is swallowed. The
        // fragment is then simply not shown.
        try {
            // The reading fragment is tagged "BOOK_READ" and added only when no fragment has that
            // tag. Calls from onCreate, onResume and onAdClosed therefore never stack copies.
            // Other fragments always replace the current one and push an unnamed entry that back
            // can pop.
            if (fragment instanceof BookReadFragment) {
                Fragment f = fm.findFragmentByTag("BOOK_READ");
                if (f == null) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.rl_fragment, fragment, "BOOK_READ");
                    transaction.addToBackStack("BOOK_READ");
                    transaction.commit();
                }
            }
            else {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.rl_fragment, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
        catch (IllegalStateException exc) {
        }
    }

    public ReadFragment getReadFragment()
    {
        // Returns null when the container is empty, for example while an ad is shown before
        // reading starts. The cast assumes only ReadFragments go into this container.
        return (ReadFragment)getSupportFragmentManager().findFragmentById(R.id.rl_fragment);
    }

    /**
     * Locking pins the rotation the screen has now. Unlocking applies the orientation setting
     * again.
     */
    public void lockOrientation(boolean lock)
    {
        m_orientationLocked = lock;
        if (lock) {
            setRequestedOrientation(getOrientation());
        }
        else {
            setOrientation();
        }
    }

    private void setOrientation()
    {
        int orientation;
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();

        // The setting is an Integer compared with the resource values. Any other value requests
        // USER, which lets the device rotate freely.
        orientation = (Integer) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION);

        if (orientation == getResources().getInteger(R.integer.orientation_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (orientation == getResources().getInteger(R.integer.orientation_landscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    // Current screen orientation, taking the device's natural orientation into account
    private int getOrientation()
    {
        int result;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // The first branch covers devices whose natural orientation is portrait: a phone at
        // ROTATION_0 with height greater than width gives PORTRAIT, and at ROTATION_90 gives
        // LANDSCAPE. Any other case lands in the second branch.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;

                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;

                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            // This branch covers devices whose natural orientation is landscape: a tablet at
            // ROTATION_0 with width greater than height gives LANDSCAPE, and at ROTATION_90 gives
            // PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;

                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;

                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return result;
    }

    /**
     * Builds the extras onCreate reads on first launch. The BookInfo passed here is used only as a
     * key to fetch the stored record again.
     */
    public static Intent getStartIntent(Context context, BookInfo bookInfo, boolean showAd)
    {
        Bundle args = new Bundle();
        args.putParcelable(ARG_BOOK_INFO, bookInfo);
        args.putBoolean(ARG_SHOW_AD, showAd);

        Intent intent = new Intent(context, BookReadActivity.class);
        intent.putExtras(args);

        return intent;
    }
}
