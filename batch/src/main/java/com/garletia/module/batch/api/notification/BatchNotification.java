/*
 * Builds batch job notifications that carry a snapshot of the job instance, the root MuleEvent
 * and, depending on the constructor, a step, a record and an exception. Action codes are numbered
 * consecutively from a base in declaration order. Each code is given a readable name in the static
 * block, which toString uses through getActionName. Every constructor takes the event from the job
 * instance as passed, which must be a BatchJobInstanceAdapter, and stores an
 * ImmutableBatchJobInstance of it. Fields a constructor does not take stay null.
 */
package com.garletia.module.batch.api.notification;

import com.garletia.module.batch.ImmutableBatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.record.Record;

import org.mule.api.MuleEvent;
import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.MessageFactory;
import org.mule.context.notification.CustomNotification;

/**
 * Defines information fired at each notable event during the execution of a {@link BatchJobInstance}.
 * Consult the {@link #getAction()} {@code int} to determine which event occurred and therefore
 * what information does this notification provide.
 * The {@link #toString()} provides a handy summary of the notification by including which event occurred
 * and general information about the {@link BatchJobInstance} that generated this event.
 */
public class BatchNotification extends CustomNotification
{

    private static final long serialVersionUID = -2286923542170141883L;

    /**
     * Offset for every action code in this class. Because ACTION_INDEX is pre-incremented in each
     * initializer, the first constant is 300000 + 1 = 300001.
     */
    private static final int BATCH_ACTION_BASE = 300000;
    /**
     * Mutable counter used only while the static constants below are initialized. Each
     * ++ACTION_INDEX assigns the next number.
     */
    private static int ACTION_INDEX = 0;

    /**
     * Codes follow textual order: INPUT_PHASE_BEGIN is 300001, INPUT_PHASE_END is 300002, and the
     * last, PROGRESS_UPDATE, is 300023. Inserting or reordering a constant shifts every code after
     * it.
     */
    public static final int INPUT_PHASE_BEGIN = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int INPUT_PHASE_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int INPUT_PHASE_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int LOAD_PHASE_BEGIN = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int LOAD_PHASE_PROGRESS = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int LOAD_PHASE_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int LOAD_PHASE_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int JOB_PROCESS_RECORDS_BEGIN = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int JOB_PROCESS_RECORDS_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int JOB_SUCCESSFUL = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int JOB_STOPPED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int JOB_CANCELLED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int ON_COMPLETE_BEGIN = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int ON_COMPLETE_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int ON_COMPLETE_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_RECORD_START = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_RECORD_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_RECORD_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_COMMIT_START = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_COMMIT_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_COMMIT_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_JOB_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int PROGRESS_UPDATE = ++ACTION_INDEX + BATCH_ACTION_BASE;

    /**
     * Runs after the constants above are initialized, because static initializers execute in
     * textual order, so each registerAction call sees its final code. This registration is what
     * lets getActionName turn a code into the text used by toString.
     */
    static
    {

        registerAction("Batch Job Instance was triggered and started input phase", INPUT_PHASE_BEGIN);
        registerAction("Batch Job Instance triggered and completed input phase", INPUT_PHASE_END);
        registerAction("Batch Job Instance failed in the input phase", INPUT_PHASE_FAILED);

        registerAction("Batch Job Instance started loading phase", LOAD_PHASE_BEGIN);
        registerAction("Batch Job Instance loaded a block of records", LOAD_PHASE_PROGRESS);
        registerAction("Batch Job Instance finished loading phase", LOAD_PHASE_END);
        registerAction("Batch Job Instance failed to complete the loading phase", LOAD_PHASE_FAILED);

        registerAction("Batch Job Instance started processing records", JOB_PROCESS_RECORDS_BEGIN);
        registerAction("Batch Job Instance failed to process records", JOB_PROCESS_RECORDS_FAILED);
        registerAction("Batch Job Instance finished successfuly", JOB_SUCCESSFUL);
        registerAction("Batch Job Instance has been stopped", JOB_STOPPED);
        registerAction("Batch Job Instance has been cancelled", JOB_CANCELLED);

        registerAction("Batch Job Instance started the on-complete phase", ON_COMPLETE_BEGIN);
        registerAction("Batch Job Instance finished the on-complete phase", ON_COMPLETE_END);
        registerAction("Batch Job Instance failed in the on-complete phase", ON_COMPLETE_FAILED);

        registerAction("Batch Step started processing a record for Batch Job Instance", STEP_RECORD_START);
        registerAction("Batch Step finished processing a record for Batch Job Instance", STEP_RECORD_END);
        registerAction("Batch Step failed to process a record for Batch Job Instance", STEP_RECORD_FAILED);

        registerAction("Batch Step started processing its commit block", STEP_COMMIT_START);
        registerAction("Batch Step finished processing its commit block", STEP_COMMIT_END);
        registerAction("Batch Step failed to process its commit block", STEP_COMMIT_FAILED);

        registerAction("Batch Step finished processing all records for Batch Job Instance", STEP_JOB_END);

        registerAction("Batch Job Instance reports progress", PROGRESS_UPDATE);
    }

