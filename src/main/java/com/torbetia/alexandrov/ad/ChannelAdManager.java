package com.torbetia.alexandrov.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Owns the ad channels and their groups. The groups pushed by the screens form a stack; the top
 * one is the active group that isReady, showNow and the periodical calls work on.
 */
public abstract class ChannelAdManager extends AdManager {
    /**
     * One tick of the groups' period countdowns.
     */
    protected static final long AD_PERIOD_TICK = TimeUnit.SECONDS.toMillis(1);

    /**
     * Bound to the main looper, so posted runnables run on the main thread whatever thread posts
     * them.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final ArrayList<AdChannel> m_channels = new ArrayList<>();
    private final SparseArray<AdGroup> m_groups = new SparseArray<>();
    /**
     * A stack whose last element is the active group. Push does not check for duplicates, so one
     * group may appear more than once.
     */
    private final ArrayList<AdGroup> m_activeGroups = new ArrayList<>();
    private final ArrayList<AdListener> m_listeners = new ArrayList<>();
    private boolean m_paused = false;

    protected ChannelAdManager(Application application) {
        super(application);
    }

    public Application getApplication() {
        return m_application;
    }

    public Activity getActivity() {
        return m_activity;
    }

    public abstract boolean isSourceAccessible();

    @Override
    protected void setActivity(Activity activity) {
        // Channels are told only on a real change, never twice about the same activity.
        if (activity != m_activity) {
            super.setActivity(activity);
            for (AdChannel channel : m_channels)
                channel.onActivityChanged(activity);
        }
    }

    /**
     * Puts the channel into every group it has a param for and starts its first load.
     */
    protected void addChannel(AdChannel channel) {
        // The channel gets its manager and joins its groups before its first load is requested.
        channel.setManager(this);
        m_channels.add(channel);
        // getGroup creates a group on first mention, so groups named only by channels exist too.
        for (int groupId : channel.getGroupIdList())
            getGroup(groupId).addChannel(channel);
        channel.requestAd();
    }

    protected void removeChannels() {
        for (AdChannel channel : m_channels) {
            for (int groupId : channel.getGroupIdList())
                m_groups.get(groupId).removeChannel(channel);
        }
        // Groups stay in m_groups and on the active stack after their channels are gone.
        m_channels.clear();
    }

    public boolean isActive() {
        return !m_channels.isEmpty();
    }

    public void pushActiveGroup(int groupId) {
        AdGroup prevGroup = getActiveGroup();
        AdGroup group = getGroup(groupId);
        // The new group is pushed before the callbacks, so getActiveGroup inside them already
        // gives it.
        m_activeGroups.add(group);
        if (prevGroup != null) prevGroup.onGroupDeactivated(group);
        group.onGroupActivated(prevGroup);
    }

    /**
     * Removes the topmost entry of the group; the group below becomes active when it was the top.
     */
    public void popActiveGroup(int groupId) {
        for (int i = m_activeGroups.size() - 1; i >= 0; i--) {
            if (m_activeGroups.get(i).getId() == groupId) {
                AdGroup group = m_activeGroups.remove(i);
                // After removal, i equals size only when the removed entry was the top. Removing a
                // lower entry changes no active group and fires no callback. With stack [1, 2, 1],
                // popping 1 removes the last entry and 2 becomes active.
                if (i == m_activeGroups.size()) {
                    AdGroup nextGroup = getActiveGroup();
                    group.onGroupDeactivated(nextGroup);
                    if (nextGroup != null) nextGroup.onGroupActivated(group);
                }
                // Only the topmost match goes. An id not on the stack is ignored.
                return;
            }
        }
    }

    /**
     * True when the active group has a ready ad of the channel with this id (0 = any channel).
     */
    public boolean isReady(int adChannelId) {
        AdGroup group = getActiveGroup();
        return group != null && group.scanChannels(adChannelId);
    }

    /**
     * Shows an ad of the channel with this id (0 = any channel) from the active group.
     */
    public boolean showNow(int adChannelId) {
        AdGroup group = getActiveGroup();
        return group != null && group.pollChannels(adChannelId);
    }

    public void startPeriodical(boolean auto) {
        AdGroup group = getActiveGroup();
        if (group != null) group.startPeriodical(auto);
    }

    public void stopPeriodical() {
        AdGroup group = getActiveGroup();
        if (group != null) group.stopPeriodical();
    }

    public boolean showPeriodical() {
        AdGroup group = getActiveGroup();
        return group != null && group.showPeriodical();
    }

    /**
     * While paused, the group timer's automatic shows are skipped.
     */
    public void pause() {
        m_paused = true;
    }

    public void resume() {
        m_paused = false;
    }

    public void registerAdListener(AdListener listener) {
        m_listeners.add(listener);
    }

    public void unregisterAdListener(AdListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * For the groups' use. The runnable runs on the main thread.
     */
    void postDelayed(Runnable runnable, long delayMs) {
        m_handler.postDelayed(runnable, delayMs);
    }

    /**
     * Called from the group timer thread; the show runs on the main thread.
     */
    void launchShowAd() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // m_paused is read when the runnable runs, so a pause made after the post still
                // stops the show.
                if (!m_paused) showPeriodical();
            }
        });
    }

    /**
     * Nothing to do here: readiness is asked for by the screens and by the group timer.
     */
    void onAdLoaded(AdChannel channel) {
    }

    void onAdOpened(String adId) {
        // Set before listeners are told, so isAdOpened already holds inside their callbacks.
        m_adOpened = true;
        // The copy lets a listener unregister itself during the callback without breaking the
        // iteration.
        for (AdListener listener : new ArrayList<>(m_listeners))
            listener.onAdOpened(adId);
    }

    void onAdClosed(String adId, boolean finished) {
        m_adOpened = false;
        for (AdListener listener : new ArrayList<>(m_listeners))
            listener.onAdClosed(adId, finished);
    }

    void onAdFinished(String adId) {
        for (AdListener listener : new ArrayList<>(m_listeners))
            listener.onAdFinished(adId);
    }

    private AdGroup getActiveGroup() {
        // Null when no group was pushed; every public call then does nothing or returns false.
        return m_activeGroups.isEmpty() ? null : m_activeGroups.get(m_activeGroups.size() - 1);
    }

    private AdGroup getGroup(int groupId) {
        AdGroup group = m_groups.get(groupId);
        if (group == null) {
            group = new AdGroup(groupId, this);
            m_groups.put(groupId, group);
        }
        return group;
    }
}
