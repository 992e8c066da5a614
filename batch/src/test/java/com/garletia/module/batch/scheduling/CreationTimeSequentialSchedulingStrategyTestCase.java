/*
 * Runs the strategy contract tests against CreationTimeSequentialSchedulingStrategy. It checks
 * that next picks the earliest created instance whatever its list position, and keeps returning
 * that instance until it leaves the list.
 */
package com.garletia.module.batch.scheduling;

import com.garletia.module.batch.api.BatchJobInstance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.mockito.Mockito;
import org.mule.tck.size.SmallTest;

@SmallTest
public class CreationTimeSequentialSchedulingStrategyTestCase extends AbstractBatchJobInstanceSchedulingStrategyContractTestCase
{
    @Override
    protected BatchJobInstanceSchedulingStrategy instantiateSchedulingStrategy()
    {
        return new CreationTimeSequentialSchedulingStrategy();
    }

    @Test
    public void schedule() throws Exception
    {
        BatchJobInstance jobInstance1 = newBatchJobInstance();
        // The 100 ms pause makes the two creation Dates differ; without it both could fall in the
        // same millisecond.
        Thread.sleep(100);
        BatchJobInstance jobInstance2 = newBatchJobInstance();

        List<BatchJobInstance> elegibles = new ArrayList<BatchJobInstance>();
        // The newest instance goes in first, so choosing index 0 would return the wrong instance.
        elegibles.add(jobInstance2);
        elegibles.add(jobInstance1);

        Assert.assertSame(jobInstance1, strategy.next(elegibles));
        // A second call gives the same result, showing that next does not consume or rotate the
        // choice.
        Assert.assertSame(jobInstance1, strategy.next(elegibles));

        // Index 1 holds jobInstance1, so only jobInstance2 remains.
        elegibles.remove(1);

        Assert.assertSame(jobInstance2, strategy.next(elegibles));
    }

    private BatchJobInstance newBatchJobInstance()
    {
        BatchJobInstance jobInstance = Mockito.mock(BatchJobInstance.class);
        // Each mock returns the fixed Date taken when it was built.
        Mockito.when(jobInstance.getCreationTime()).thenReturn(new Date());
        return jobInstance;
    }
}
