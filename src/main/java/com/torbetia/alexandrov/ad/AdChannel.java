package com.torbetia.alexandrov.ad;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * One ad source that can belong to several groups; each group keeps its own priority and period
 * countdown here, keyed by group id.
 */
public abstract class AdChannel {
    protected ChannelAdManager m_manager = null;

    protected final int m_id;
    protected final String m_adId;
    private final SparseArray<AdChannelGroupParam> m_groupParams = new SparseArray<>();
    private final SparseIntArray m_periodCounters = new SparseIntArray();

    protected AdChannel(int id, String adId, List<AdChannelGroupParam> groupParams) {
        m_id = id;
        m_adId = adId;
        for (AdChannelGroupParam param : groupParams) {
            // A later param with the same groupId replaces an earlier one, so each group has at
            // most one param per channel.
            m_groupParams.put(param.groupId, param);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdChannel)) return false;
        AdChannel that = (AdChannel) o;
        // Equality uses both the channel id and the ad id, so two channels with the same id but
        // different ad ids count as distinct in group lists.
        return m_id == that.m_id && m_adId.equals(that.m_adId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_id, m_adId);
    }

    int[] getGroupIdList() {
        int[] groupIds = new int[m_groupParams.size()];
        for (int i = 0; i < m_groupParams.size(); i++)
            groupIds[i] = m_groupParams.valueAt(i).groupId;
        return groupIds;
    }

    AdChannelGroupParam getGroupParam(int groupId) {
        return m_groupParams.get(groupId);
    }

    void resetPeriodCounter(int groupId, boolean fromStart) {
        AdChannelGroupParam param = m_groupParams.get(groupId);
        if (param != null)
            m_periodCounters.put(groupId, fromStart ? param.startPeriodTick : param.periodTick);
    }

    /**
     * Counts down by one per tick and never goes below zero; a group with no counter is never
     * reported elapsed.
     */
    boolean tickPeriodCounter(int groupId) {
        if (m_periodCounters.indexOfKey(groupId) >= 0) {
            int periodCounter = m_periodCounters.get(groupId);
            // Once the counter reaches 0 it stays there until reset, so every later tick keeps
            // reporting elapsed.
            if (--periodCounter >= 0) m_periodCounters.put(groupId, periodCounter);
        }
        return isPeriodElapsed(groupId);
    }

    boolean isPeriodElapsed(int groupId) {
        return m_periodCounters.indexOfKey(groupId) >= 0 &&
                m_periodCounters.get(groupId) == 0;
    }

    protected void setManager(ChannelAdManager manager) {
        m_manager = manager;
    }

    /**
     * Needs a manager; calling this before setManager throws a NullPointerException.
     */
    protected boolean isDebug() {
        return (m_manager.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    protected Activity getActivity() {
        return m_manager != null ? m_manager.m_activity : null;
    }

    protected void scheduleRequestAd(long delay) {
        m_manager.postDelayed(this::requestAd, delay);
    }

    protected void onActivityChanged(Activity activity) {
    }

    protected void onGroupActivate(boolean newly) {
    }

    protected void onGroupDeactivate(boolean leaving) {
    }

    protected abstract boolean isAdReady();

    protected abstract boolean showAd();

    protected abstract void requestAd();

    protected void onAdLoaded() {
        if (m_manager != null) {
            Log.i(m_adId, "AD loaded");
            m_manager.onAdLoaded(this);
        } else {
            Log.e(m_adId, "AD loaded before initialized");
        }
    }

    protected void onAdFailedToLoad() {
        if (m_manager != null) {
            Log.i(m_adId, "AD failed to load");
            // A failed load retries after a fixed 5 minutes with no backoff.
            scheduleRequestAd(TimeUnit.MINUTES.toMillis(5));
        } else {
            Log.e(m_adId, "AD failed to load before initialized");
        }
    }

    protected void onAdOpened() {
        if (m_manager != null) {
            Log.i(m_adId, "AD opened");
            m_manager.onAdOpened(m_adId);
        } else {
            Log.e(m_adId, "AD opened before initialized");
        }
    }

    protected void onAdClosed(boolean finished) {
        if (m_manager != null) {
            Log.i(m_adId, "AD closed");
            m_manager.onAdClosed(m_adId, finished);
        } else {
            Log.e(m_adId, "AD closed before initialized");
        }
    }

    protected void onAdFinished() {
        if (m_manager != null) {
            Log.i(m_adId, "AD finished");
            m_manager.onAdFinished(m_adId);
        } else {
            Log.e(m_adId, "AD finished before initialized");
        }
    }

    protected void onAdExpired() {
        if (m_manager != null) {
            Log.i(m_adId, "AD expired");
            // An expired ad is re-requested quickly, after 5 seconds.
            scheduleRequestAd(TimeUnit.SECONDS.toMillis(5));
        } else {
            Log.e(m_adId, "AD expired before initialized");
        }
    }

    public ChannelAdManager getManager() {
        return m_manager;
    }
}
