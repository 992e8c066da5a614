/*
 * Returns the pointcut that applies to an event, plus an Integer lookup identifier.
 */
package com.garletia.module.policies.pointcut;

import org.mule.api.MuleEvent;

public interface PointcutLookup
{

    public Pointcut getPointcut(MuleEvent muleEvent);

    public Integer getLookupId();

}
