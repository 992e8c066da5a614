/*
 * Runs jobs from batch-result-config.xml on generated payloads and checks the counts in the
 * finished job's result: total, successful and failed records, plus per-step counts for the job
 * where every record passes. The tests that expect failures put payloads of "fail" among the
 * records, at the end of the list or at the start, and expect exactly those records to be counted
 * as failed.
 */
package com.garletia.module.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.BatchStepResult;

import java.util.List;

import org.junit.Test;

public class BatchResultTestCase extends AbstractBatchTestCase
{

    @Override
    protected String getConfigFile()
    {
        return "batch-result-config.xml";
    }

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
    }

    @Test
    public void allSuccessful() throws Exception
    {
        List<String> testPayload = createRandomPayload(100);
        // The job name is passed exactly as the configuration spells it.
        BatchJobInstance jobInstance = doTest("AllSucessful", testPayload);
        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        // Fetches the instance again after the job has terminated; every later check reads the
        // result from this fetched copy.
        jobInstance = getUpdatedInstance(jobInstance);
        BatchJobResult result = jobInstance.getResult();
        assertNotNull(result);

        assertEquals(jobInstance.getId(), result.getBatchJobInstanceId());
        assertEquals(testPayload.size(), result.getTotalRecords());
        assertEquals(testPayload.size(), result.getSuccessfulRecords());
        assertEquals(0, result.getFailedRecords());

        // All 100 records pass both named steps, so each step reports 100 received, 100 successful
        // and 0 failed.
        BatchStepResult stepResult = result.getResultForStep("failureStep");
        assertEquals(testPayload.size(), stepResult.getReceivedRecords());
        assertEquals(testPayload.size(), stepResult.getSuccessfulRecords());
        assertEquals(0, stepResult.getFailedRecords());

        stepResult = result.getResultForStep("unreachable");
        assertEquals(testPayload.size(), stepResult.getReceivedRecords());
        assertEquals(testPayload.size(), stepResult.getSuccessfulRecords());
        assertEquals(0, stepResult.getFailedRecords());
    }

    @Test
    public void allFailed() throws Exception
    {
        List<String> testPayload = createRandomPayload(100);
        BatchJobInstance jobInstance = doTest("AllFailed", testPayload);
        awaitJobTermination();

        assertFalse(wasJobSuccessful());
        BatchJobResult result = getUpdatedInstance(jobInstance).getResult();
        assertNotNull(result);

        assertEquals(testPayload.size(), result.getTotalRecords());
        assertEquals(0, result.getSuccessfulRecords());
        assertEquals(testPayload.size(), result.getFailedRecords());
    }

    @Test
    public void someFailedInMiddleStep() throws Exception
    {
        int total = 100;
        int failed = 30;
        int successful = total - failed;

        // Builds 70 random records and then appends 30 "fail" records at the end, giving 100
        // records that should split into 70 successful and 30 failed.
        List<String> testPayload = createRandomPayload(total - failed);
        for (int i = 0; i < failed; i++)
        {
            testPayload.add("fail");
        }

        BatchJobInstance jobInstance = doTest("SomeFailedInMiddleStep", testPayload);
        awaitJobTermination();

        assertFalse(wasJobSuccessful());
        BatchJobResult result = getUpdatedInstance(jobInstance).getResult();
        assertNotNull(result);

        assertEquals(testPayload.size(), result.getTotalRecords());
        assertEquals(successful, result.getSuccessfulRecords());
        assertEquals(failed, result.getFailedRecords());
    }

    @Test
    public void someFailedInCommit() throws Exception
    {
        int total = 100;
        int failed = 30;
        int successful = total - failed;
        // Same counts as the middle-step test, but each "fail" is inserted at index 0, so the list
        // starts with the 30 failing records and ends with the 70 random ones.
        List<String> testPayload = createRandomPayload(total - failed);
        for (int i = 0; i < failed; i++)
        {
            testPayload.add(0, "fail");
        }

        BatchJobInstance jobInstance = doTest("SomeFailedInCommit", testPayload);
        awaitJobTermination();

        assertFalse(wasJobSuccessful());
        BatchJobResult result = getUpdatedInstance(jobInstance).getResult();
        assertNotNull(result);

        assertEquals(testPayload.size(), result.getTotalRecords());
        assertEquals(successful, result.getSuccessfulRecords());
        assertEquals(failed, result.getFailedRecords());
    }
}
