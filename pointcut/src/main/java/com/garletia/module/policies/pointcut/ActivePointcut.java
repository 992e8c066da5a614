package com.garletia.module.policies.pointcut;

import org.mule.api.MuleEvent;

/**
 * Part that makes a pointcut still responsible for validating if is applicable to an event
 *
 */
public interface ActivePointcut
{

    /**
     * Returning true here makes this pointcut win in AbstractPointcutLookup's scan.
     */
    public boolean matches(MuleEvent event);

    String getActiveIdentifier(MuleEvent event);

}
