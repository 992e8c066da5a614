package com.garletia.module.batch.scheduling;

import com.garletia.module.batch.api.BatchJobInstance;

import java.util.ArrayList;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;

/**
 * contract tests for implementations of {@link BatchJobInstanceSchedulingStrategy}
 *
 */
//TODO: add the corresponding tests to validate the supported contract of the strategies
public abstract class AbstractBatchJobInstanceSchedulingStrategyContractTestCase
{
    protected BatchJobInstanceSchedulingStrategy strategy;

    /**
     * Runs before each test so every test gets a fresh strategy and no state, such as a
     * round-robin position, carries over.
     */
    @Before
    public void setUp()
    {
        strategy = instantiateSchedulingStrategy();
    }

    protected abstract BatchJobInstanceSchedulingStrategy instantiateSchedulingStrategy();

    /**
     * Contract: a null or empty eligibles list must yield null rather than throw.
     */
    @Test
    public void nullElegiblesList() throws Exception
    {
        Assert.assertNull(strategy.next(null));
    }

    @Test
    public void emptyElegiblesList() throws Exception
    {
        Assert.assertNull(strategy.next(new ArrayList<BatchJobInstance>()));
    }
}