    /**
     * Held for getJobInstance and toString. It is set from safe, never directly from the
     * constructor argument.
     */
    private final BatchJobInstance jobInstance;
    private final BatchStep step;
    private final Exception exception;
    private final Record record;

    /**
     * Job-level notification: step, exception and record are all null.
     */
    public BatchNotification(BatchJobInstance jobInstance, int action)
    {
        // The notification source is null; the job instance is kept in the fields below instead.
        super(null, action);
        this.jobInstance = safe(jobInstance);
        // Read from the argument as given, not from the snapshot. Throws MuleRuntimeException if
        // the argument is not a BatchJobInstanceAdapter.
        this.rootEvent = getRootEvent(jobInstance);
        this.step = null;
        this.exception = null;
        this.record = null;
    }

    /**
     * Job-level failure notification that carries the exception, with no step or record.
     */
    public BatchNotification(BatchJobInstance jobInstance, Exception exception, int action)
    {
        super(null, action);
        this.jobInstance = safe(jobInstance);
        this.rootEvent = getRootEvent(jobInstance);
        this.exception = exception;
        this.step = null;
        this.record = null;
    }

    /**
     * Step-level notification with no record or exception.
     */
    public BatchNotification(BatchJobInstance jobInstance, BatchStep step, int action)
    {
        super(null, action);
        this.jobInstance = safe(jobInstance);
        this.rootEvent = getRootEvent(jobInstance);
        this.step = step;
        this.exception = null;
        this.record = null;
    }

    /**
     * Record-level notification for a step, without an exception.
     */
    public BatchNotification(BatchJobInstance jobInstance, BatchStep step, Record record, int action)
    {
        super(null, action);
        this.jobInstance = safe(jobInstance);
        this.rootEvent = getRootEvent(jobInstance);
        this.record = record;
        this.step = step;
        this.exception = null;
    }

    /**
     * Step-level failure that carries the exception but no record.
     */
    public BatchNotification(BatchJobInstance jobInstance, BatchStep step, Exception e, int action)
    {
        super(null, action);
        this.jobInstance = safe(jobInstance);
        this.rootEvent = getRootEvent(jobInstance);
        this.exception = e;
        this.step = step;
        this.record = null;
    }

    /**
     * The only constructor that sets step, record and exception together.
     */
    public BatchNotification(BatchJobInstance jobInstance, BatchStep step, Record record, Exception e, int action)
    {
        super(null, action);
        this.jobInstance = safe(jobInstance);
        this.rootEvent = getRootEvent(jobInstance);
        this.record = record;
        this.exception = e;
        this.step = step;
    }

    /**
     * Returns the argument itself when it is already an ImmutableBatchJobInstance. Otherwise it
     * builds a new ImmutableBatchJobInstance from it, so the notification does not hold the
     * caller's instance.
     */
    private BatchJobInstance safe(BatchJobInstance jobInstance)
    {
        if (jobInstance instanceof ImmutableBatchJobInstance)
        {
            return jobInstance;
        }
        return new ImmutableBatchJobInstance(jobInstance);
    }

    /**
     * Only BatchJobInstanceAdapter exposes the MuleEvent, so any other implementation makes
     * notification construction fail with a message naming both classes.
     */
    private MuleEvent getRootEvent(BatchJobInstance jobInstance)
    {
        if (jobInstance instanceof BatchJobInstanceAdapter)
        {
            return ((BatchJobInstanceAdapter) jobInstance).getMuleEvent();
        }
        else
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage(String.format("was expecting a job instance that implements %s but got one of %s instead",
                                                                              BatchJobInstanceAdapter.class.getCanonicalName(),
                                                                              jobInstance.getClass().getCanonicalName())));
        }
    }

    /**
     * @return the job instance which is generating the notification
     */
    public BatchJobInstance getJobInstance()
    {
        return jobInstance;
    }

    /**
     * @return The step which executed when this event occurred or {@code null} if none executed
     */
    public BatchStep getStep()
    {
        return step;
    }

    /**
     * @return The {@link Exception} which rose when this event occurred or {@code null} if none was thrown
     */
    public Exception getException()
    {
        return exception;
    }

    /**
     * @return the record for which the event occurred or {@code null}
     */
    public Record getRecord()
    {
        return record;
    }

    /**
     * Declared after the constructors but final, so each constructor assigns it exactly once
     * through getRootEvent.
     */
    private final MuleEvent rootEvent;

    public MuleEvent getRootEvent()
    {
        return rootEvent;
    }

    @Override
    public String toString()
    {
        // The owner job name and id come from the stored snapshot. The action is shown by the name
        // registered for it in the static block.
        return String.format("EVENT: %s {action = %s, BathJob = %s, Instance Id = %s}",
                      EVENT_NAME, getActionName(action), jobInstance.getOwnerJobName(), jobInstance.getId());
    }
}
