/*
 * Contract a lookup uses to build a throttling policy for an event, either with an identifier the
 * builder chooses or with one the caller passes. It also exposes the persistence-aware algorithms
 * the builder has cached and the policy id that lookups compare by.
 */
package com.garletia.module.throttling.builder;

import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingAlgorithm;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.context.notification.ServerNotificationManager;

public interface PersistenceAwareThrottlingPolicyBuilder
{

    ThrottlingPolicy build(MuleEvent muleEvent, ServerNotificationManager serverNotificationManager);

    ThrottlingPolicy build(MuleEvent muleEvent, ServerNotificationManager serverNotificationManager, String policyBeingAppliedIdentifier);

    List<PersistenceAwareThrottlingAlgorithm> getCachedThrottlingAlgorithms();

    Integer getPolicyId();

}
