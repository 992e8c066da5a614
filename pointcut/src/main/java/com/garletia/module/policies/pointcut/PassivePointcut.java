package com.garletia.module.policies.pointcut;

import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.construct.Flow;

/**
 * Part that makes a pointcut still responsible for applying policies to flows and sources
 *
 */
public interface PassivePointcut
{

    /**
     * May return null, as DummyPointcut does.
     */
    public Set<Flow> getFlows(MuleContext context);

    public String getPassiveIdentifier();

}
