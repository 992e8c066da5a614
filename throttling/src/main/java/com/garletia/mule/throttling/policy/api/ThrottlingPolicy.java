package com.garletia.mule.throttling.policy.api;

import org.mule.api.MuleEvent;

/**
 * Decides, per request, whether it is within the limit, and tells of requests that are not.
 */
public interface ThrottlingPolicy
{
    /**
     * Counts the request when it is within the limit; called again for each attempt of a delayed
     * request.
     */
    ThrottlingResult throttle(MuleEvent event);

    /**
     * Called once for a request that exceeded: sends a notification when the result is notifiable.
     */
    void notifyExceeded(MuleEvent event, ThrottlingResult result);
}
