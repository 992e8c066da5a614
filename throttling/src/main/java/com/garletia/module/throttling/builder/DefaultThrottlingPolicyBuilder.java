/*
 * Builds the throttling policy for each event, reusing one algorithm across events unless the
 * algorithm builder's class name contains "SLABased". The algorithm builder must be set before
 * build is called. Each built policy is stored as an invocation property on the message, so the
 * next build for that message returns it once and clears it. Build failures become wrapped
 * fallback policies instead of exceptions. stop disposes the shared algorithm.
 */
package com.garletia.module.throttling.builder;

import com.garletia.gateway.UnauthorizedException;
import com.garletia.gateway.throttling.IdWrappedThrottlingPolicy;
import com.garletia.gateway.throttling.UnauthorizedThrottlingPolicy;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingAlgorithmBuilder;
import com.garletia.mule.throttling.builder.ThrottlingAlgorithmBuilder;
import com.garletia.mule.throttling.policy.api.AlwaysDiscardThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.expression.ExpressionRuntimeException;
import org.mule.api.lifecycle.Stoppable;
import org.mule.context.notification.ServerNotificationManager;

public class DefaultThrottlingPolicyBuilder
        extends AbstractThrottlingPolicyBuilder
        implements Stoppable
{

    private final static Logger LOGGER = Logger.getLogger(DefaultThrottlingPolicyBuilder.class);
    private static final String THROTTLING_POLICY_KEY = "throttling-policy";
    private ThrottlingAlgorithmBuilder throttlingAlgorithmBuilder;
    /**
     * Holds the algorithm shared by all events; it stays null until the first build by a builder
     * whose class name lacks "SLABased".
     */
    private AtomicReference<ThrottlingAlgorithm> cachedAlgorithm = new AtomicReference<>();

    public void setThrottlingAlgorithmBuilder(ThrottlingAlgorithmBuilder throttlingAlgorithmBuilder)
    {
        this.throttlingAlgorithmBuilder = throttlingAlgorithmBuilder;
    }

    @Override
    public ThrottlingPolicy build(MuleEvent muleEvent, ServerNotificationManager serverNotificationManager)
    {
        // The policy id becomes the identifier, so a policyId of 42 is passed on as "42".
        return build(muleEvent, serverNotificationManager, Integer.toString(policyId));
    }

    @Override
    public ThrottlingPolicy build(MuleEvent muleEvent, ServerNotificationManager serverNotificationManager, String policyBeingAppliedIdentifier)
    {
        final ThrottlingPolicy storedPolicy = muleEvent.getMessage().getInvocationProperty(getThrottlingPolicyKey());
        if (storedPolicy != null)
        {
            //We unset the invocation property, so we don't get old values if the event is used again.
            muleEvent.getMessage().setInvocationProperty(getThrottlingPolicyKey(), null);
            // Builds alternate per message: the first call builds and stores a policy, the second
            // returns it and clears the property, and a third builds again.
            return storedPolicy;
        }

        // A new policy builder is made on every call, so response, statistics and notification
        // settings are applied per policy while the algorithm may be shared.
        final ThrottlingPolicyBuilder throttlingPolicyBuilder = new ThrottlingPolicyBuilder(serverNotificationManager);

        throttlingPolicyBuilder.setOnExceededThrottlingResponse(onExceededThrottlingResponse);

        if (statisticsEnabled)
        {
            throttlingPolicyBuilder.enableStatistics();
        }
        else
        {
            throttlingPolicyBuilder.disableStatistics();
        }

        if(notifyEveryExceededRequest)
        {
            throttlingPolicyBuilder.notifyEveryExceededRequest();
        }

        try
        {
            // This may throw UnauthorizedException or ExpressionRuntimeException, handled by the
            // catch blocks below.
            ThrottlingAlgorithm algorithm = getThrottlingAlgorithm(muleEvent, policyBeingAppliedIdentifier);

            throttlingPolicyBuilder.setThrottlingAlgorithm(algorithm);

            final ThrottlingPolicy policy = throttlingPolicyBuilder.build();

            final IdWrappedThrottlingPolicy throttlingPolicy = new IdWrappedThrottlingPolicy(policy, serverNotificationManager, policyId, policyName);

            // Stored under a key that includes this builder's id and policy id, so the next build
            // on this message can reuse it.
            muleEvent.getMessage().setInvocationProperty(getThrottlingPolicyKey(), throttlingPolicy);

            return throttlingPolicy;
        }
        catch (UnauthorizedException ue)
        {
            LOGGER.info(ue.getMessage());

            // Fallback policies are not stored on the message, so the next build for the same
            // message tries to build the algorithm again.
            return new IdWrappedThrottlingPolicy(new UnauthorizedThrottlingPolicy(ue.getMessage(), ue.getStatusCode(), ue.getContentType()), serverNotificationManager, policyId, policyName);
        }
        catch (ExpressionRuntimeException e)
        {
            LOGGER.error(e.getMessage(), e);
            // An expression that cannot be evaluated is answered as unauthorized, with only the
            // exception message.
            return new IdWrappedThrottlingPolicy(new UnauthorizedThrottlingPolicy(e.getMessage()), serverNotificationManager, policyId, policyName);
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            // Any other failure yields a policy that discards every request.
            return new IdWrappedThrottlingPolicy(AlwaysDiscardThrottlingPolicy.getInstance(), serverNotificationManager, policyId, policyName);
        }
    }

    @Override
    public List<PersistenceAwareThrottlingAlgorithm> getCachedThrottlingAlgorithms()
    {
        // A cached persistence-aware algorithm is returned as a one-element list; otherwise the
        // algorithm builder's own cache is used, and null is returned when that is null or empty.
        if (cachedAlgorithm.get() != null && PersistenceAwareThrottlingAlgorithm.class.isAssignableFrom(cachedAlgorithm.get().getClass()))
        {
            final ArrayList<PersistenceAwareThrottlingAlgorithm> result = new ArrayList<>();
            result.add((PersistenceAwareThrottlingAlgorithm) cachedAlgorithm.get());
            return result;
        }
        else
        {
            // Relies on the algorithm builder also being a
            // PersistenceAwareThrottlingAlgorithmBuilder whenever no persistence-aware algorithm
            // is cached.
            final PersistenceAwareThrottlingAlgorithmBuilder persistenceAwareBuilder = (PersistenceAwareThrottlingAlgorithmBuilder) throttlingAlgorithmBuilder;
            List<PersistenceAwareThrottlingAlgorithm> algorithmList = persistenceAwareBuilder.getCachedAlgorithms();
            if (algorithmList != null && !algorithmList.isEmpty())
            {
                return persistenceAwareBuilder.getCachedAlgorithms();

            }
        }

        return null;
    }

    public String getThrottlingPolicyKey()
    {
        // With an id of 7 and a policyId of 42 this gives "throttling-policy_7_42", so builders
        // sharing a message each find their own stored policy.
        return THROTTLING_POLICY_KEY + "_" + id + "_" + policyId;
    }

    /**
     * Double-checked caching: the first read skips the lock once an algorithm is cached, and the
     * second read under the lock keeps two threads from both building a cacheable algorithm.
     */
    private ThrottlingAlgorithm getThrottlingAlgorithm(MuleEvent muleEvent,String policyBeingAppliedIdentifier)
    {
        ThrottlingAlgorithm cached = cachedAlgorithm.get();
        if (cached != null)
        {
            if (LOGGER.isTraceEnabled()) LOGGER.trace("Cache HIT for NON-SLA-Based Throttling Algorithm: " + throttlingAlgorithmBuilder.getClass().getName());
            return cached;
        }
        else
        {
            synchronized (this)
            {
                //Check again if algorithm was built by another thread
                cached = cachedAlgorithm.get();
                if (cached != null)
                {
                    if (LOGGER.isTraceEnabled()) LOGGER.trace("Cache HIT for NON-SLA-Based Throttling Algorithm: " + throttlingAlgorithmBuilder.getClass().getName());
                    return cached;
                }

                ThrottlingAlgorithm algorithm = throttlingAlgorithmBuilder.build(policyBeingAppliedIdentifier, muleEvent);

                // Builders whose class name contains "SLABased" are never cached, so every call
                // builds a new algorithm for that event, under the lock.
                if (!throttlingAlgorithmBuilder.getClass().getName().contains("SLABased"))
                {
                    if (LOGGER.isTraceEnabled()) LOGGER.trace("Cache MISS: Caching NON-SLA-Based Throttling Algorithm: " + throttlingAlgorithmBuilder.getClass().getName());
                    // compareAndSet writes only while the cache is still empty, so an algorithm
                    // already cached is never replaced.
                    cachedAlgorithm.compareAndSet(null,algorithm);
                }

                return algorithm;
            }
        }
    }

    @Override
    public void stop()
    {
        // Only the cached algorithm is disposed; algorithms built per event by SLA-based builders
        // are not tracked here.
        final ThrottlingAlgorithm throttlingAlgorithm = cachedAlgorithm.get();
        if (throttlingAlgorithm != null)
        {
            throttlingAlgorithm.dispose();
        }

        if (LOGGER.isTraceEnabled()) LOGGER.trace("Disposing NON-SLA-Based Throttling Algorithm: " + throttlingAlgorithmBuilder.getClass().getName());
    }
}
