package com.garletia.module.batch.api;

/**
 * Represents a {@link BatchJob} step
 */
public interface BatchStep
{

    /**
     * @return this step's name
     */
    String getName();
}
