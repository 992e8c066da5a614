package com.garletia.module.batch.exception;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.io.Serializable;

import org.mule.util.ExceptionUtils;

/**
 * Contains a set of unique exceptions (based on its class and stack trace)
 * which occurred during the execution of certain batch step.
 */
public class ExceptionHistory implements Serializable
{
    /**
     * Synchronized, so concurrent adds are allowed. As a set multimap it stores each class and
     * stack trace pair only once.
     */
    private SetMultimap<Class<? extends Exception>, String> history = Multimaps.synchronizedSetMultimap(HashMultimap.<Class<? extends Exception>, String>create());

    /**
     * Returns false when this class and trace were already recorded. Messages are left out of the
     * trace, so exceptions differing only in message count as duplicates.
     */
    public boolean add(Exception e)
    {
        return history.put(e.getClass(), ExceptionUtils.getFullStackTraceWithoutMessages(e));
    }
}
