package com.garletia.module.batch.engine;

import com.garletia.module.batch.BatchProcessingListener;

/**
 * Contract for an entity in charge of of checking the {@link BatchJobInstanceStore} for
 * {@link BatchJobInstance instances} and dispatch processing of {@link BatchJobInstanceStore records}
 * as they became available in them
 *
 */
public interface BatchRecordDispatcher
{

    /**
     * Registers itself as a listener from the stepping queue
     * and initializes any data structure needed for the operation
     * of this object.
     */
    void start();


    /**
     * Signals that this dispatcher may stop operation as soon as
     * possible
     */
    void stop();

    /**
     * Returns the {@link BatchProcessingListener} that the provider is currently registered on.
     * If there is no registered listener, it returns {@code null}
     *
     * @return a {@link BatchProcessingListener} or {@code null}
     */
    BatchProcessingListener getListener();
}
