package com.torbetia.alexandrov.ad;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds channels ordered by their priority for this group; while periodical, a channel may show
 * only after its own countdown for this group reaches zero.
 */
public class AdGroup {
    private final int m_id;
    private final ArrayList<AdChannel> m_channels = new ArrayList<>();
    private final ChannelAdManager m_manager;

    private Timer m_timer = null;
    private boolean m_periodElapsed = false;
    private boolean m_auto = false;

    AdGroup(int id, ChannelAdManager manager) {
        m_id = id;
        m_manager = manager;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdGroup)) return false;
        AdGroup adGroup = (AdGroup) o;
        return m_id == adGroup.m_id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_id);
    }

    boolean isEmpty() {
        return m_channels.size() == 0;
    }

    public int getId() {
        return m_id;
    }

    /**
     * The channel must have a param for this group, or param.priority throws. Insertion goes after
     * every channel of equal priority, so ties keep the order in which they were added.
     */
    void addChannel(AdChannel channel) {
        int index;
        AdChannelGroupParam param = channel.getGroupParam(m_id);
        for (index = 0; index < m_channels.size(); index++) {
            AdChannel testChannel = m_channels.get(index);
            AdChannelGroupParam testParam = testChannel.getGroupParam(m_id);
            if (param.priority < testParam.priority) break;
        }
        m_channels.add(index, channel);
    }

    void removeChannel(AdChannel channel) {
        m_channels.remove(channel);
        if (isEmpty() && isPeriodical()) stopPeriodical();
    }

    //  Returns true, if there is available ad
    boolean scanChannels(int adChannelId) {
        if (adChannelId != 0) {     //  Scan specific
            for (AdChannel channel : m_channels) {
                if (channel.m_id == adChannelId)
                    return (!isPeriodical() || channel.isPeriodElapsed(m_id)) && channel.isAdReady();
            }
        } else {    //  Scan all for availability
            for (AdChannel channel : m_channels) {
                if ((!isPeriodical() || channel.isPeriodElapsed(m_id)) && channel.isAdReady())
                    return true;
            }
        }

        return false;
    }

    //  Returns true, if an ad was shown
    boolean pollChannels(int adChannelId) {
        if (adChannelId != 0) {     //  Show specific
            for (AdChannel channel : m_channels) {
                if (channel.m_id == adChannelId && (!isPeriodical() || channel.isPeriodElapsed(m_id)) && channel.showAd()) {
                    // Any successful show restarts every channel's countdown in this group, not
                    // just the one that showed.
                    if (isPeriodical()) {//  Restart period timer
                        resetChannelPeriodCounters(false);
                        m_periodElapsed = false;
                    }
                    return true;
                }
            }
        } else {    //  Show first available
            for (AdChannel channel : m_channels) {
                if ((!isPeriodical() || channel.isPeriodElapsed(m_id)) && channel.showAd()) {
                    if (isPeriodical()) {//  Restart period timer
                        resetChannelPeriodCounters(false);
                        m_periodElapsed = false;
                    }
                    return true;
                }
            }
        }

        return false;
    }

    void onGroupActivated(AdGroup prevGroup) {
        for (AdChannel channel : m_channels) {
            // newly is true only for channels that were not already in the previous active group.
            channel.onGroupActivate(prevGroup == null || !prevGroup.m_channels.contains(channel));
        }
    }

    void onGroupDeactivated(AdGroup nextGroup) {
        for (AdChannel channel : m_channels) {
            channel.onGroupDeactivate(nextGroup == null || !nextGroup.m_channels.contains(channel));
        }
    }

    protected boolean isPeriodical() {
        return m_timer != null;
    }

    public boolean showPeriodical() {
        if (m_periodElapsed)
            return pollChannels(0);
        else
            return false;
    }

    public void startPeriodical(boolean auto) {
        m_auto = auto;
        // Counters are reset before the elapsed check, so a startPeriodTick of 0 makes the group
        // ready at once and can trigger an immediate auto show.
        resetChannelPeriodCounters(true);
        m_periodElapsed = false;
        for (AdChannel channel : m_channels) {
            if (channel.isPeriodElapsed(m_id))
                m_periodElapsed = true;
        }
        if (m_periodElapsed && m_auto)
            m_manager.launchShowAd();
        // If called twice without stopPeriodical, the older Timer is not cancelled and keeps
        // ticking.
        m_timer = new Timer();
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The tick runs on the Timer thread, so it locks on the same class monitor used by
                // resetChannelPeriodCounters.
                synchronized (ChannelAdManager.class) {
                    for (AdChannel channel : m_channels)
                        if (channel.tickPeriodCounter(m_id))
                            m_periodElapsed = true;
                    if (m_periodElapsed && m_auto)
                        m_manager.launchShowAd();
                }
            }
        }, ChannelAdManager.AD_PERIOD_TICK, ChannelAdManager.AD_PERIOD_TICK);
    }

    public void stopPeriodical() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        m_periodElapsed = false;
        // Counters are reset to periodTick rather than removed, so isPeriodElapsed stays false
        // until the counters tick down again.
        resetChannelPeriodCounters(false);
    }

    private void resetChannelPeriodCounters(boolean fromStart) {
        synchronized (ChannelAdManager.class) {
            for (AdChannel channel : m_channels)
                channel.resetPeriodCounter(m_id, fromStart);
        }
    }
}
