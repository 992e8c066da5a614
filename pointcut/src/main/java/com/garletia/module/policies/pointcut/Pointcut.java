package com.garletia.module.policies.pointcut;

import java.io.Serializable;

import org.mule.api.MuleContext;
import org.mule.construct.Flow;

/**
 * Main point in the extension to allow to specify different sort of policy resolution mechanism
 * that could take into consideration the user, the state, the transaction, the HTTP call, etc.
 * of the event being processed.
 *
 */
public interface Pointcut extends Serializable, ActivePointcut, PassivePointcut
{

    /**
     * May return null, as DummyPointcut does; implementations must also be Serializable.
     */
    Flow getFlowWithSource(MuleContext muleContext);
}
