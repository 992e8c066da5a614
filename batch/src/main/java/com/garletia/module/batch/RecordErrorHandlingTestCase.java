/*
 * Runs batch jobs defined in record-error-handling-config.xml and checks how failures in the
 * input, load, step, commit and on-complete phases are recorded. Each test starts a named job with
 * doTest. Where the job keeps running after doTest returns, the test waits on awaitJobTermination.
 * It then checks the job outcome, the records gathered in resultRecords, the job instance store
 * and the counters kept by the inherited notification listener. The class also implements
 * Callable: onCall counts each call in a static field that is reset before every test, so tests
 * can assert how often it ran.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.exception.BatchException;
import com.garletia.module.batch.record.Record;
import com.garletia.module.batch.reporting.StepExceptionReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.collections.CollectionUtils;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mule.api.MessagingException;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;
import org.mule.tck.functional.FlowAssert;

/**
 * Implements Callable so that each call through onCall is counted before the inherited handling
 * runs; test methods assert that count through timesInvoked.
 */
public class RecordErrorHandlingTestCase extends AbstractBatchTestCase implements Callable
{

    /**
     * Static, so the count is shared across instances; doSetUp zeroes it so that calls made during
     * one test never show up in the next test's assertions.
     */
    private static int timesInvoked = 0;

    @Override
    protected void doSetUp() throws Exception
    {
        // The base setup runs first and the counter is reset afterwards, so any onCall made during
        // the base setup is not counted.
        super.doSetUp();
        timesInvoked = 0;
    }

    protected String getConfigFile()
    {
        // Every job name passed to doTest or looked up in the registry in this class must be
        // defined in this configuration.
        return "record-error-handling-config.xml";
    }

    @Test
    public void noPartialErrorHandling() throws Exception {
        // Expects the job to fail without onCall ever being reached, then reads the failed records
        // back from the job instance store of the job's batch engine.
        String jobName = "noPartialErrorHandling";
        List<String> testPayload = createTestPayload();
        BatchJobInstanceAdapter jobInstance = doTest(jobName, testPayload);
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());
        Assert.assertEquals(0, timesInvoked);

        // Looks the job up by name in the Mule registry to reach the store that its batch engine
        // keeps.
        DefaultBatchJob job = muleContext.getRegistry().get(jobName);
        Assert.assertNotNull(job);

        // Walks the failed records stored for this instance; each one must report errors, so a
        // record stored as failed with no error attached fails the test.
        Iterator<Record> it = job.getBatchEngine().getJobInstanceStore().getFailedRecords(jobInstance);
        while (it.hasNext())
        {
            Record record = it.next();
            Assert.assertTrue(record.hasErrors());
        }

        //listener notification assertions
        Assert.assertEquals(1, listener.getInputPhaseBegin());
        Assert.assertEquals(1, listener.getInputPhaseEnd());
        Assert.assertEquals(0, listener.getInputPhaseFailed());

        // Record processing begins once and the job ends in the failed-records state rather than
        // success, cancel or stop; any count above zero is accepted for the failures.
        Assert.assertEquals(1, listener.getJobProcessRecordBegin());
        Assert.assertEquals(0, listener.getJobSuccessful());
        Assert.assertEquals(0, listener.getJobCancelled());
        Assert.assertTrue(listener.getJobFailedProcessRecords() > 0);
        Assert.assertEquals(0, listener.getJobStopped());

        Assert.assertEquals(1, listener.getLoadPhaseBegin());
        Assert.assertEquals(1, listener.getLoadPhaseEnd());
        Assert.assertEquals(0, listener.getLoadPhaseFailed());

        // On-complete still begins and ends once without failing, even though records failed.
        Assert.assertEquals(1, listener.getOnCompleteBegin());
        Assert.assertEquals(1, listener.getOnCompleteEnd());
        Assert.assertEquals(0, listener.getOnCompleteFailed());

        Assert.assertEquals(0, listener.getInputPhaseFailed());

