package com.garletia.mule.throttling.policy.api;

import org.mule.api.MuleEvent;

/**
 * Refuses every request with its response (the instance: as over the limit, for when no policy
 * could be built); each refusal is notifiable.
 */
public class AlwaysDiscardThrottlingPolicy implements ThrottlingPolicy
{
    private static final AlwaysDiscardThrottlingPolicy INSTANCE = new AlwaysDiscardThrottlingPolicy(ThrottlingResponse.discardResponse());

    private final ThrottlingResponse response;

    protected AlwaysDiscardThrottlingPolicy(ThrottlingResponse response)
    {
        this.response = response;
    }

    public static AlwaysDiscardThrottlingPolicy getInstance()
    {
        return INSTANCE;
    }

    @Override
    public ThrottlingResult throttle(MuleEvent event)
    {
        return new ThrottlingResult(true, response, true, null);
    }

    @Override
    public void notifyExceeded(MuleEvent event, ThrottlingResult result)
    {
    }
}
