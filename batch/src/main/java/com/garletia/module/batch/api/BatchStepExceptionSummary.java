package com.garletia.module.batch.api;

import java.io.Serializable;
import java.util.Map;

/**
 * Holds information about the exceptions that where thrown during the execution of a {@link BatchStep}
 */
public interface BatchStepExceptionSummary extends Serializable
{
    
    /**
     * @return a {@link Map} whose keys are the different {@link Exception} classes that were thrown during
     * the current step's execution and the values represent the amount of records that got an exception of
     * the key class.
     */
    public Map<Class<? extends Exception>, Long> getExceptionsCount();
}
