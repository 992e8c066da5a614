package com.garletia.module.batch;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.record.Record;

import java.util.Collection;

/**
 * Listener for different processing events that occur
 * when a {@link BatchJobInstanceAdapter} runs
 *
 */
public interface BatchProcessingListener
{

    /**
     * Called after {@link Record records} have been
     * written to a {@link SteppingQueue}
     *
     * @param records the records that were written
     */
    void onSteppingQueueDispatch(BatchJobInstanceAdapter jobInstance, Collection<Record> records);

    /**
     * Callback triggered after the instance state was transitioned into any state
     *
     * @param jobInstance the instance whose state changed
     */
    void onJobInstanceStateChange(BatchJobInstanceAdapter jobInstance);

    /**
     * Callback triggered right after a job instance changed to
     * a state marked as 'executable'
     *
     * @param jobInstance
     */
    void onExecutableStateTransition(BatchJobInstanceAdapter jobInstance);

    /**
     * Callback triggered after job instance is marked as stopped.
     *
     * @param jobInstance
     */
    void onJobStopped(BatchJobInstanceAdapter jobInstance);

    /**
     * Callback triggered after a job instance finished processing even if it was successful or not
     *
     * @param jobInstance
     */
    void onJobFinished(BatchJobInstanceAdapter jobInstance);
}
