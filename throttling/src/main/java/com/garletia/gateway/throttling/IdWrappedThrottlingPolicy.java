/*
 * Wraps another throttling policy: counting goes to it unchanged, while exceeded-request
 * notifications are fired through the given notification manager tagged with the applied policy's
 * id and name.
 */
package com.garletia.gateway.throttling;

import com.garletia.mule.throttling.policy.api.ThrottlingNotification;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingResult;

import org.mule.api.MuleEvent;
import org.mule.context.notification.ServerNotificationManager;

/**
 * A policy whose notifications of exceeded requests name the applied policy by id and name.
 */
public class IdWrappedThrottlingPolicy implements ThrottlingPolicy
{
    /**
     * Decides every request; this class only changes how an exceeded request is reported.
     */
    private final ThrottlingPolicy throttlingPolicy;
    private final ServerNotificationManager serverNotificationManager;
    private final Integer policyId;
    private final String policyName;

    public IdWrappedThrottlingPolicy(ThrottlingPolicy throttlingPolicy, ServerNotificationManager serverNotificationManager, Integer policyId, String policyName)
    {
        this.throttlingPolicy = throttlingPolicy;
        this.serverNotificationManager = serverNotificationManager;
        this.policyId = policyId;
        this.policyName = policyName;
    }

    @Override
    public ThrottlingResult throttle(MuleEvent event)
    {
        return throttlingPolicy.throttle(event);
    }

    @Override
    public void notifyExceeded(MuleEvent event, ThrottlingResult result)
    {
        // The wrapped policy's own notifyExceeded is not called; this notification replaces it.
        ThrottlingNotification.fire(serverNotificationManager, event, result, policyId, policyName);
    }
}
