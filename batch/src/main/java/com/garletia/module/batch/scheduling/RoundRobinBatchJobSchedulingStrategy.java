package com.garletia.module.batch.scheduling;

import com.garletia.module.batch.api.BatchJobInstance;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.mule.api.MuleException;

/**
 * Takes the list of instances and returns the next one every time {@link #next(List)} is called.
 */
public class RoundRobinBatchJobSchedulingStrategy implements BatchJobInstanceSchedulingStrategy
{

    /**
     * Position of the next instance to hand out. It is kept across calls and shared by callers,
     * which is why next is synchronized.
     */
    private int idx = 0;

    @Override
    public synchronized BatchJobInstance next(List<BatchJobInstance> executableInstances) throws MuleException
    {
        if (CollectionUtils.isEmpty(executableInstances))
        {
            idx = 0;
            return null;
        }

        // Wraps to the start once the end is passed or the list has shrunk. For example, with size
        // 3 and idx 3, element 0 is returned.
        if (idx >= executableInstances.size())
        {
            idx = 0;
        }

        return executableInstances.get(idx++);
    }
}
