/*
 * Runs the strategy contract tests against RoundRobinBatchJobSchedulingStrategy and checks that
 * repeated next calls on one list return its elements in order.
 */
package com.garletia.module.batch.scheduling;

import com.garletia.module.batch.api.BatchJobInstance;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.mockito.Mockito;
import org.mule.tck.size.SmallTest;

@SmallTest
public class RoundRobinBatchJobInstanceSchedulingStrategyTestCase extends AbstractBatchJobInstanceSchedulingStrategyContractTestCase
{
    private final int count = 10;

    @Override
    protected BatchJobInstanceSchedulingStrategy instantiateSchedulingStrategy()
    {
        return new RoundRobinBatchJobSchedulingStrategy();
    }

    @Test
    public void schedule() throws Exception
    {
        List<BatchJobInstance> jobInstances = new ArrayList<BatchJobInstance>(count);

        for (int i = 0; i < count; i++)
        {
            // Each mock is a distinct object, so assertSame ties every result to one list
            // position.
            jobInstances.add(Mockito.mock(BatchJobInstance.class));
        }

        doTest(strategy, jobInstances);
        // The second pass starts again at index 0, which checks that after the tenth element the
        // strategy wraps back to the first.
        doTest(strategy, jobInstances);
    }

    private void doTest(BatchJobInstanceSchedulingStrategy strategy, List<BatchJobInstance> jobInstances) throws Exception
    {
        for (int i = 0; i < count; i++)
        {
            // Call i must return element i.
            Assert.assertSame(jobInstances.get(i), strategy.next(jobInstances));
        }
    }
}
