package com.torbetia.alexandrov.ad;

/**
 * How one channel takes part in one group: its place in the group's order (lower shows first)
 * and its period countdowns in ticks of ChannelAdManager.AD_PERIOD_TICK.
 */
public class AdChannelGroupParam {
    /**
     * Values are stored as given, with no range check on priority or on either countdown.
     */
    public final int groupId;
    public final int priority;
    public final int startPeriodTick;
    public final int periodTick;

    public AdChannelGroupParam(int groupId, int priority, int startPeriodTick, int periodTick) {
        this.groupId = groupId;
        this.priority = priority;
        this.startPeriodTick = startPeriodTick;
        this.periodTick = periodTick;
    }
}
