package com.torbetia.alexandrov.library.ad;

import android.util.Log;

import com.torbetia.alexandrov.ad.AdChannel;
import com.torbetia.alexandrov.ad.AdChannelGroupParam;
import com.torbetia.alexandrov.ad.AppOpenAdManager;
import com.torbetia.alexandrov.ad.ChannelAdManager;
import com.torbetia.alexandrov.ad.unity.UnityAdChannel;
import com.torbetia.alexandrov.ad.yandex.YandexInterstitialAdChannel;
import com.torbetia.alexandrov.ad.yandex.YandexNativeAdChannel;
import com.torbetia.alexandrov.ad.yandex.YandexRewardedVideoAdChannel;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Builds the app's ad channels from the scenario of the app info.
 * Group ids (pushed by the screens): 1 splash, 2 library lists (under the main menu), 3 book info,
 * 4 reading. Channel ids are the ad types below, so showNow(4) asks the active group for a native ad.
 */
public class LibraryChannelAdManager extends ChannelAdManager {
    public static final int GROUP_SPLASH = 1;
    public static final int GROUP_MAIN = 2;
    public static final int GROUP_BOOK_INFO = 3;
    public static final int GROUP_READ = 4;

    public static final int CHANNEL_INTERSTITIAL = 1;
    public static final int CHANNEL_REWARDED = 2;
    public static final int CHANNEL_NATIVE = 4;

    private static final String TAG = "LibraryChannelAdManager";

    private AppOpenAdManager m_appOpenAdManager = null;

    public LibraryChannelAdManager() {
        super(LibraryApplication.getInstance());
    }

    /**
     * A module that appears in several lists becomes one channel with a param for each group; its
     * priority in a group is its place in the list. The reading group counts the in-read timer:
     * "read" modules may show at once, "inReadMode" modules only after the timer; a module in both
     * keeps its "read" param (at once, then after each period).
     */
    public void init(AppInfo.AdInfo adInfo) {
        // Old channels are removed first, so calling init again does not duplicate them.
        removeChannels();

        AppInfo.AdScenario scenario = adInfo.scenario;
        // The timer is in seconds and is converted to whole ticks. If AD_PERIOD_TICK were 1000 ms,
        // a 30 s timer gives 30 ticks; any remainder is dropped.
        int readTicks = (int) (TimeUnit.SECONDS.toMillis(adInfo.inReadModeTimer) / AD_PERIOD_TICK);
        // LinkedHashMap keeps first-seen order, so channels are added in scenario order: splash,
        // main, book info, read, in-read.
        Map<String, AppInfo.AdModule> modules = new LinkedHashMap<>();
        Map<String, List<AdChannelGroupParam>> params = new LinkedHashMap<>();
        addModules(modules, params, scenario.splash, GROUP_SPLASH, 0, 0);
        addModules(modules, params, scenario.main, GROUP_MAIN, 0, 0);
        addModules(modules, params, scenario.bookInfo, GROUP_BOOK_INFO, 0, 0);
        // read must be added before inReadMode. Only a module's first param per group is kept, so
        // one in both lists shows at once.
        addModules(modules, params, scenario.read, GROUP_READ, 0, readTicks);
        addModules(modules, params, scenario.inReadMode, GROUP_READ, readTicks, readTicks);

        for (Map.Entry<String, AppInfo.AdModule> entry : modules.entrySet()) {
            AdChannel channel = createChannel(entry.getValue(), params.get(entry.getKey()));
            if (channel != null)
                addChannel(channel);
            else
                Log.w(TAG, "No channel for " + entry.getValue());
        }

        // Built once, from the first openApp entry. Later init calls do not replace it, even with
        // a different id.
        if (m_appOpenAdManager == null && !scenario.openApp.isEmpty())
            m_appOpenAdManager = new AppOpenAdManager(getApplication(), scenario.openApp.get(0).id);
    }

    @Override
    public boolean isSourceAccessible() {
        // Ad sources count as reachable only while the network is connected.
        return NetworkManager.getInstance().isNetworkConnected(getApplication());
    }

    private void addModules(Map<String, AppInfo.AdModule> modules, Map<String, List<AdChannelGroupParam>> params,
                            List<AppInfo.AdModule> list, int groupId, int startPeriodTick, int periodTick) {
        for (int i = 0; i < list.size(); i++) {
            AppInfo.AdModule module = list.get(i);
            // All four fields form the key, so the same unit with another placement becomes a
            // separate channel.
            String key = module.provider + "|" + module.type + "|" + module.id + "|" + module.placement;
            if (!modules.containsKey(key)) {
                modules.put(key, module);
                params.put(key, new ArrayList<AdChannelGroupParam>());
            }
            boolean inGroup = false;
            // A module listed twice in one group keeps its first index as its priority.
            for (AdChannelGroupParam param : params.get(key))
                inGroup |= param.groupId == groupId;
            if (!inGroup)
                params.get(key).add(new AdChannelGroupParam(groupId, i, startPeriodTick, periodTick));
        }
    }

    private AdChannel createChannel(AppInfo.AdModule module, List<AdChannelGroupParam> params) {
        int channelId = getChannelId(module.type);
        // An unknown type gives no channel; init logs it and skips it.
        if (channelId == 0) return null;
        switch (module.provider) {
            case "yandex":
                if (channelId == CHANNEL_INTERSTITIAL)
                    return new YandexInterstitialAdChannel(channelId, module.id, params);
                if (channelId == CHANNEL_REWARDED)
                    return new YandexRewardedVideoAdChannel(channelId, module.id, params);
                // Only CHANNEL_NATIVE remains at this point.
                return new YandexNativeAdChannel(channelId, module.id, params);
            case "unity":
                // Unity and offline channels have no native ad; the module is logged and skipped.
                if (channelId == CHANNEL_NATIVE) return null;
                return new UnityAdChannel(channelId, module.id, params, module.placement);
            case "offline":
                if (channelId == CHANNEL_NATIVE) return null;
                return new OfflineAdChannel(channelId, params);
            default:
                return null;
        }
    }

    private static int getChannelId(String type) {
        switch (type) {
            case "interstitial":
                return CHANNEL_INTERSTITIAL;
            case "rewarded":
                return CHANNEL_REWARDED;
            case "native":
                return CHANNEL_NATIVE;
            default:
                return 0;
        }
    }
}
