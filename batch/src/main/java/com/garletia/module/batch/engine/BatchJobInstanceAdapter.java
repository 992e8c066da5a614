package com.garletia.module.batch.engine;

import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstanceStatus;

import org.mule.api.MuleEvent;

/**
 * Mutable engine-side view of a job instance. The dispatcher casts every instance it gets from the
 * store to this type.
 */
public interface BatchJobInstanceAdapter extends BatchJobInstance
{

    /**
     * Modifies the status of this job. This has to be used by the {@link BatchEngine} only instead of
     * using {@link BatchJobInstance#setStatus(BatchJobInstanceStatus)} which should be used by the
     * {@link BatchLifecycleManager} only
     *
     * @param status the new status
     */
    void setStatus(BatchJobInstanceStatus status);

    void setRecordCount(long recordCount);

    MuleEvent getMuleEvent();

    String getQueueName();

    void setQueueName(String queueName);

    /**
     * Replaces the event the instance carries.
     */
    void updateMuleEvent(MuleEvent muleEvent);
}
