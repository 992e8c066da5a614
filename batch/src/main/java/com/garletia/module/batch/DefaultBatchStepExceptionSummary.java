/*
 * Counts accounted exceptions per concrete class: two IOException instances and one
 * IllegalStateException yield counts of 2 and 1, and a subclass is counted under its own class,
 * not its parent's. A null exception is rejected by the precondition check.
 */
package com.garletia.module.batch;

import java.util.HashMap;
import java.util.Map;

import org.mule.util.Preconditions;

public class DefaultBatchStepExceptionSummary implements BatchStepExceptionSummaryAdapter
{

    private Map<Class<? extends Exception>, Long> exceptions = new HashMap<Class<? extends Exception>, Long>();

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends Exception> void account(T exception)
    {
        Preconditions.checkArgument(exception != null, "Cannot register null exception");

        Class<T> clazz = (Class<T>) exception.getClass();
        Long count = exceptions.get(clazz);
        if (count == null)
        {
            exceptions.put(clazz, 1l);
        }
        else
        {
            exceptions.put(clazz, ++count);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Class<? extends Exception>, Long> getExceptionsCount()
    {
        return exceptions;
    }
}
