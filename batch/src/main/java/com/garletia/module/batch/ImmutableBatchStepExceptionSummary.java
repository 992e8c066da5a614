/*
 * Keeps a read-only copy of a step's exception counts, taken from another summary at construction.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchStepExceptionSummary;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImmutableBatchStepExceptionSummary implements BatchStepExceptionSummary
{

    private final Map<Class<? extends Exception>, Long> exceptionsCount;

    public ImmutableBatchStepExceptionSummary(BatchStepExceptionSummary summary)
    {
        // The entries are first copied into a new HashMap, so later changes to the source
        // summary's map do not show here. Callers of the getter cannot modify the copy.
        this.exceptionsCount = Collections.unmodifiableMap(new HashMap<Class<? extends Exception>, Long>(summary.getExceptionsCount()));
    }
    
    @Override
    public Map<Class<? extends Exception>, Long> getExceptionsCount()
    {
        return this.exceptionsCount;
    }
}
