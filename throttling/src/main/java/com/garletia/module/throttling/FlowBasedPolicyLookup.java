package com.garletia.module.throttling;

import com.garletia.module.throttling.builder.PersistenceAwareThrottlingPolicyBuilder;
import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingPolicyLookup;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.source.MessageSource;
import org.mule.context.notification.ServerNotificationManager;

/**
 * Lookup that throttles only events of one flow, chosen by exact name match.
 */
public class FlowBasedPolicyLookup implements PersistenceAwareThrottlingPolicyLookup
{
    private final PersistenceAwareThrottlingPolicyBuilder persistenceAwareThrottlingPolicyBuilder;
    private final String flowName;
    private final ServerNotificationManager serverNotificationManager;

    /**
     * Constructs an instance of {@link com.garletia.module.throttling.FlowBasedPolicyLookup}
     *
     * @param throttlingPolicyBuilder {@link PersistenceAwareThrottlingPolicyBuilder} to be used by the lookup
     * @param flowName                {@link FlowConstruct} name to use as filter
     * @param serverNotificationManager is used to notify server events that caused throttling policy to start discarding/waiting
     */
    public FlowBasedPolicyLookup(final PersistenceAwareThrottlingPolicyBuilder throttlingPolicyBuilder, final String flowName, final ServerNotificationManager serverNotificationManager)
    {
        this.persistenceAwareThrottlingPolicyBuilder = throttlingPolicyBuilder;
        this.flowName = flowName;
        this.serverNotificationManager = serverNotificationManager;
    }

    /**
     * Checks whether to apply or not the throttling.
     *
     * @param source {@link MessageSource} that triggered the event
     * @param event  The {@link MuleEvent} to dispatch
     * @return {@link ThrottlingPolicy} instance if the event should run throttling, null otherwise
     */
    @Override
    public ThrottlingPolicy lookupPolicy(final MessageSource source, final MuleEvent event)
    {
        // Exact, case-sensitive match. The flow name is also passed on as the identifier the
        // builder uses when it first builds its algorithm.
        if (event.getFlowConstruct().getName().equals(flowName))
        {
            return persistenceAwareThrottlingPolicyBuilder.build(event, serverNotificationManager, flowName);
        }

        // null means this lookup does not throttle the event.
        return null;
    }

    @Override
    public List<PersistenceAwareThrottlingAlgorithm> getThrottlingAlgorithms()
    {
        // Without a builder there are no algorithms, so callers must handle a null list.
        if (persistenceAwareThrottlingPolicyBuilder != null)
        {
            return persistenceAwareThrottlingPolicyBuilder.getCachedThrottlingAlgorithms();
        }
        return null;
    }
}
