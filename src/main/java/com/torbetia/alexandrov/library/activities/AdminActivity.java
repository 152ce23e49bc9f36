/*
 * Drives a splash screen through a fixed sequence of startup steps, with m_step as the shared
 * cursor that performNextStep reads, advances and acts on. Each step's work finishes in a task,
 * dialog, event, Firebase or fragment callback, which calls performNextStep again, so m_step must
 * already name the running step when its work starts. In parallel a Timer posts m_durationRunnable
 * to the UI thread at a fixed period, animating the progress bar and, once the sequence reaches
 * WaitAd or wait, showing the interstitial or closing. close stops the timer and starts the next
 * activity, and subclasses must supply getRestoreAppPackageName.
 */
package com.torbetia.alexandrov.library.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torbetia.alexandrov.ad.AdListener;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.ad.LibraryChannelAdManager;
import com.torbetia.alexandrov.library.api.call.RefreshTokenApiCall;
import com.torbetia.alexandrov.library.callback.NewAppCallback;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.dialog.ErrorDialog;
import com.torbetia.alexandrov.library.dialog.RequestDialog;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.admin.CopyAppDataFragment;
import com.torbetia.alexandrov.library.fragments.admin.MoveAppFragment;
import com.torbetia.alexandrov.library.fragments.admin.NewAppFragment;
import com.torbetia.alexandrov.library.fragments.admin.UpdateAppFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.manager.GraphicsManager;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.tasks.AppDataCopyTask;
import com.torbetia.alexandrov.library.tasks.DbUpdateTask;
import com.torbetia.alexandrov.library.tasks.WallpaperDownloadTask;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.DeviceUtils;
import com.torbetia.alexandrov.library.utils.PermissionUtils;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;
import com.torbetia.alexandrov.library.utils.UserUtils;
import com.torbetia.alexandrov.library.widget.SplashProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the listeners for the data copy task, the wallpaper download, the channel ads and the
 * custom creative fragment; each callback feeds back into the step sequence or into close.
 */
