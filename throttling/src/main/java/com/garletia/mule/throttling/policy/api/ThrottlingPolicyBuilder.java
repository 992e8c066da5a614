/*
 * Collects the settings of one policy through setters and freezes them into an anonymous
 * ThrottlingPolicy when build is called. Each throttle call asks the algorithm for a Quota and
 * wraps it in a ThrottlingResult that carries the configured response. notifyExceeded passes the
 * result on to ThrottlingNotification.fire without a policy id or name.
 */
package com.garletia.mule.throttling.policy.api;

import com.garletia.mule.throttling.algorithm.api.Quota;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;

import org.mule.api.MuleEvent;
import org.mule.context.notification.ServerNotificationManager;

/**
 * Assembles a policy over an algorithm. Without a response set, requests over the limit are
 * discarded; without notifyEveryExceededRequest, only the first request refused after one that
 * was counted is notified.
 */
public class ThrottlingPolicyBuilder
{
    private final ServerNotificationManager serverNotificationManager;
    /**
     * The default is the 429 plain-text discard response; passing null to the setter keeps the
     * current value.
     */
    private ThrottlingResponse onExceededThrottlingResponse = ThrottlingResponse.discardResponse();
    private boolean statisticsEnabled;
    private boolean notifyEveryExceededRequest;
    private ThrottlingAlgorithm throttlingAlgorithm;

    public ThrottlingPolicyBuilder(ServerNotificationManager serverNotificationManager)
    {
        this.serverNotificationManager = serverNotificationManager;
    }

    public void setOnExceededThrottlingResponse(ThrottlingResponse onExceededThrottlingResponse)
    {
        if (onExceededThrottlingResponse != null)
        {
            this.onExceededThrottlingResponse = onExceededThrottlingResponse;
        }
    }

    public void enableStatistics()
    {
        statisticsEnabled = true;
    }

    public void disableStatistics()
    {
        statisticsEnabled = false;
    }

    public void notifyEveryExceededRequest()
    {
        notifyEveryExceededRequest = true;
    }

    public void setThrottlingAlgorithm(ThrottlingAlgorithm throttlingAlgorithm)
    {
        this.throttlingAlgorithm = throttlingAlgorithm;
    }

    public ThrottlingPolicy build()
    {
        // The settings are copied into final locals, so the returned policy keeps them as they
        // were at this call, and later setter calls change only policies built afterwards.
        final ThrottlingAlgorithm algorithm = throttlingAlgorithm;
        final ThrottlingResponse response = onExceededThrottlingResponse;
        final boolean statistics = statisticsEnabled;
        final boolean notifyEvery = notifyEveryExceededRequest;
        final ServerNotificationManager manager = serverNotificationManager;
        return new ThrottlingPolicy()
        {
            @Override
            public ThrottlingResult throttle(MuleEvent event)
            {
                // acquire runs once per call, so each call, including each retry of a delayed
                // request, may count a request when there is room.
                final Quota quota = algorithm.acquire();
                // Exceeded is the negation of allowed. The result is notifiable when every
                // exceeded request is to be notified or when the quota marks the first refusal; in
                // the algorithm test, the first refusal in a window is marked and the next one is
                // not. Statistics are attached only when they are enabled, and are null otherwise.
                return new ThrottlingResult(!quota.isAllowed(), response, notifyEvery || quota.isFirstExceeded(), statistics ? quota : null);
            }

            @Override
            public void notifyExceeded(MuleEvent event, ThrottlingResult result)
            {
                // The id and name are null, so notifications from this policy carry neither; fire
                // does nothing for a result that is not notifiable or when there is no manager.
                ThrottlingNotification.fire(manager, event, result, null, null);
            }
        };
    }
}
