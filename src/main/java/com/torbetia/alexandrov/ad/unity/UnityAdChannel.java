/*
 * Connects the Unity Ads SDK to the AdChannel contract for the single placement m_placementId.
 * requestAd starts SDK initialization if it has not run yet, and successful initialization leads
 * straight into load. Each SDK callback is translated into the matching base-class notification.
 * The m_loaded flag is the state shared between the load listener, isAdReady and showAd.
 */
package com.torbetia.alexandrov.ad.unity;

import android.app.Activity;

import com.torbetia.alexandrov.ad.AdChannel;
import com.torbetia.alexandrov.ad.AdChannelGroupParam;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.List;

public class UnityAdChannel extends AdChannel
{
    private final String                        m_placementId;
    private final IUnityAdsInitializationListener   m_initListener;
    private final IUnityAdsLoadListener         m_loadListener;
    private final IUnityAdsShowListener         m_showListener;
    /**
     * Set true only by the load callback. It is cleared at the start of every load and when a show
     * starts, so one loaded ad backs at most one successful showAd.
     */
    private       boolean                       m_loaded = false;

    public UnityAdChannel(int id, String adId, List<AdChannelGroupParam> parameters, String placementId)
    {
        super(id, adId, parameters);
        m_placementId = placementId;

        // Initialization failure is reported as a load failure, so the base class handles it the
        // same way as a failed load.
        m_initListener = new IUnityAdsInitializationListener()
        {
            @Override
            public void onInitializationComplete()
            {
                load();
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message)
            {
                onAdFailedToLoad();
            }
        };

        m_loadListener = new IUnityAdsLoadListener()
        {
            @Override
            public void onUnityAdsAdLoaded(String s)
            {
                m_loaded = true;
                onAdLoaded();
            }

            @Override
            public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String message)
            {
                onAdFailedToLoad();
            }
        };

        m_showListener = new IUnityAdsShowListener()
        {
            @Override
            public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String message)
            {
                onAdClosed(false);
            }

            @Override
            public void onUnityAdsShowStart(String s)
            {
                onAdOpened();
            }

            @Override
            public void onUnityAdsShowClick(String s)
            {

            }

            @Override
            public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState)
            {
                // Only COMPLETED counts as a finished view; skipped or other states fall through.
                // onAdClosed(true) is still reported after any completion state.
                switch (unityAdsShowCompletionState)
                {
                    case COMPLETED:
                        onAdFinished();
                        break;
                    default:
                        break;
                }
                onAdClosed(true);
            }
        };

    }

    @Override
    protected void onActivityChanged(Activity activity)
    {
        // Each activity change runs initialization again with the new activity. This also resumes
        // a request that found no activity earlier.
        initialize();
    }

    @Override
    protected void requestAd()
    {
        // An SDK that is already initialized goes straight to load. Otherwise initialization runs
        // first, and its completion callback calls load.
        if (UnityAds.isInitialized())
            load();
        else
            initialize();
    }

    @Override
    protected boolean isAdReady()
    {
        return (getActivity() != null) && m_loaded;
    }

    @Override
    protected synchronized boolean showAd()
    {
        Activity activity = m_manager.getActivity();
        if (activity == null || !m_loaded)
            return false;

        // Cleared before the SDK call, so a second showAd returns false until another load
        // completes.
        m_loaded = false;
        UnityAds.show(activity, m_placementId, m_showListener);

        return true;
    }

    private void    initialize()
    {
        Activity activity = getActivity();
        // With no activity nothing is started, and the request waits for the next
        // onActivityChanged.
        if(activity != null)
            UnityAds.initialize(activity, m_adId, isDebug(), m_initListener);
    }

    private void    load()
    {
        // Clearing first makes isAdReady report false while the new load is in flight.
        m_loaded = false;
        UnityAds.load(m_placementId, m_loadListener);
    }
}
