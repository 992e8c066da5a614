/*
 * Manages the lifecycle of a throttling policy lookup around a processor that does no work on
 * events itself. The context, flow construct, builder and pointcuts are injected through setters
 * and must be in place before initialise, which reads them and dereferences the context to reach
 * the registry. Initialise builds a pointcut-based or flow-based lookup and registers it with the
 * "_muleThrottlingManager" found in the registry. Start and stop forward to the lookup when it
 * supports them. Dispose unregisters and disposes the lookup only after policyUnapplied has set
 * the flag.
 */
package com.garletia.module.throttling;

import com.garletia.module.policies.config.spring.PolicyRegistry;
import com.garletia.module.policies.lifecyle.PolicyLifecycleAware;
import com.garletia.module.policies.pointcut.Pointcut;
import com.garletia.module.policies.pointcut.PointcutAware;
import com.garletia.module.throttling.builder.PersistenceAwareThrottlingPolicyBuilder;
import com.garletia.mule.throttling.MuleThrottlingManager;
import com.garletia.mule.throttling.lookup.api.ThrottlingPolicyLookup;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.processor.MessageProcessor;

/**
 * Passes events through unchanged. Throttling comes from the lookup that initialise registers with
 * the throttling manager.
 */
public class Throttle implements MessageProcessor, FlowConstructAware, MuleContextAware, Lifecycle,
                                 PointcutAware, PolicyLifecycleAware
{
    protected final static transient Log LOGGER = LogFactory.getLog(Throttle.class);
    private FlowConstruct flowConstruct;
    private MuleContext muleContext;
    /**
     * Assigned only by initialise, and left null when neither pointcuts nor a flow construct is
     * set, in which case start, stop and dispose do nothing.
     */
    private ThrottlingPolicyLookup lookup;
    private PersistenceAwareThrottlingPolicyBuilder throttlingPolicyBuilder;
    private Collection<Pointcut> pointcuts;
    /**
     * Only policyUnapplied sets this, and nothing here clears it.
     */
    private boolean policyBeingUnapplied=false;

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        // The same event instance comes back, so downstream processors see any changes other
        // components made to it.
        return event;
    }

    @Override
    public void dispose()
    {
        if (lookup != null)
        {
            // A non-null lookup means initialise ran, so muleContext was already used there and is
            // set by now.
            MuleThrottlingManager throttlingManager = muleContext.getRegistry().get("_muleThrottlingManager");
            // The lookup is removed and disposed only after policyUnapplied. A plain dispose
            // leaves it registered and undisposed.
            if (throttlingManager != null && policyBeingUnapplied)
            {
                throttlingManager.removeThrottlingPolicyLookup(lookup);
                if (lookup instanceof Disposable)
                {
                    ((Disposable) lookup).dispose();
                }
            }
        }
    }

    @Override
    public void initialise() throws InitialisationException
    {
        // Pointcuts win over the flow. With neither set, no lookup is created and nothing is
        // registered.
        if (pointcuts != null)
        {
            // A null builder is passed on as is, which leaves the pointcut lookup with a null id,
            // and hashCode then fails when it unboxes that id.
            lookup = new PointcutAwarePolicyLookup(throttlingPolicyBuilder, pointcuts, muleContext);
        }
        else if (flowConstruct != null)
        {
            // Unlike the pointcut branch, this one reads the notification manager straight from
            // muleContext, so it fails when no context was injected.
            lookup = new FlowBasedPolicyLookup(throttlingPolicyBuilder, flowConstruct.getName(), muleContext.getNotificationManager());
        }

        // A missing manager is only logged, so initialise still succeeds and events are not
        // throttled by this element.
        MuleThrottlingManager throttlingManager = muleContext.getRegistry().get("_muleThrottlingManager");
        if (throttlingManager == null)
        {
            LOGGER.info("Throttle element could not be initialized. ThrottlingManager could not be found");
        }
        else if(lookup != null)
        {
            // Registration with the manager is what applies throttling to events, since process
            // itself does nothing.
            throttlingManager.addThrottlingPolicyLookup(lookup);
        }
    }

    @Override
    public void start() throws MuleException
    {
        // A lookup that is not Startable is skipped without error, and start registers nothing
        // because registration already happened in initialise.
        if (lookup != null && lookup instanceof Startable)
        {
            ((Startable) lookup).start();
        }
    }

    @Override
    public void stop() throws MuleException
    {
        if (lookup != null && lookup instanceof Stoppable)
        {
            ((Stoppable) lookup).stop();
        }
    }

    @Override
    public void setFlowConstruct(FlowConstruct flowConstruct)
    {
        this.flowConstruct = flowConstruct;
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    public void setThrottlingPolicyBuilder(PersistenceAwareThrottlingPolicyBuilder throttlingPolicyBuilder)
    {
        // The same builder instance goes into whichever lookup initialise creates, so it must be
        // set before initialise runs.
        this.throttlingPolicyBuilder = throttlingPolicyBuilder;
    }

    public void setPointcuts(Collection<Pointcut> pointcuts)
    {
        this.pointcuts = pointcuts;
    }

    @Override
    public void policyUnapplied(PolicyRegistry policyRegistry)
    {
        // Read by dispose to decide whether the lookup is torn down.
        policyBeingUnapplied=true;
    }
}