        // The payload size is only a lower bound, because a record can start more than one step.
        Assert.assertTrue(listener.getStepRecordStart() >= testPayload.size());
        Assert.assertTrue(listener.getStepRecordFail() > 0);
    }

    @Test
    public void partialErrorHandling() throws Exception
    {
        // Every input record must come back in resultRecords, and each must carry a BatchException
        // recorded for failureStep.
        List<String> testPayload = createTestPayload();
        doTest("partialErrorHandling", testPayload);
        awaitJobTermination();

        Assert.assertFalse(this.wasJobSuccessful());

        Assert.assertEquals(testPayload.size(), resultRecords.size());
        assertExceptions(resultRecords, true);
    }

    @Test
    public void partialErrorHandlingWithSeveralSteps() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("partialErrorHandlingWithSeveralSteps", testPayload);
        awaitJobTermination();

        Assert.assertFalse(this.wasJobSuccessful());

        Assert.assertEquals(testPayload.size(), resultRecords.size());
        assertExceptions(resultRecords, true);
        // The records must also pass assertRecordsUpperCasePipes, so processing done outside the
        // failing step still shows on them.
        assertRecordsUpperCasePipes(resultRecords);

        // Two step job ends mean two steps: each record starts both, fails once and ends once, so
        // a payload of n records gives 2n starts, n fails and n ends.
        Assert.assertEquals(testPayload.size() * 2, listener.getStepRecordStart());
        Assert.assertEquals(testPayload.size(), listener.getStepRecordFail());
        Assert.assertEquals(testPayload.size(), listener.getStepRecordEnd());
        Assert.assertEquals(2, listener.getStepJobEnd());

        Assert.assertEquals(1, listener.getOnCompleteBegin());
        Assert.assertEquals(1, listener.getOnCompleteEnd());
        Assert.assertEquals(0, listener.getOnCompleteFailed());
    }

    @Test
    public void partialErrorHandlingWithSkipSteps() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("partialErrorHandlingWithSkipSteps", testPayload);
        awaitJobTermination();

        Assert.assertFalse(this.wasJobSuccessful());

        Assert.assertEquals(testPayload.size(), resultRecords.size());
        assertExceptions(resultRecords, true);
        for (Record record : resultRecords)
        {
            // Every record's payload must still equal "first step", so nothing after the failure
            // changes a failed record.
            Assert.assertEquals("first step", record.getPayload());
        }

        Assert.assertEquals(testPayload.size() * 2, listener.getStepRecordStart());
        Assert.assertEquals(testPayload.size(), listener.getStepRecordFail());
        Assert.assertEquals(testPayload.size(), listener.getStepRecordEnd());
        Assert.assertEquals(2, listener.getStepJobEnd());

        Assert.assertEquals(1, listener.getOnCompleteBegin());
        Assert.assertEquals(1, listener.getOnCompleteEnd());
        Assert.assertEquals(0, listener.getOnCompleteFailed());
    }

    @Test
    public void onlyTwoFailuresAllowed() throws Exception
    {
       // 100 records, all "fail", sent to the job that also runs the two-failure scenarios.
       List<String> testPayload = new ArrayList<String>();
        for (int i = 0; i < 100; i++)
        {
            testPayload.add("fail");
        }

        //complete failure, job shouldn't run
        doTest("justTwoFailuresAllowed", testPayload);
        awaitJobTermination();

        Assert.assertFalse(this.wasJobSuccessful());
        // With every record failing, onCall is never called.
        Assert.assertEquals(0, timesInvoked);

        //listener notification assertions
        Assert.assertEquals(1, listener.getInputPhaseBegin());
        Assert.assertEquals(1, listener.getInputPhaseEnd());
        Assert.assertEquals(0, listener.getInputPhaseFailed());

        // Records still begin processing once and the job ends in the failed-records state, yet
        // on-complete begins and ends once.
        Assert.assertEquals(1, listener.getJobProcessRecordBegin());
        Assert.assertEquals(0, listener.getJobSuccessful());
        Assert.assertEquals(0, listener.getJobCancelled());
        Assert.assertTrue(listener.getJobFailedProcessRecords() > 0);
        Assert.assertEquals(0, listener.getJobStopped());

        Assert.assertEquals(1, listener.getLoadPhaseBegin());
        Assert.assertEquals(1, listener.getLoadPhaseEnd());
        Assert.assertEquals(0, listener.getLoadPhaseFailed());

        Assert.assertEquals(0, listener.getOnCompleteFailed());

        Assert.assertEquals(0, listener.getInputPhaseFailed());

        Assert.assertEquals(1, listener.getOnCompleteBegin());
        Assert.assertEquals(1, listener.getOnCompleteEnd());
        Assert.assertEquals(0, listener.getOnCompleteFailed());
    }

    @Test
    public void exactlyTwoFailures() throws Exception
    {
        // Two failing records followed by 50 "ok" ones, 52 in all; exactly two failures still
        // leave wasJobSuccessful false.
        List<String> testPayload = new ArrayList<String>();
        testPayload.add("fail");
        testPayload.add("fail");

        for (int i = 0; i < 50; i++)
        {
            testPayload.add("ok");
        }

        doTest("justTwoFailuresAllowed", testPayload);
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());

        //listener notification assertions
        Assert.assertEquals(1, listener.getJobProcessRecordBegin());
        Assert.assertEquals(0, listener.getJobSuccessful());
        Assert.assertEquals(0, listener.getJobCancelled());
        // Exactly one failed-records notification for the job, while both steps still report a job
        // end.
        Assert.assertEquals(1, listener.getJobFailedProcessRecords());
        Assert.assertEquals(0, listener.getJobStopped());


        Assert.assertEquals(1, listener.getLoadPhaseBegin());
        Assert.assertEquals(1, listener.getLoadPhaseEnd());
        Assert.assertEquals(0, listener.getLoadPhaseFailed());

        Assert.assertEquals(2, listener.getStepJobEnd());

        Assert.assertEquals(0, listener.getOnCompleteFailed());

        Assert.assertEquals(0, listener.getInputPhaseFailed());
    }

    @Test
    public void onlyOneFailure() throws Exception
    {
        // One "fail" plus 100 "ok" records, 101 in all; a single failure is enough to make the job
        // unsuccessful, with the same notification counts as in the two-failure case.
        List<String> testPayload = new ArrayList<String>();
        testPayload.add("fail");

        for (int i = 0; i < 100; i++)
        {
            testPayload.add("ok");
        }

        doTest("justTwoFailuresAllowed", testPayload);
        awaitJobTermination();

        Assert.assertFalse(this.wasJobSuccessful());

        //listener notification assertions
        Assert.assertEquals(1, listener.getJobProcessRecordBegin());
        Assert.assertEquals(0, listener.getJobSuccessful());
        Assert.assertEquals(0, listener.getJobCancelled());
        Assert.assertEquals(1, listener.getJobFailedProcessRecords());
        Assert.assertEquals(0, listener.getJobStopped());


        Assert.assertEquals(1, listener.getLoadPhaseBegin());
        Assert.assertEquals(1, listener.getLoadPhaseEnd());
        Assert.assertEquals(0, listener.getLoadPhaseFailed());

        Assert.assertEquals(2, listener.getStepJobEnd());

        Assert.assertEquals(0, listener.getOnCompleteFailed());

        Assert.assertEquals(0, listener.getInputPhaseFailed());

    }

    @Test
    public void cleanupOnLoadFailure() throws Exception
    {
        String jobName = "noPartialErrorHandling";

        try
        {
            // A String in place of a List makes the load phase fail, so doTest must throw;
            // reaching Assert.fail means it did not.
            doTest(jobName, "i'm not a list");
            Assert.fail("Load phase should have failed");
        }
        catch (MessagingException e)
        {
            // The MessagingException wraps a BatchException carrying the job instance, which is
            // how the instance is reached here, since doTest never returns it.
            Assert.assertTrue(e.getCause() instanceof BatchException);

            BatchException be = (BatchException) e.getCause();

            DefaultBatchJob job = muleContext.getRegistry().get(jobName);
            Assert.assertNotNull(job);

            // The stepping queue of that instance must be empty after the failed load, and no
            // record processing or step job end may be notified.
            Assert.assertEquals(0L, getSteppingQueueSize((BatchJobInstanceAdapter) be.getJobInstance()));

            Assert.assertEquals(0, listener.getJobProcessRecordBegin());
            Assert.assertEquals(0, listener.getJobSuccessful());
            Assert.assertEquals(0, listener.getJobCancelled());
            Assert.assertEquals(0, listener.getJobFailedProcessRecords());
            Assert.assertEquals(0, listener.getJobStopped());

            // Load begins once and fails once without ever ending.
            Assert.assertEquals(1, listener.getLoadPhaseBegin());
            Assert.assertEquals(0, listener.getLoadPhaseEnd());
            Assert.assertEquals(1, listener.getLoadPhaseFailed());

            Assert.assertEquals(0, listener.getStepJobEnd());

            Assert.assertEquals(0, listener.getOnCompleteFailed());
            Assert.assertEquals(0, listener.getInputPhaseFailed());
        }
    }

    @Test
    public void noRecordsStoredIfEverythingSuccessful() throws Exception
    {
        String jobName = "justTwoFailuresAllowed";

        List<String> testPayload = createTestPayload();
        // Uses the default test payload, on which this job succeeds.
        BatchJobInstanceAdapter jobInstance = doTest("justTwoFailuresAllowed", testPayload);
        awaitJobTermination();

        Assert.assertTrue(this.wasJobSuccessful());
        // Pauses a second after termination before reading the store, giving any work still
        // finishing after termination is signalled time to complete.
        Thread.sleep(1000L);

        DefaultBatchJob job = muleContext.getRegistry().get("justTwoFailuresAllowed");
        Assert.assertNotNull(job);

        Iterator<Record> it = job.getBatchEngine().getJobInstanceStore().getFailedRecords(jobInstance);
        // A successful run leaves no failed records in the store for this instance.
        Assert.assertFalse(it.hasNext());
    }

    @Test
    public void queuesEmptyIfSuccessful() throws Exception
    {
        String jobName = "justTwoFailuresAllowed";

        List<String> testPayload = createTestPayload();
        BatchJobInstanceAdapter jobInstance = doTest("justTwoFailuresAllowed", testPayload);
        awaitJobTermination();

        Assert.assertTrue(this.wasJobSuccessful());
        Thread.sleep(1000L);

        // Every record has left the stepping queue once a successful run is over.
        Assert.assertEquals(0L, getSteppingQueueSize(jobInstance));
    }

    @Test
    public void queuesEmptyIfFailed() throws Exception
    {
        String jobName = "justTwoFailuresAllowed";

        // Two failures plus 10 "ok" records, 12 in all, make the job fail, yet the stepping queue
        // must still end empty.
        List<String> testPayload = new ArrayList<String>();
        testPayload.add("fail");
        testPayload.add("fail");

        for (int i = 0; i < 10; i++)
        {
            testPayload.add("ok");
        }

        BatchJobInstanceAdapter jobInstance = doTest("justTwoFailuresAllowed", testPayload);
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());
        Thread.sleep(1000L);

        DefaultBatchJob job = muleContext.getRegistry().get("justTwoFailuresAllowed");
        Assert.assertNotNull(job);

        Assert.assertEquals(0L, getSteppingQueueSize(jobInstance));
    }

    @Test
    public void partialErrorHandlingInCommit() throws Exception
    {
        // Commits are counted in blocks of 10 records here: 100 records give 100 / 10 = 10 commit
        // starts, all 10 fail and none end.
        int payloadSize = 100;
        doTest("partialErrorHandlingInCommit", createRandomPayload(payloadSize));
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());

        Assert.assertFalse(CollectionUtils.isEmpty(resultRecords));
        assertRecordsUpperCasePipes(resultRecords);
        for (Record record : resultRecords)
        {
            // Each collected record fails only at commitStep: its exception is stored under that
            // step name and its failed step count is 1.
            Assert.assertNotNull(record.getExceptionForStep("commitStep"));
            Assert.assertEquals(1, record.getFailedStepsCount());
        }

        int commitBatches = payloadSize / 10;
        Assert.assertEquals(commitBatches, listener.getStepCommitStart());
        Assert.assertEquals(commitBatches, listener.getStepCommitFail());
        Assert.assertEquals(0, listener.getStepCommitEnd());
    }

    @Test
    public void partialErrorHandlingInCommitAsLastStep() throws Exception
    {
        int payloadSize = 100;
        doTest("partialErrorHandlingInCommitAsLastStep", createRandomPayload(payloadSize));
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());

        Assert.assertFalse(CollectionUtils.isEmpty(resultRecords));
        for (Record record : resultRecords)
        {
            Assert.assertNotNull(record.getExceptionForStep("commitStep"));
            Assert.assertEquals(1, record.getFailedStepsCount());
        }

        // The same 10 commit blocks are expected when the commit step is the last step.
        int commitBatches = payloadSize / 10;
        Assert.assertEquals(commitBatches, listener.getStepCommitStart());
        Assert.assertEquals(commitBatches, listener.getStepCommitFail());
        Assert.assertEquals(0, listener.getStepCommitEnd());
    }

    @Test
    public void exactlyTenFailuresInCommit() throws Exception
    {
        // 99 random records plus "fail" inserted at index 0 make 100, so commitBatches is 100 / 10
        // = 10.
        List<String> testPayload = createRandomPayload(99);
        testPayload.add(0, "fail");
        doTest("onlyTenFailuresInCommit", testPayload);
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());

        Assert.assertFalse(CollectionUtils.isEmpty(resultRecords));
        assertRecordsUpperCasePipes(resultRecords);
        int failedCount = 0;
        for (Record record : resultRecords)
        {
            // Only records carrying a commitStep exception are counted; records from blocks that
            // committed are skipped.
            if (record.getExceptionForStep("commitStep") != null)
            {
                Assert.assertEquals(1, record.getFailedStepsCount());
                failedCount++;
            }
        }

        int commitSize = 10;
        int commitBatches = testPayload.size() / commitSize;
        // Ten failed records match one failed block of 10: of the 10 commit starts, 9 end and 1
        // fails.
        Assert.assertEquals(10, failedCount);
        Assert.assertEquals(commitBatches, listener.getStepCommitStart());
        Assert.assertEquals(commitBatches - 1, listener.getStepCommitEnd());
        Assert.assertEquals(1, listener.getStepCommitFail());
    }

    @Test
    public void reportExceptionsInCommit() throws Exception
    {
        // The mock replaces the exception reporter on each commit of the registered job before the
        // run starts, because that job object is the one the run below uses.
        StepExceptionReporter reporter = Mockito.mock(StepExceptionReporter.class);
        BatchJobAdapter job = muleContext.getRegistry().lookupObject("onlyTenFailuresInCommit");
        for (BatchStep step : job.getSteps())
        {
            BatchStepCommit commit = ((BatchStepAdapter) step).getBatchStepCommit();
            // Steps without a commit return null and are left alone.
            if (commit != null)
            {
                commit.setExceptionReporter(reporter);
            }
        }

        // Reuses the ten-failure commit scenario, so all of its assertions run as well.
        exactlyTenFailuresInCommit();

        // verify without a times argument expects exactly one call, which matches the single
        // failed commit block.
        Mockito.verify(reporter).report(Matchers.any(BatchJobInstanceAdapter.class), Matchers.any(Exception.class));
    }

    @Test
    public void exactlyTenFailuresInCommitAsLastStep() throws Exception
    {
        // 100 random records plus one "fail" make 101, yet exactly 10 records must carry a
        // commitStep exception.
        List<String> testPayload = createRandomPayload(100);
        testPayload.add(0, "fail");
        doTest("onlyTenFailuresInCommitAsLastStep", testPayload);
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());

        Assert.assertFalse(CollectionUtils.isEmpty(resultRecords));
        int failedCount = 0;
        for (Record record : resultRecords)
        {
            if (record.getExceptionForStep("commitStep") != null)
            {
                Assert.assertEquals(1, record.getFailedStepsCount());
                failedCount++;
            }
        }

        Assert.assertEquals(10, failedCount);
    }

    @Test
    public void moreThanTenFailuresInCommit() throws Exception
    {
        // 100 random records with "fail" inserted at index 0 and then at index 40, 102 in all; if
        // records are committed in order in blocks of 10, the two failures fall in different
        // blocks.
        List<String> testPayload = createRandomPayload(100);
        testPayload.add(0, "fail");
        testPayload.add(40, "fail");


        doTest("moreThanTenFailuresInCommit", testPayload);
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());
        // onCall must be called exactly twice during this run.
        Assert.assertEquals(2, timesInvoked);
    }

    @Test
    public void moreThanTenFailuresInCommitAsLastStep() throws Exception
    {
        List<String> testPayload = createRandomPayload(100);
        testPayload.add(0, "fail");
        testPayload.add(40, "fail");

        doTest("moreThanTenFailuresInCommitAsLastStep", testPayload);
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());
        Assert.assertEquals(2, timesInvoked);
    }

    @Test
    public void onlyFailureStepNeverRuns() throws Exception
    {
        // The job succeeds and the records pass assertUpperCasePipes.
        doTest("onlyFailureStepNeverRuns", createTestPayload());
        awaitJobTermination();
        Assert.assertTrue(this.wasJobSuccessful());
        assertUpperCasePipes();
    }

    @Test
    public void onlyFailureStep() throws Exception
    {
        // The same check on a failing run: the records must pass assertUpperCasePipes even though
        // the job fails.
        doTest("onlyFailureStep", createTestPayload());
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());
        assertUpperCasePipes();
    }

    @Test
    public void expressionGoesAfterPolicy() throws Exception
    {
        doTest("expressionGoesAfterPolicy", createTestPayload());
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());
        assertUpperCasePipes();
    }

    @Test
    public void acceptExpressionGoesAfterPolicy() throws Exception
    {
        doTest("acceptExpressionGoesAfterPolicy", createTestPayload());
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());
        assertUpperCasePipes();
    }

    @Test
    public void failedOnInput() throws Exception
    {
        // The job fails in its input phase: status FAILED_INPUT, an input exception on the result,
        // and onCall called once.
        BatchJobInstance jobInstance = doTest("failedOnInput", createTestPayload());
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());

        Assert.assertEquals(BatchJobInstanceStatus.FAILED_INPUT, jobInstance.getStatus());
        Assert.assertNotNull(jobInstance.getResult().getInputPhaseException());

        Assert.assertTrue(jobInstance.getResult().isFailedOnInputPhase());
        Assert.assertEquals(1, timesInvoked);

        Assert.assertEquals(1, listener.getInputPhaseBegin());
        Assert.assertEquals(1, listener.getInputPhaseFailed());
        Assert.assertEquals(0, listener.getInputPhaseEnd());

        Assert.assertEquals(0, listener.getJobProcessRecordBegin());
        Assert.assertEquals(0, listener.getJobSuccessful());
        Assert.assertEquals(0, listener.getJobCancelled());
        Assert.assertEquals(0, listener.getJobFailedProcessRecords());
        Assert.assertEquals(0, listener.getJobStopped());

        // After an input failure, no load phase, record processing or step job end is notified.
        Assert.assertEquals(0, listener.getLoadPhaseBegin());
        Assert.assertEquals(0, listener.getLoadPhaseEnd());
        Assert.assertEquals(0, listener.getLoadPhaseFailed());

        Assert.assertEquals(0, listener.getStepJobEnd());
        Assert.assertEquals(0, listener.getOnCompleteFailed());

        Assert.assertEquals(1, listener.getInputPhaseFailed());
    }

    @Test
    public void failedOnLoading() throws Exception
    {
        String jobName = "failedOnLoading";
        BatchJobInstanceAdapter jobInstance = null;
        try
        {
            // A String payload makes loading fail, so doTest throws before returning. The instance
            // is then taken as the first one the store lists under the job name.
            jobInstance = doTest(jobName, "i'm not a list");
            Assert.fail("was expecting a failure");
        }
        catch (MessagingException e)
        {
            //expected
            jobInstance = (BatchJobInstanceAdapter) jobInstanceStore.getJobInstances(jobName).next();
            Assert.assertEquals(BatchJobInstanceStatus.FAILED_LOADING, jobInstance.getStatus());
        }
    }

    @Test
    public void failedInOnComplete() throws Exception
    {
        BatchJobInstanceAdapter jobInstance = doTest("failedInOnComplete", createTestPayload());
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());
        // Re-reads the instance, because its status is set by on-complete, which runs after doTest
        // returns.
        jobInstance = getUpdatedInstance(jobInstance);

        Assert.assertEquals(BatchJobInstanceStatus.FAILED_ON_COMPLETE, jobInstance.getStatus());
        Assert.assertNotNull(jobInstance.getResult().getOnCompletePhaseException());
        Assert.assertTrue(jobInstance.getResult().isFailedOnCompletePhase());

        Assert.assertEquals(1, listener.getInputPhaseBegin());
        Assert.assertEquals(1, listener.getInputPhaseEnd());
        Assert.assertEquals(0, listener.getInputPhaseFailed());

        // Records process without a failed-records notification; only on-complete fails, beginning
        // once, failing once and never ending.
        Assert.assertEquals(1, listener.getJobProcessRecordBegin());
        Assert.assertEquals(0, listener.getJobSuccessful());
        Assert.assertEquals(0, listener.getJobCancelled());
        Assert.assertEquals(0, listener.getJobFailedProcessRecords());
        Assert.assertEquals(0, listener.getJobStopped());

        Assert.assertEquals(1, listener.getLoadPhaseBegin());
        Assert.assertEquals(1, listener.getLoadPhaseEnd());
        Assert.assertEquals(0, listener.getLoadPhaseFailed());

        Assert.assertEquals(1, listener.getStepJobEnd());
        Assert.assertEquals(1, listener.getOnCompleteBegin());
        Assert.assertEquals(1, listener.getOnCompleteFailed());
        Assert.assertEquals(0, listener.getOnCompleteEnd());
    }

    @Test
    public void failedOnInputAndInOnComplete() throws Exception
    {
        // There is no awaitJobTermination here: the status and both exceptions are read at once,
        // so they must already be set when doTest returns.
        BatchJobInstance jobInstance = doTest("failedOnInputAndInOnComplete", createTestPayload());

        Assert.assertEquals(BatchJobInstanceStatus.FAILED_INPUT, jobInstance.getStatus());
        Assert.assertNotNull(jobInstance.getResult().getInputPhaseException());
        Assert.assertNotNull(jobInstance.getResult().getOnCompletePhaseException());
        Assert.assertTrue(jobInstance.getResult().isFailedOnCompletePhase());
        Assert.assertTrue(jobInstance.getResult().isFailedOnInputPhase());

        Assert.assertEquals(1, listener.getInputPhaseBegin());
        Assert.assertEquals(1, listener.getInputPhaseFailed());
        Assert.assertEquals(0, listener.getInputPhaseEnd());

        Assert.assertEquals(0, listener.getJobProcessRecordBegin());
        Assert.assertEquals(0, listener.getJobSuccessful());
        Assert.assertEquals(0, listener.getJobCancelled());
        Assert.assertEquals(0, listener.getJobFailedProcessRecords());
        Assert.assertEquals(0, listener.getJobStopped());

        Assert.assertEquals(0, listener.getLoadPhaseBegin());
        Assert.assertEquals(0, listener.getLoadPhaseEnd());
        Assert.assertEquals(0, listener.getLoadPhaseFailed());

        //step job didn't start
        Assert.assertEquals(0, listener.getStepJobEnd());

        // On-complete still begins after the input failure, and then fails.
        Assert.assertEquals(1, listener.getOnCompleteFailed());

        Assert.assertEquals(1, listener.getOnCompleteBegin());
        Assert.assertEquals(1, listener.getOnCompleteFailed());
        Assert.assertEquals(0, listener.getOnCompleteEnd());
    }

    @Test
    public void failOnStepsFireOnComplete() throws Exception
    {
        /*
        Records fail in the steps. Assert that the onComplete is
        triggered exactly once
         */
        BatchJobInstance jobInstance = doTest("failOnStepsFireOnComplete", createTestPayload());
        // Records fail inside the steps; the run must end as FAILED_PROCESS_RECORDS, while
        // on-complete still begins and ends once without failing.
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());
        jobInstance = getUpdatedInstance(jobInstance);
        Assert.assertEquals(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS, jobInstance.getStatus());

        Assert.assertEquals(1, listener.getJobProcessRecordBegin());
        Assert.assertEquals(0, listener.getJobSuccessful());
        Assert.assertEquals(0, listener.getJobCancelled());
        Assert.assertTrue(listener.getJobFailedProcessRecords() > 0);
        Assert.assertEquals(0, listener.getJobStopped());

        Assert.assertEquals(1, listener.getLoadPhaseBegin());
        Assert.assertEquals(1, listener.getLoadPhaseEnd());
        Assert.assertEquals(0, listener.getLoadPhaseFailed());

        Assert.assertEquals(1, listener.getOnCompleteBegin());
        Assert.assertEquals(1, listener.getOnCompleteEnd());
        Assert.assertEquals(0, listener.getOnCompleteFailed());

        Assert.assertEquals(0, listener.getInputPhaseFailed());
    }

    @Test
    public void melErrorFunctions() throws Exception
    {
        doTest("melErrorFunctions", createTestPayload());
        awaitJobTermination();
        Assert.assertFalse(this.wasJobSuccessful());
        // FlowAssert.verify checks the assertions registered for the flow with this name.
        FlowAssert.verify("melErrorFunctions");
    }

    @Test
    public void melErrorFunctionsWithoutErrors() throws Exception
    {
        doTest("melErrorFunctionsWithoutErrors", createTestPayload());
        awaitJobTermination();
        Assert.assertTrue(this.wasJobSuccessful());
        // The same check on a run with no record errors, where the job succeeds.
        FlowAssert.verify("melErrorFunctionsWithoutErrors");
    }

    @Override
    public Object onCall(MuleEventContext eventContext) throws Exception
    {
        // Counts the call before the inherited handling, so the count rises even if super.onCall
        // throws.
        timesInvoked++;
        return super.onCall(eventContext);
    }

    /**
     * Checks each record against the expected error flag and requires an exception under
     * failureStep, whatever the flag is: a BatchException whose cause is a MessagingException.
     */
    private void assertExceptions(List<Record> records, boolean failed)
    {
        for (Record record : records)
        {
            Assert.assertEquals(failed, record.hasErrors());
            Exception e = record.getExceptionForStep("failureStep");
            Assert.assertNotNull(e);
            Assert.assertTrue(e instanceof BatchException);
            // isAssignableFrom on the cause's class accepts MessagingException itself or any
            // subclass of it.
            Assert.assertTrue(MessagingException.class.isAssignableFrom(e.getCause().getClass()));
        }
    }
}
