/*
 * Ad channel that shows locally stored ads in turn. The constructor stores itself as the static
 * instance, subscribes to the event bus and starts a DownloadAds data task. A DownloadAds event
 * starts an AdArrayReadTask, whose callback stores the list and requests an ad. requestAd picks
 * the next index round-robin, and showAd opens OfflineAdActivity for that ad, then schedules the
 * next request one second later. That activity's create and destroy hooks report opened and closed
 * through the static instance.
 */
package com.torbetia.alexandrov.library.ad;

import android.app.Activity;
import android.util.Log;

import com.torbetia.alexandrov.ad.AdChannel;
import com.torbetia.alexandrov.ad.AdChannelGroupParam;
import com.torbetia.alexandrov.library.activities.OfflineAdActivity;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.tasks.read.AdArrayReadTask;

import io.reactivex.rxjava3.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;

public class OfflineAdChannel extends AdChannel implements AdArrayReadTask.IAdArrayReadListener {

    /**
     * Holds the most recently constructed channel; the static activity hooks reach the channel
     * through it and do nothing while it is null.
     */
    private static OfflineAdChannel m_instance;
    private ArrayList<Ad> m_ads = null;
    /**
     * Index of the next ad to pick; it wraps modulo the list size.
     */
    private int m_index = 0;
    /**
     * Index of the ad prepared for showing, or -1 when none is ready; isAdReady and showAd both
     * check it.
     */
    private int m_indexShow = -1;
    private AdArrayReadTask m_adArrayReadTask = null;

    protected Subscriber<Event> subscriber = new Subscriber<Event>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(Event event) {
            switch (event.getTaskType()) {
                case DownloadAds:
                    m_adArrayReadTask = new AdArrayReadTask(OfflineAdChannel.this);
                    m_adArrayReadTask.execute();
                    break;
            }
        }
    };

    protected DisposableObserver<Event> observer = new DisposableObserver<Event>() {
        @Override
        public void onNext(Event event) {
            switch (event.getTaskType()) {
                case DownloadAds:
                    // Each DownloadAds event starts a new read task; onAdArrayRead drops the
                    // reference when it finishes.
                    m_adArrayReadTask = new AdArrayReadTask(OfflineAdChannel.this);
                    m_adArrayReadTask.execute();
                    break;
            }
        }

        @Override
        public void onError(Throwable e) {
            System.out.println("GET ERROR IN OFFLINE AD CHANNEL " + e);
        }

        @Override
        public void onComplete() {

        }
    };

    public OfflineAdChannel(int id, List<AdChannelGroupParam> groupParams) {
        super(id, "offline", groupParams);
        m_instance = this;
        EventBus.subscribe(observer);
        DataTaskData taskData = new DataTaskData(DataTaskData.TaskType.DownloadAds);
        DataEngine.startDataTask(taskData);
    }

    @Override
    protected void requestAd() {
        if (m_ads != null && m_ads.size() > 0) {
            // With 3 ads, successive calls give m_indexShow 0, 1, 2, 0 while m_index goes 1, 2, 0,
            // 1.
            m_indexShow = m_index++;
            m_index %= m_ads.size();
            onAdLoaded();
        } else {
            // No ads: nothing is ready to show
            m_indexShow = -1;
            onAdFailedToLoad();
        }
    }

    @Override
    protected boolean isAdReady() {
        return m_indexShow >= 0;
    }

    @Override
    protected synchronized boolean showAd() {
        // m_indexShow is reset after a show, so each prepared ad is shown at most once until
        // requestAd runs again.
        if (m_indexShow >= 0) {
            Activity activity = m_manager.getActivity();
            // With no current activity the ad stays prepared and false is returned.
            if (activity != null) {
                Log.i(m_adId, "Show AD");
                activity.startActivity(OfflineAdActivity.getStartIntent(activity, m_ads.get(m_indexShow)));
                m_indexShow = -1;
                // The next ad is prepared one second after this one is shown.
                scheduleRequestAd(TimeUnit.SECONDS.toMillis(1));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAdArrayRead(ArrayList<Ad> adArray) {
        m_adArrayReadTask = null;
        m_ads = adArray;
        // Clamps the saved index into the new list; for example, index 4 with a new list of 3 ads
        // becomes 2.
        if (m_ads != null) {
            if (m_index < 0) {
                m_index = 0;
            }
            if (m_index >= m_ads.size()) {
                m_index = m_ads.size() - 1;
            }
            requestAd();
        }
    }

    /**
     * Reports the ad as opened to the channel base class.
     */
    public static void onAdActivityCreate(OfflineAdActivity offlineAdActivity) {
        if (m_instance != null) {
            m_instance.onAdOpened();
        }
    }

    /**
     * Reports the ad as closed, passing true to the base class.
     */
    public static void onAdActivityDestroy(OfflineAdActivity offlineAdActivity) {
        if (m_instance != null) {
            m_instance.onAdClosed(true);
        }
    }
}
