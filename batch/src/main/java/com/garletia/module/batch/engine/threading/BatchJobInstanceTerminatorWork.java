/*
 * Runs a batch job instance's finish step as a unit of work on a worker thread, so whoever
 * schedules it does not wait for the finish. A MuleException from the engine is logged with the
 * instance id and the owning job's name and is not rethrown.
 */
package com.garletia.module.batch.engine.threading;

import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;

import javax.resource.spi.work.Work;

import org.mule.api.MuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class used to finish a {@link BatchJobInstanceAdapter} execution without blocking.
 */
public class BatchJobInstanceTerminatorWork implements Work
{
    private static final Logger logger = LoggerFactory.getLogger(BatchJobInstanceTerminatorWork.class);

    private final BatchEngine batchEngine;
    private final BatchJobInstanceAdapter jobInstance;

    public BatchJobInstanceTerminatorWork(BatchEngine batchEngine, BatchJobInstanceAdapter jobInstance)
    {
        this.batchEngine = batchEngine;
        this.jobInstance = jobInstance;
    }

    @Override
    public void run()
    {
        try
        {
            batchEngine.finishExecution(jobInstance, true);
        }
        catch (MuleException e)
        {
            // Only MuleException is caught here. Any other exception leaves run and reaches the
            // thread that executes this work.
            logger.error(String.format("Could not finished execution of instance '%s' of batch job '%s'.", jobInstance.getId(), jobInstance.getOwnerJobName()), e);
        }
    }

    /**
     * Release does nothing, so a work manager asking this work to stop cannot interrupt a finish
     * already in progress.
     */
    @Override
    public void release() {

    }
}
