/*
 * Counts batch lifecycle notifications for tests to assert on. The notification system calls
 * onNotification, which skips anything that is not a BatchNotification, stores the notification,
 * checks that it carries an ImmutableBatchJobInstance and a root event, and then raises at most
 * one counter picked by the action code. The getters return those counts as they stand, and
 * reset() puts the listener back to its starting state. Counts add up across runs until reset() is
 * called.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.notification.BatchNotification;
import com.garletia.module.batch.api.notification.BatchNotificationListener;

import org.junit.Assert;
import org.mule.api.context.notification.ServerNotification;

/**
 * Counts batch notifications by action and keeps only the most recent one, so tests can assert how
 * often each lifecycle event fired.
 */
public class TestBatchNotificationListener implements BatchNotificationListener
{

    /**
     * Assigned in onNotification before the assertions run, so it still holds a notification whose
     * checks failed.
     */
    private BatchNotification notification = null;

    /**
     * Each counter rises by one for each notification with the matching action and goes down only
     * through reset().
     */
    private int inputPhaseBegin = 0;
    private int inputPhaseEnd = 0;
    private int inputPhaseFailed = 0;

    /**
     * loadPhaseProgress counts LOAD_PHASE_PROGRESS only. PROGRESS_UPDATE is counted apart in
     * progressUpdate.
     */
    private int loadPhaseBegin = 0;
    private int loadPhaseEnd = 0;
    private int loadPhaseFailed = 0;
    private int loadPhaseProgress = 0;

    /**
     * The job-level outcome counters below are separate from the step-level ones, so a test can
     * check job and step results on their own.
     */
    private int jobProcessRecordBegin = 0;
    private int jobFailedProcessRecords = 0;

    private int jobSuccessful = 0;
    private int jobStopped = 0;
    private int jobCancelled = 0;

    private int onCompleteBegin = 0;
    private int onCompleteEnd = 0;
    private int onCompleteFailed = 0;

    /**
     * Per-record step events, kept apart from the per-commit counters below.
     */
    private int stepRecordStart = 0;
    private int stepRecordEnd = 0;
    private int stepRecordFail = 0;

    private int stepCommitStart = 0;
    private int stepCommitEnd = 0;
    private int stepCommitFail =0 ;

    /**
     * Neither of these belongs to a phase group above. Each has its own branch in onNotification.
     */
    private int stepJobEnd = 0;
    private int progressUpdate = 0;



    /**
     * Because the branches form one else-if chain, a notification raises at most one counter. If
     * two action constants had the same value, only the earlier branch would count it.
     */
    @Override
    public void onNotification(ServerNotification notification)
    {
        // Other server notifications reach this listener too and are ignored without being
        // counted.
        if(!(notification instanceof BatchNotification))
            return;

        this.notification = (BatchNotification) notification;

        // Checked on every batch notification. A failed assertion here is thrown from inside the
        // notification callback rather than from the test method.
        Assert.assertTrue(this.notification.getJobInstance() instanceof ImmutableBatchJobInstance);
        // The root event must be present on every batch notification, whatever the action.
        Assert.assertNotNull(this.notification.getRootEvent());

        // Read from the same object that was just cast. An action matching none of the branches
        // below is stored as the last notification but counted nowhere.
        int action = notification.getAction();

        // Branch order decides only which counter wins when values are equal. Adding a new action
        // means adding a branch here, a field, a getter and a line in reset().
        if (action == BatchNotification.INPUT_PHASE_BEGIN)
            ++inputPhaseBegin;
        else if (action == BatchNotification.INPUT_PHASE_END)
            ++inputPhaseEnd;
        else if (action == BatchNotification.INPUT_PHASE_FAILED)
            ++inputPhaseFailed;
        else if (action == BatchNotification.JOB_PROCESS_RECORDS_BEGIN)
            ++jobProcessRecordBegin;
        else if (action == BatchNotification.JOB_SUCCESSFUL)
            ++jobSuccessful;
        else if (action == BatchNotification.JOB_PROCESS_RECORDS_FAILED)
            ++jobFailedProcessRecords;
        else if (action == BatchNotification.ON_COMPLETE_BEGIN)
            ++onCompleteBegin;
        else if (action == BatchNotification.ON_COMPLETE_END)
            ++onCompleteEnd;
        else if (action == BatchNotification.ON_COMPLETE_FAILED)
            ++onCompleteFailed;
        else if (action == BatchNotification.JOB_CANCELLED)
            ++jobCancelled;
        else if (action == BatchNotification.JOB_STOPPED)
            ++jobStopped;
        else if (action == BatchNotification.LOAD_PHASE_BEGIN)
            ++loadPhaseBegin;
        else if (action == BatchNotification.LOAD_PHASE_END)
            ++loadPhaseEnd;
        else if (action == BatchNotification.LOAD_PHASE_FAILED)
            ++loadPhaseFailed;
        else if (action == BatchNotification.LOAD_PHASE_PROGRESS)
            ++loadPhaseProgress;
        else if (action == BatchNotification.PROGRESS_UPDATE)
            ++progressUpdate;
        else if (action == BatchNotification.STEP_RECORD_START)
            ++stepRecordStart;
        else if (action == BatchNotification.STEP_RECORD_END)
            ++stepRecordEnd;
        else if (action == BatchNotification.STEP_RECORD_FAILED)
            ++stepRecordFail;
        else if (action == BatchNotification.STEP_JOB_END)
            ++stepJobEnd;
        else if (action == BatchNotification.STEP_COMMIT_START)
            ++stepCommitStart;
        else if (action == BatchNotification.STEP_COMMIT_FAILED)
            ++stepCommitFail;
        else if (action == BatchNotification.STEP_COMMIT_END)
            ++stepCommitEnd;

    }

