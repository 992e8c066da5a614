/*
 * Declares registration and removal of batch processing listeners, either for all jobs or for one
 * job; each remove reports whether the listener was found.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJob;

/**
 * Registers and removes {@link BatchProcessingListener}s, globally or per job.
 */
public interface BatchProcessingListenersOwner
{

    void addBatchProcessingListener(BatchProcessingListener listener);

    void addBatchProcessingListener(BatchJob job, BatchProcessingListener listener);

    boolean removeBatchProcessingListener(BatchJob job, BatchProcessingListener listener);

    boolean removeBatchProcessingListener(BatchProcessingListener listener);
}
