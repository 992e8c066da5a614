/*
 * Placeholder pointcut that never matches, reports "_NULL" as both identifiers and returns null
 * for its flows; the lookup caches it for events that no pointcut matched.
 */
package com.garletia.module.policies.pointcut;

import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;

public class DummyPointcut implements Pointcut
{

    public static final String NULL = "_NULL";

    @Override
    public boolean matches(MuleEvent event)
    {
        return false;
    }

    @Override
    public String getActiveIdentifier(MuleEvent event)
    {
        return NULL;
    }

    @Override
    public Set<Flow> getFlows(MuleContext context)
    {
        // Callers get null here, not an empty set.
        return null;
    }

    @Override
    public String getPassiveIdentifier()
    {
        return NULL;
    }

    @Override
    public Flow getFlowWithSource(MuleContext muleContext)
    {
        return null;
    }
}
