package com.garletia.module.batch.engine;

import com.garletia.module.batch.BatchStepCommit;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.exception.ExceptionHistory;
import com.garletia.module.batch.record.Record;

import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessorContainer;

/**
 * Represents a step inside a batch job definition
 */
public interface BatchStepAdapter extends BatchStep, MessageProcessorContainer
{

    /**
     * Processes a record
     *
     * @param record  the record to process
     * @param ctx     the the transactional context that should be enlisted during the record processing
     * @return the processed record
     */
    Record onRecord(Record record, BatchTransactionContext ctx) throws MuleException;

    /**
     * Checks if there are no more records to process and the step is empty. If so, it calls the listeners
     * for step execution end event and returns true.
     *
     * @param jobInstance the jobInstance on which to invoke the notifier
     * @param transactionContext the context to be used to look for steppingQueues and Stores
     * @return true if this step finished, false otherwise
     */
    boolean finishIfCompleted(BatchJobInstanceAdapter jobInstance, BatchTransactionContext transactionContext);

    /**
     * Stops this step execution, releasing any opened resource. Things to be released here are
     * mostly transactional context based (opened db connections, opened transactions etc).
     * Calling this method with a jobInstance that was not running yet is harmless. This method
     * won't be called if the jobInstance didn't start executing
     *
     * @param jobInstance batch job instance to stop execution
     */
    void releaseResources(BatchJobInstanceAdapter jobInstance);

    /**
     * Returns the {@link ExceptionHistory} associated with this {@link BatchStep} execution on the given batch job
     * {@code instance}. If no exceptions were registered for such instance, then it returns an insufficient history.
     *
     * @param jobInstance the {@code batch job instance} holding the processing history
     * @return the {@link ExceptionHistory} associated with this {@link BatchStep} execution on the given batch job {@code instance}
     */
    ExceptionHistory getExceptionHistory(BatchJobInstanceAdapter jobInstance);

    /**
     * @return the {@link BatchStepCommit} that this step uses for committing
     */
    BatchStepCommit getBatchStepCommit();

    /**
     * @return {@code true} if this step is the last one inside the {@link BatchJob}
     */
    boolean isLast();

    /**
     * @return The next step to execute.
     */
    BatchStep getNextStep();
}
