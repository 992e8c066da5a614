/*
 * Holds a fixed copy of a batch step's name, with equality and hashing based on that name alone.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchStep;

import java.io.Serializable;

public final class ImmutableBatchStep implements BatchStep, Serializable
{

    private static final long serialVersionUID = 5985659928000528345L;
    private final String name;

    /**
     * Reads the name once. The step must have a non-null name, because equals and hashCode
     * dereference it.
     */
    protected ImmutableBatchStep(BatchStep step)
    {
        this.name = step.getName();
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only another ImmutableBatchStep can compare equal. A different BatchStep implementation
        // with the same name does not.
        if (obj instanceof ImmutableBatchStep)
        {
            return this.name.equals(((ImmutableBatchStep) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
}
