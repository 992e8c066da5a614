package com.garletia.module.batch.engine.threading;

import com.garletia.module.batch.engine.transaction.BatchTransactionContext;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;

import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;

/**
 * Manages the work instances needed to process the batch records
 */
public interface BatchWorkManager extends Startable, Stoppable
{

    /**
     * Schedules a {@link Work} instance to be executed eventually based on what
     * the job instance threading profile allows. Implementers of this interface
     * must assure that this method will call {@link com.garletia.module.batch.record.BatchUtils#rollback(BatchTransactionContext)}
     * if the work is not scheduled for any reason.
     *
     * @param ctx         a non null {@link BatchTransactionContext}
     * @param work        a non null {@link Work}
     * @throws WorkException if the {@code work} could not be scheduled
     */
    void scheduleWork(BatchTransactionContext ctx, Work work) throws WorkException;

}
