package com.garletia.mule.throttling.policy.api;

import org.mule.api.MuleEvent;
import org.mule.api.context.notification.ServerNotification;
import org.mule.context.notification.ServerNotificationManager;

/**
 * Sent for a request over the limit; its source is the event, and it names the policy when the
 * policy has an id and a name.
 */
public class ThrottlingNotification extends ServerNotification
{
    private static final long serialVersionUID = 1L;
    public static final int THROTTLING_LIMIT_EXCEEDED = 1801;

    static
    {
        registerAction("throttling limit exceeded", THROTTLING_LIMIT_EXCEEDED);
    }

    private final Integer policyId;
    private final String policyName;

    public ThrottlingNotification(MuleEvent event, Integer policyId, String policyName)
    {
        super(event, THROTTLING_LIMIT_EXCEEDED);
        this.policyId = policyId;
        this.policyName = policyName;
    }

    public Integer getPolicyId()
    {
        return policyId;
    }

    public String getPolicyName()
    {
        return policyName;
    }

    /**
     * Sends the notification when the result is notifiable and there is a manager to send it.
     */
    public static void fire(ServerNotificationManager manager, MuleEvent event, ThrottlingResult result, Integer policyId, String policyName)
    {
        if (manager != null && result.isNotifiable())
        {
            manager.fireNotification(new ThrottlingNotification(event, policyId, policyName));
        }
    }
}
