package com.garletia.mule.throttling.policy.api;

import com.garletia.mule.throttling.algorithm.api.Quota;

/**
 * A policy's answer for one request: whether it exceeded the limit and what then happens, whether
 * that is to be notified, and the statistics to show (null when they are not shown).
 */
public class ThrottlingResult
{
    private final boolean exceeded;
    private final ThrottlingResponse response;
    private final boolean notifiable;
    private final Quota statistics;

    public ThrottlingResult(boolean exceeded, ThrottlingResponse response, boolean notifiable, Quota statistics)
    {
        this.exceeded = exceeded;
        this.response = response;
        this.notifiable = notifiable;
        this.statistics = statistics;
    }

    public boolean isExceeded()
    {
        return exceeded;
    }

    public ThrottlingResponse getResponse()
    {
        return response;
    }

    public boolean isNotifiable()
    {
        return notifiable;
    }

    public Quota getStatistics()
    {
        return statistics;
    }
}
