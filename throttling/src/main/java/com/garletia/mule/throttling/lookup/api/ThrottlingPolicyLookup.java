package com.garletia.mule.throttling.lookup.api;

import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;

import org.mule.api.MuleEvent;
import org.mule.api.source.MessageSource;

/**
 * Tells the throttling manager which policy, if any, applies to an event a message source received.
 */
public interface ThrottlingPolicyLookup
{
    /**
     * @return the policy to apply, or null when this lookup does not throttle the event
     */
    ThrottlingPolicy lookupPolicy(MessageSource source, MuleEvent event);
}