public abstract class AdminActivity extends WallpaperActivity
        implements BaseFragment.IFragmentListener, AppDataCopyTask.IAppDataCopyListener,
        WallpaperDownloadTask.IWallpaperDownloadListener, AdListener, NewAppCallback
{

    // Advances the splash progress by a random amount, capped at 100
    private int recountFakeProgress(int progress)
    {
        // Below 10 the value grows by 0 to 8, so 5 becomes anything from 5 to 13.
        if(progress < 10)
            progress += (int)(Math.random()*9);
        else
        {
            // From 10 up the value is floored to its tens, raised one ten and given 0 to 8 more:
            // 37 becomes 30, then 40, then 40 to 48.
            progress /= 10;
            progress *= 10;
            progress += 10;
            progress += (int)(Math.random()*9);
        }
        if(progress >= 100)
            progress = 100;
        return progress;
    }

    /**
     * Declaration order matters: performNextStep walks the steps in this order, the tick compares
     * ordinals with the bar position, and the number of entries sets both the bar maximum and the
     * tick period.
     */
    protected enum Step
    {
        start,
        RestoreAppData,
        UpdateDb,
        DownloadAppInfo,
        Check,
        CheckNewApp,
        CheckRegistration,
        CheckMoveUpdate,
        /**
         * Final state when the ad manager is active; each tick tries to show the interstitial.
         */
        WaitAd,
        /**
         * Final state in which each tick only waits for the bar to reach its maximum and then
         * closes.
         */
        wait
    }

    protected SplashProgressBar pbProgress;
    /**
     * Shared by performNextStep, performLastStep and the tick runnable; every callback relies on
     * it to know which step just ended.
     */
    protected Step m_step = Step.start;
    /**
     * Set when a fragment is shown; the ad callbacks only print it.
     */
    protected boolean m_action = false;
    /**
     * Set when the offered creative was already clicked or shown, or after a click on it, so the
     * next onResume closes the splash.
     */
    protected boolean closeAfterResume = false;
    /**
     * True between onResume and onPause.
     */
    protected boolean m_foreground = false;
    /**
     * Holds whichever progress dialog the copy or database step opened, and is set back to null
     * once dismissed.
     */
    protected ProgressDialog m_loadingDialog = null;
    /**
     * Created with the activity and cancelled in close and onDestroy; a cancelled java.util.Timer
     * cannot schedule again, so the ticks stop for good.
     */
    protected Timer m_durationTimer = new Timer();
    /**
     * Posted to the UI thread on every tick because it changes views and may finish the activity.
     */
    protected Runnable m_durationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The bar moves only on ticks where its position is below the current step's ordinal,
            // or on every tick once WaitAd or wait is reached: in UpdateDb (ordinal 2) a bar at 1
            // is advanced, while one at 2 or more holds.
            int progress = pbProgress.getProgress();
            if(progress<m_step.ordinal() || m_step.ordinal() >= Step.WaitAd.ordinal())
                pbProgress.setProgress(recountFakeProgress(progress));
            System.out.println(progress+"   "+m_step.name());
            switch(m_step)
            {
                // When the interstitial is ready, the local progress is set to the maximum; if
                // showNow then does not show it, the fall-through into wait sees that maximum and
                // closes at once.
                case WaitAd:
                    LibraryChannelAdManager channelAdManager = LibraryApplication.getChannelAdManager();
                    if (channelAdManager.isReady(LibraryChannelAdManager.CHANNEL_INTERSTITIAL))
                    {
                        System.out.println("ADV READY");
                        progress = pbProgress.getMax();
                        pbProgress.setProgress(recountFakeProgress(progress));
                    }
                    // Once the ad is shown, the state becomes wait and the timer is cancelled, so
                    // no further tick runs; closing is then left to onAdClosed or advShowed.
                    if (channelAdManager.showNow(LibraryChannelAdManager.CHANNEL_INTERSTITIAL))
                    {
                        System.out.println("CHANGE TO WAIT");
                        m_step = Step.wait;
                        m_durationTimer.cancel();
                        break;
                    }
                // Reached directly in wait, or by fall-through from WaitAd when showNow returns
                // false.
                case wait:
                    System.out.println("ON WAIT");
                    // Closing waits for the bar itself to reach the maximum, so the splash lasts
                    // at least until the fake progress fills it.
                    if (progress == pbProgress.getMax())
                    {
                        m_durationTimer.cancel();
                        System.out.println("CLOSE BY WAIT");
                        close();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Counts each run of this check, then offers only the last non-null creative of creo1 to
     * creo5: with creo1 and creo3 set, creo3 is offered. When the list is empty or the creative is
     * filtered out, the sequence continues instead.
     */
    private void checkCustomAds()
    {
        AppInfo appInfo = getAppInfo();
        // Offline there is no app info, and so no creative to show
        if (appInfo == null) return;
        LibrarySettingsManager librarySettingsManager = getLibrarySettingsManager();
        // The stored counter is cast to int, which unboxes it, so it must already be stored as a
        // number.
        librarySettingsManager.set("notified_custom_ads", (int) librarySettingsManager.get("notified_custom_ads") + 1);
        ArrayList<AppInfo.Creo> list = new ArrayList<>();
        if(appInfo.customAds.creo1!=null)
            list.add(appInfo.customAds.creo1);
        if(appInfo.customAds.creo2!=null)
            list.add(appInfo.customAds.creo2);
        if(appInfo.customAds.creo3!=null)
            list.add(appInfo.customAds.creo3);
        if(appInfo.customAds.creo4!=null)
            list.add(appInfo.customAds.creo4);
        if(appInfo.customAds.creo5!=null)
            list.add(appInfo.customAds.creo5);
        if(!list.isEmpty())
        {
            AppInfo.Creo creo = list.get(list.size()-1);
            if(checkCreoForShow(creo))
            {
                // Showing the fragment does not advance m_step; the sequence resumes only when
                // performNextStep is called again, which first removes this fragment.
                showFragment(NewAppFragment.getInstance(creo));
            }
            else
            {
                performNextStep();
            }
        }
        else
        {
            performNextStep();
        }
    }

    /**
     * Both settings hold JSON arrays of creatives. A clicked entry matches on adUrl and imageLink,
     * a shown entry also on frequency, so the same creative with a changed frequency is offered
     * again. Any match sets closeAfterResume and returns false.
     */
    private boolean checkCreoForShow(AppInfo.Creo creo)
    {
        boolean success = true;
        Gson gson = new Gson();
        LibrarySettingsManager librarySettingsManager = getLibrarySettingsManager();
        String jsonCreoShown = (String)librarySettingsManager.get("creo_shown");
        String jsonCreoClicked = (String)librarySettingsManager.get("creo_clicked");
        ArrayList<AppInfo.Creo> creoShowed = getCreoList(jsonCreoShown, gson);
        ArrayList<AppInfo.Creo> creoClicked = getCreoList(jsonCreoClicked, gson);
        if(!creoClicked.isEmpty())
        {
            for(int i = 0; i < creoClicked.size(); i++)
            {
                if(creoClicked.get(i).adUrl.equals(creo.adUrl) && creoClicked.get(i).imageLink.equals(creo.imageLink))
                {
                    closeAfterResume = true;
                    return false;
                }
            }
        }
        if(!creoShowed.isEmpty())
        {
            for(int i = 0; i < creoShowed.size(); i++)
            {
                if(TextUtils.equals(creoShowed.get(i).adUrl, creo.adUrl) && creoShowed.get(i).imageLink.equals(creo.imageLink) && creoShowed.get(i).frequency.equals(creo.frequency))
                {
                    closeAfterResume = true;
                    return false;
                }
            }
        }
        return success;
    }

    /**
     * Null and empty strings both give a new empty list, so the callers can loop without null
     * checks.
     */
    private ArrayList<AppInfo.Creo> getCreoList(String json, Gson gson)
    {
        if(json == null) return new ArrayList<>();
        if(json.isEmpty()) return new ArrayList<>();
        return gson.fromJson(json, new TypeToken<ArrayList<AppInfo.Creo>>(){}.getType());
    }

    /**
     * The layout and bar are set up before the timer is scheduled, because the first tick reads
     * pbProgress; the ad listener is registered before any step can trigger ads, and
     * performNextStep runs last to leave the start state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        pbProgress = (SplashProgressBar)findViewById(R.id.pb_progress);
        // The maximum equals the number of steps, so the bar position can be compared directly
        // with a step ordinal.
        pbProgress.setMax(Step.values().length);
        // For a logged-in user the token refresh is started in the background; no step waits for
        // its result.
        if (UserUtils.isLoggedIn())
        {
            RefreshTokenApiCall refreshTokenApiCall = new RefreshTokenApiCall((String) LibraryApplication.getInstance().getSettingsManager().get("refresh_token")){};
            refreshTokenApiCall.execute();
        }
        LibraryApplication.getChannelAdManager().registerAdListener(this);
        // The splash duration is divided by the number of steps to get the tick period: a duration
        // of 5000 ms would give a tick every 500 ms, the first after one period.
        long timeStep = LibraryDefines.SPLASH_DURATION/Step.values().length;
        m_durationTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Timer tasks run on the timer's own background thread, so the work is handed to
                // the UI thread.
                runOnUiThread(m_durationRunnable);
            }
        }, timeStep, timeStep);
        performNextStep();
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters so the ad manager stops calling back into this activity, and cancels the
        // timer in case close never ran.
        LibraryChannelAdManager channelAdManager = LibraryApplication.getChannelAdManager();
        channelAdManager.unregisterAdListener(this);
        m_durationTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_foreground = true;
        // Closes on return when a clicked or already seen creative, or a click, asked for it.
        if(closeAfterResume) close();
    }

    @Override
    protected void onPause()
    {
        m_foreground = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as after a cancelled request, or a denial skips the restore with
        // a warning; only a grant starts the copy.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(this, R.string.warning_permission_load_data, Toast.LENGTH_LONG).show();
            performNextStep();
        }
        else startDataCopyTask();
    }

    @Override
    public void onAdOpened(String adId)
    {
        System.out.println("AD OPENED " + m_action);
    }

    /**
     * The creative check runs first and close follows at once; when the ad was shown from the
     * tick, m_step is already wait, so any performNextStep the check triggers reaches the default
     * branch and starts nothing.
     */
    @Override
    public void onAdClosed(String adId, boolean completed)
    {
        System.out.println("GET IN ADMIN");
        checkCustomAds();
        close();
    }

    /**
     * Runs the creative check without closing the splash.
     */
    @Override
    public void onAdFinished(String adId)
    {
        System.out.println("AD FINISHED " + m_action);
        checkCustomAds();
    }

    @Override
    public void onFragmentCreated(BaseFragment fragment)
    {

    }

    /**
     * Opens the uri_app_group resource through ContactUtils.
     */
    public void joinVkGroup()
    {
        ContactUtils.contactSocial(this, getString(R.string.uri_app_group));
    }

    /**
     * Each case names the step that has just ended: it sets m_step to the next step before
     * starting that step's work, so the callback that ends the work resumes at the right case. Any
     * fragment left in the container is removed first.
     */
    public void performNextStep()
    {
        hideFragment();
        switch (m_step)
        {
            // Clears cached app info and the downloaded database file, then restores data from
            // another package only if no copy was marked done and that package is installed.
            case start:
                clear();
                LibrarySettingsManager settingsManager = getLibrarySettingsManager();
                boolean appDataCopied = settingsManager.get("app_data_copied", false);
                if (!appDataCopied)
                {
                    String restoreAppPackageName = getRestoreAppPackageName();
                    if (!TextUtils.isEmpty(restoreAppPackageName) && SoftUtils.isPackageInstalled(this, restoreAppPackageName))
                    {
                        m_step = Step.RestoreAppData;
                        restoreAppData();
                        break;
                    }
                }
            // Reached by fall-through from start when no restore is needed, so the database update
            // follows directly.
            case RestoreAppData:
                m_step = Step.UpdateDb;
                updateDb();
                break;
            case UpdateDb:
                m_step = Step.DownloadAppInfo;
                downloadAppInfo();
                break;
            case DownloadAppInfo:
                m_step = Step.Check;
                // The app info's wallpaper is fetched first; onWallpaperReady moves on.
                if (getAppInfo() != null) downloadWallpaper();
                else check();
                break;
            // Without app info, as offline or after a failed download, every later check is
            // skipped and the splash goes straight to its final state.
            case Check:

                if (getAppInfo() != null)
                {
                    checkCacheReset();
                    // m_step is advanced before checkCustomAds because that method may call
                    // performNextStep before it returns.
                    m_step = Step.CheckNewApp;
                    checkCustomAds();
                }
                else
                {
                    performLastStep();
                }
                break;
            // Each check either calls performNextStep itself or shows a fragment and leaves the
            // next call to it.
            case CheckNewApp:
                m_step = Step.CheckRegistration;
                checkRegistration();
                break;
            case CheckRegistration:
                m_step = Step.CheckMoveUpdate;
                checkMoveUpdate();
                break;
            case CheckMoveUpdate:
                performLastStep();
                break;
            // WaitAd and wait ignore further calls, so late callbacks start no new work.
            default:
                break;
        }
    }

    /**
     * Chooses the final state only and starts no work itself; the tick runnable takes over from
     * here.
     */
    protected void performLastStep()
    {
        LibraryChannelAdManager adManager = LibraryApplication.getChannelAdManager();
        if(adManager.isActive())
            m_step = Step.WaitAd;
        else m_step = Step.wait;
    }

    /**
     * Runs at each start: after the removal getAppInfo finds nothing until app info is stored
     * again, and the file named under file_db is deleted if it exists.
     */
    private void clear()
    {
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        settingsManager.remove("app_info");
        String fileDbName = (String) settingsManager.get("file_db");
        if (fileDbName != null)
        {
            FileManager fileManager = FileManager.getInstance();
            File fileDb = fileManager.getFile(fileDbName);
            if (fileDb != null && fileDb.exists())
            {
                fileDb.delete();
            }
        }
    }

    /**
     * A null or empty name skips the restore step; a name is used only when that package is
     * installed.
     */
    public abstract String getRestoreAppPackageName();

    /**
     * Only a Granted result starts the copy here; for any other result the copy is left to
     * onRequestPermissionsResult.
     */
    protected void restoreAppData()
    {
        PermissionUtils.AcquirePermissionResult acquireResult = PermissionUtils.acquirePermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        if (acquireResult == PermissionUtils.AcquirePermissionResult.Granted)
        {
            startDataCopyTask();
        }
    }

    /**
     * If the other package's shared directory is missing or cannot be listed, the user is asked
     * instead: the positive button shows the copy fragment, the negative one marks the copy done
     * so it is not offered on later launches, and the neutral one skips it for this launch only.
     */
    private void startDataCopyTask()
    {
        String appPackageName = getRestoreAppPackageName();
        FileManager fileManager = FileManager.getInstance();
        File sharedDir = fileManager.getSharedFile(appPackageName);
        if (!sharedDir.exists() || sharedDir.listFiles() == null)
        {
            RequestDialog appDataRequestDialog = new RequestDialog(R.layout.dialog_copy_app_data)
            {
                @Override
                public void onClickPositiveButton()
                {
                    showFragment(CopyAppDataFragment.getInstance());
                }

                @Override
                public void onClickNegativeButton()
                {
                    getLibrarySettingsManager().set("app_data_copied", true);
                    performNextStep();

                }

                @Override
                public void onClickNeutralButton()
                {
                    performNextStep();
                }
            };
            appDataRequestDialog.show(this, false);
        }
        else
        {
            LibraryApplication libraryApplication = LibraryApplication.getInstance();
            libraryApplication.getDbHelper().close();
            AppDataCopyTask appDataCopyTask = new AppDataCopyTask(appPackageName, false, this);
            appDataCopyTask.execute();
        }
    }

    /**
     * The dialog counts files: its maximum is filesCount and onAppDataCopied moves it to each file
     * number.
     */
    @Override
    public void onAppDataCopyBegin(int filesCount)
    {
        m_loadingDialog = createProgress(getString(R.string.dialog_app_data_load_title), true, false);
        m_loadingDialog.setMax(filesCount);
        m_loadingDialog.setProgress(0);
        m_loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_loadingDialog.show();
    }

    @Override
    public void onAppDataCopied(int fileNumber)
    {
        progress(fileNumber);
    }

    /**
     * A null or empty error counts as success and sets app_data_copied; on an error the flag stays
     * unset, so the restore is tried again on the next launch, while either way of leaving the
     * dialog continues the sequence.
     */
    @Override
    public void onAppDataCopyEnd(String error)
    {
        m_loadingDialog.dismiss();
        m_loadingDialog = null;
        if (error == null || error.isEmpty())
        {
            getLibrarySettingsManager().set("app_data_copied", true);
            performNextStep();
        }
        else
        {
            ErrorDialog errorDialog = new ErrorDialog(error)
            {
                @Override
                protected void onOk()
                {
                    performNextStep();
                }

                @Override
                public void cancel()
                {
                    super.cancel();
                    performNextStep();
                }
            };
            errorDialog.show(this);
        }
    }

    /**
     * The dialog is created in the begin callback, so the end callback checks it for null; the
     * sequence continues however the update ended.
     */
    protected void updateDb()
    {
        DbUpdateTask dbUpdateTask = new DbUpdateTask(new DbUpdateTask.IDbUpdateListener()
        {
            @Override
            public void onDbUpdateBegin()
            {
                m_loadingDialog = createProgress(getString(R.string.dialog_db_update_title), false, true);
            }

            @Override
            public void onDbUpdateEnd()
            {
                if (m_loadingDialog != null)
                {
                    m_loadingDialog.dismiss();
                    m_loadingDialog = null;
                }
                performNextStep();
            }
        });
        dbUpdateTask.execute();
    }

    /**
     * Online, completion arrives later as an Event in onEvent. Offline, ads are set up here and
     * the sequence jumps to its final state, after a warning dialog unless the user is promoted.
     */
    protected void downloadAppInfo()
    {
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager.isNetworkConnected(this))
        {
            DataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadAppInfo));
        }
        else
        {
            initAd();
            boolean promoted = getLibrarySettingsManager().get("promoted", false);
            if (!promoted)
            {
                String warningMessage = getString(R.string.warning_internet_connection);
                ErrorDialog errorDialog = new ErrorDialog(warningMessage)
                {
                    @Override
                    public void onOk()
                    {
                        performLastStep();
                    }

                    @Override
                    public void cancel()
                    {
                        super.cancel();
                        performLastStep();
                    }
                };
                errorDialog.show(this);
            }
            else
            {
                performLastStep();
            }
        }
    }

    /**
     * Only the DownloadAppInfo event continues the sequence, and only while still in that step, so
     * a late or repeated event cannot skip a step.
     */
    @Override
    protected void onEvent(Event event)
    {
        super.onEvent(event);
        switch (event.getTaskType())
        {
            case DownloadAppInfo:
                initAd();
                if (m_step == Step.DownloadAppInfo)
                {
                    performNextStep();
                }
                break;
        }
    }

    /**
     * The splash ad group is pushed on every call, whether or not the SDK was initialised.
     */
    private void initAd()
    {
        AppInfo appInfo = getAppInfo();
        // The ad SDK is initialised unless the app info exists, its ad version matches this build,
        // and ads are not "on".
        if (appInfo == null || SoftUtils.compareAppVersion(LibraryApplication.getInstance().getAppVersionName(), appInfo.appAdDBSetting.version) != 0 || appInfo.appAdDBSetting.ad.equals("on"))
        {
            LibraryApplication.getInstance().initAd();
        }
        LibraryApplication.getChannelAdManager().pushActiveGroup(LibraryChannelAdManager.GROUP_SPLASH);
    }

    /**
     * Called only when app info is missing; m_step is already Check, so the call lands in the
     * Check case and then in performLastStep.
     */
    protected void check()
    {
        performNextStep();
    }

    /**
     * The image cache is emptied when either kind of book info needs a fresh download.
     */
    protected void checkCacheReset()
    {
        if (DataEngine.isBookInfosDownloadNecessary(false) || DataEngine.isBookInfosDownloadNecessary(true))
        {
            GraphicsManager.getInstance().cleanCache();
        }
    }

    /**
     * Runs only for registered devices whose stored devices version is older than the app info's.
     * The whole devices node is read once; if no key equals this device's id, promoted and
     * registered are cleared. The version is stored either way, so the read happens once per new
     * version, while a cancelled read stores nothing.
     */
    protected void checkRegistration()
    {
        final LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        final AppInfo appInfo = getAppInfo();

        boolean registered = settingsManager.get("registered", false);
        // The stored value is cast to Integer and unboxed, so db_version_devices must already be
        // set.
        int dbDevicesVersion = (Integer) settingsManager.get("db_version_devices");
        if (!registered || dbDevicesVersion >= appInfo.dbVersion.devices)
        {
            performNextStep();
        }
        else
        {
            FirebaseDatabase.getInstance().getReference("devices").addListenerForSingleValueEvent(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    String deviceId = DeviceUtils.getDeviceId(AdminActivity.this);
                    boolean deviceFound = false;
                    for (DataSnapshot data : dataSnapshot.getChildren())
                    {
                        if (data.getKey().equals(deviceId))
                        {
                            deviceFound = true;
                            break;
                        }
                    }
                    if (!deviceFound)
                    {
                        settingsManager.set("promoted", false);
                        settingsManager.set("registered", false);
                    }
                    settingsManager.set("db_version_devices", appInfo.dbVersion.devices);
                    performNextStep();
                }

                @Override
                public void onCancelled(DatabaseError databaseError)
                {
                    performNextStep();
                }
            });
        }
    }

    /**
     * When the app info names this package or none, an update is offered once per newer version,
     * with notified_ver_app_update holding the last one offered: running 1.2 with 1.3 available
     * and 1.3 already offered continues without a fragment. When it names another package, a move
     * is offered.
     */
    protected void checkMoveUpdate()
    {
        AppInfo appInfo = getAppInfo();
        LibraryApplication libraryApplication = LibraryApplication.getInstance();
        String appPackageName = libraryApplication.getAppPackageName();
        if (appInfo.packageName.isEmpty() || appPackageName.equals(appInfo.packageName))
        {
            String libraryVersionName = libraryApplication.getAppVersionName();
            if (SoftUtils.compareAppVersion(libraryVersionName, appInfo.appUpdate.version) < 0)
            {
                LibrarySettingsManager settingsManager = getLibrarySettingsManager();
                String notifiedVersionName = (String) settingsManager.get("notified_ver_app_update");
                if (notifiedVersionName == null ||
                    SoftUtils.compareAppVersion(notifiedVersionName, appInfo.appUpdate.version) < 0)
                {
                    settingsManager.set("notified_ver_app_update", appInfo.appUpdate.version);
                    showFragment(UpdateAppFragment.getInstance());
                }
                else
                {
                    performNextStep();
                }
            }
            else
            {
                performNextStep();
            }
        }
        else
        {
            // With no block package the move fragment needs a block URL; with one, it is shown
            // only if checkPlayMarket reports it found.
            if (TextUtils.isEmpty(appInfo.blockSetting.packageName))
            {
                if (!TextUtils.isEmpty(appInfo.blockSetting.url))
                {
                    showFragment(MoveAppFragment.getInstance());
                }
                else
                {
                    performNextStep();
                }
            }
            else
            {
                PlayMarketUtils.checkPlayMarket(this,
                                                appInfo.blockSetting.packageName,
                                                new PlayMarketUtils.ICheckPlayMarketListener()
                                                {
                                                    @Override
                                                    public void onPlayMarketChecked(boolean playMarketFound)
                                                    {
                                                        if (playMarketFound)
                                                        {
                                                            showFragment(MoveAppFragment.getInstance());
                                                        }
                                                        else
                                                        {
                                                            performNextStep();
                                                        }
                                                    }
                                                });
            }
        }
    }

    /**
     * replace keeps at most one fragment in fl_fragment, and a commit the fragment manager rejects
     * is dropped, leaving the sequence paused.
     */
    private void showFragment(Fragment fragment)
    {
        System.out.println("SHOW");
        // A step can end while the splash is in the background, after its state was saved: the
        // fragment is shown all the same, to be seen on return.
        if(!isFinishing())
        {
            m_action = true;
            FragmentManager fragmentManager = getSupportFragmentManager();
            try
            {
                System.out.println("TRY");
                fragmentManager.beginTransaction()
                        .replace(R.id.fl_fragment, fragment)
                        .commitAllowingStateLoss();
            }
            catch(IllegalStateException e)
            {
                System.out.println("ILLEGAL");
            }
        }
        else System.out.println("FINISHED");
    }

    /**
     * Removes whatever fragment occupies fl_fragment, allowing state loss as showFragment does; a
     * rejected commit is ignored.
     */
    private void hideFragment()
    {
        if(!isFinishing())
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.fl_fragment);
            if (fragment != null)
            {
                try
                {
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
                catch(IllegalStateException e)
                {

                }
            }
        }
    }

    /**
     * The download is skipped when the stored wallpaper_url equals the app info's; otherwise
     * onWallpaperReady continues once the task reports.
     */
    protected void downloadWallpaper()
    {
        AppInfo appInfo = getAppInfo();
        String currentWallpaperUrl = (String) getLibrarySettingsManager().get("wallpaper_url");
        if (currentWallpaperUrl != null && currentWallpaperUrl.equals(appInfo.wallpaperUrl))
        {
            performNextStep();
        }
        else
        {
            WallpaperDownloadTask wallpaperDownloadTask = new WallpaperDownloadTask(this);
            wallpaperDownloadTask.execute(appInfo.wallpaperUrl);
        }
    }

    @Override
    public void onWallpaperReady(String wallpaperUrl)
    {
        performNextStep();
    }

    /**
     * Reads app_info from the settings on each call, so callers see null after clear until it is
     * stored again.
     */
    public AppInfo getAppInfo()
    {
        return getLibrarySettingsManager().getObject("app_info", AppInfo.class);
    }

    /**
     * The custom creative has been shown, so the splash hands over.
     */
    @Override
    public void advShowed()
    {
        close();
    }

    /**
     * Logs the open to Firebase Analytics with the package name as app_label.
     */
    @Override
    public void advOpened()
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        System.out.println(getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("app_label",getPackageName());
        firebaseAnalytics.logEvent("custom_adv_open",bundle);
    }

    /**
     * Logs the click and sets closeAfterResume, so the next resume closes the splash.
     */
    @Override
    public void advClicked()
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("app_label",getPackageName());
        firebaseAnalytics.logEvent("custom_adv_clicked",bundle);
        closeAfterResume = true;
    }

    private void close()
    {
        // The splash hands over once: the ticks stop, and a later close (a tick, an ad callback, a
        // resume) finds it finishing. The casted Boolean is unboxed below, so the stored setting
        // must not be null. finish only schedules the teardown, so the next activity still starts
        // from this context.
        m_durationTimer.cancel();
        if(isFinishing()) return;
        finish();
        Boolean startBookshelf = (Boolean) getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF);
        LibraryApplication libraryApplication = LibraryApplication.getInstance();
        libraryApplication.startCommandActivity(this, startBookshelf ? 4 : 2);
    }
}