    /**
     * Sets every counter and the last notification back to their initial values so one listener
     * can be reused between runs.
     */
    public void reset()
    {
        // Clears all 23 counters and the stored notification. A counter left out here would carry
        // its count into the next run.
        notification = null;
        inputPhaseBegin = 0;
        inputPhaseEnd = 0;
        inputPhaseFailed = 0;

        loadPhaseBegin = 0;
        loadPhaseEnd = 0;
        loadPhaseFailed = 0;
        loadPhaseProgress = 0;

        jobProcessRecordBegin = 0;
        jobFailedProcessRecords = 0;

        jobSuccessful = 0;
        jobStopped = 0;
        jobCancelled = 0;

        onCompleteBegin = 0;
        onCompleteEnd = 0;
        onCompleteFailed = 0;

        stepRecordStart = 0;
        stepRecordEnd = 0;
        stepRecordFail = 0;

        stepCommitStart = 0;
        stepCommitEnd = 0;
        stepCommitFail = 0;

        stepJobEnd = 0;
        progressUpdate = 0;
    }

    /**
     * Null until a batch notification arrives, and again after reset().
     */
    public BatchNotification getNotification()
    {
        return notification;
    }

    /**
     * Each getter returns the running count. For example, two LOAD_PHASE_BEGIN notifications with
     * no reset() in between make getLoadPhaseBegin() return 2.
     */
    public int getLoadPhaseBegin()
    {
        return loadPhaseBegin;
    }

    public int getLoadPhaseEnd()
    {
        return loadPhaseEnd;
    }

    public int getLoadPhaseFailed()
    {
        return loadPhaseFailed;
    }

    public int getLoadPhaseProgress()
    {
        return loadPhaseProgress;
    }

    public int getJobProcessRecordBegin()
    {
        return jobProcessRecordBegin;
    }

    public int getJobFailedProcessRecords()
    {
        return jobFailedProcessRecords;
    }

    public int getInputPhaseBegin()
    {
        return inputPhaseBegin;
    }

    public int getInputPhaseEnd()
    {
        return inputPhaseEnd;
    }

    public int getInputPhaseFailed()
    {
        return inputPhaseFailed;
    }

    public int getOnCompleteBegin()
    {
        return onCompleteBegin;
    }

    public int getOnCompleteEnd()
    {
        return onCompleteEnd;
    }

    public int getOnCompleteFailed()
    {
        return onCompleteFailed;
    }

    /**
     * Counts JOB_SUCCESSFUL only. A failed job shows up in getJobFailedProcessRecords(),
     * getJobStopped() or getJobCancelled() instead.
     */
    public int getJobSuccessful()
    {
        return jobSuccessful;
    }

    public int getJobStopped()
    {
        return jobStopped;
    }

    public int getJobCancelled()
    {
        return jobCancelled;
    }

    public int getProgressUpdate()
    {
        return progressUpdate;
    }

    public int getStepRecordStart()
    {
        return stepRecordStart;
    }

    public int getStepRecordEnd()
    {
        return stepRecordEnd;
    }

    public int getStepRecordFail()
    {
        return stepRecordFail;
    }

    /**
     * Commit counts are kept apart from record counts, so start, end and failure can be compared
     * for each commit block.
     */
    public int getStepCommitStart()
    {
        return stepCommitStart;
    }

    public int getStepCommitEnd()
    {
        return stepCommitEnd;
    }

    public int getStepCommitFail()
    {
        return stepCommitFail;
    }

    /**
     * Counts STEP_JOB_END notifications. No other action raises this counter.
     */
    public int getStepJobEnd()
    {
        return stepJobEnd;
    }

}
