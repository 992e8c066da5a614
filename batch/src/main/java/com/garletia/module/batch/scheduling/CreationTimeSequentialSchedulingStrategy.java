/*
 * Picks the executable instance with the earliest creation time, sorting a copy so the caller's
 * list keeps its order.
 */
package com.garletia.module.batch.scheduling;

import com.garletia.module.batch.api.BatchJobInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.mule.api.MuleException;

/**
 * Returns the Batch Job Instance that was created first.
 */
public class CreationTimeSequentialSchedulingStrategy implements BatchJobInstanceSchedulingStrategy
{

    private static final Comparator<BatchJobInstance> comparator = new Comparator<BatchJobInstance>()
    {
        @Override
        public int compare(BatchJobInstance o1, BatchJobInstance o2)
        {
            return o1.getCreationTime().compareTo(o2.getCreationTime());
        }
    };

    @Override
    public BatchJobInstance next(List<BatchJobInstance> executableInstances) throws MuleException
    {
        if (CollectionUtils.isEmpty(executableInstances))
        {
            return null;
        }

        if (executableInstances.size() == 1)
        {
            return executableInstances.get(0);
        }

        List<BatchJobInstance> copy = new ArrayList<BatchJobInstance>(executableInstances);
        // Ascending creation time puts the oldest first, and the sort is stable, so equal times go
        // to the one earlier in the list: [B at 5, A at 3, C at 3] yields A.
        Collections.sort(copy, comparator);
        return copy.get(0);
    }

}
