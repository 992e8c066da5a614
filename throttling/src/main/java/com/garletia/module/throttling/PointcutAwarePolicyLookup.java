/*
 * Decides per event whether a throttling policy applies by matching the event against the
 * pointcuts given to the base class, and on a match asks the builder for a policy, otherwise
 * returning null. The base class keys its pointcut matching by HTTP method and request path from
 * getCacheKey. Two lookups are equal when their builders report the same policy id, and the hash
 * code is that same id.
 */
package com.garletia.module.throttling;

import com.garletia.module.policies.pointcut.AbstractPointcutLookup;
import com.garletia.module.policies.pointcut.Pointcut;
import com.garletia.module.throttling.builder.PersistenceAwareThrottlingPolicyBuilder;
import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingPolicyLookup;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.source.MessageSource;
import org.mule.context.notification.ServerNotificationManager;

public class PointcutAwarePolicyLookup
        extends AbstractPointcutLookup
        implements PersistenceAwareThrottlingPolicyLookup
{
    private final PersistenceAwareThrottlingPolicyBuilder persistenceAwareThrottlingPolicyBuilder;
    private ServerNotificationManager serverNotificationManager = null;

    private Map<String, String> cachedActiveIdentifiers = new ConcurrentHashMap<>();



    /**
     * The context may be null, in which case no notification manager is set and build receives
     * null.
     */
    public PointcutAwarePolicyLookup(PersistenceAwareThrottlingPolicyBuilder throttlingPolicyBuilder, Collection<Pointcut> pointcuts, MuleContext mc)
    {
        super(pointcuts);
        this.persistenceAwareThrottlingPolicyBuilder = throttlingPolicyBuilder;
        if (mc != null)
        {
            this.serverNotificationManager = mc.getNotificationManager();
        }
    }

    public ThrottlingPolicy lookupPolicy(MessageSource source, MuleEvent event)
    {
        final Pointcut pointcut = getPointcut(event);

        // NULL_POINTCUT is the base class's marker for no matching pointcut, so only matched
        // events get a policy.
        if (!NULL_POINTCUT.equals(pointcut))
        {
            // Uses the two-argument build, leaving the identifier to the builder;
            // DefaultThrottlingPolicyBuilder uses its policy id as text.
            return persistenceAwareThrottlingPolicyBuilder.build(event, serverNotificationManager);
        }

        return null;
    }

    @Override
    public List<PersistenceAwareThrottlingAlgorithm> getThrottlingAlgorithms()
    {
        if (persistenceAwareThrottlingPolicyBuilder != null)
        {
            return persistenceAwareThrottlingPolicyBuilder.getCachedThrottlingAlgorithms();
        }
        return null;
    }

    @Override
    public int hashCode()
    {
        return getLookupId();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PointcutAwarePolicyLookup))
        {
            return false;
        }

        if (obj == null)
        {
            return false;
        }

        // A lookup whose id is null, because it has no builder or the builder has no id, equals no
        // lookup, including itself.
        if (getLookupId() == null)
        {
            return false;
        }

        PointcutAwarePolicyLookup otherLookup = (PointcutAwarePolicyLookup) obj;

        if (getLookupId().equals(otherLookup.getLookupId()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected String getCacheKey(MuleEvent event)
    {
        final String method = event.getMessage().getInboundProperty("http.method");
        final String path = event.getMessage().getInboundProperty("http.request.path");
        // String concatenation turns a missing property into the text "null", so a GET to /orders
        // gives "GET:/orders", and a missing path gives "GET:null".
        return method + ":" + path;
    }

    /**
     * Returns null when no builder is set; otherwise the builder's policy id, which drives equals
     * and hashCode.
     */
    public Integer getLookupId()
    {
        Integer id=null;
        if (persistenceAwareThrottlingPolicyBuilder!=null)
        {
            id=persistenceAwareThrottlingPolicyBuilder.getPolicyId();
        }
        return id;
    }
}
