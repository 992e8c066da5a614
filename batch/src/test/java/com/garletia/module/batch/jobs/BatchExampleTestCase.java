/*
 * Deploys the example app in a fresh working directory and starts the numbers job over 15 values
 * through an HTTP request. The test then polls the batch manager until the instance leaves the
 * executable states or 20 s pass, and checks the final status and counts.
 */
package com.garletia.module.batch.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.api.BatchManager;

import java.nio.file.Files;

import org.junit.Test;
import org.mule.module.launcher.Launcher;
import org.mule.tck.AppRunner;
import org.mule.tck.AppRunner.Response;

/**
 * The example app: a request runs its job over 1..N; the multiples of seven fail the second step.
 */
public class BatchExampleTestCase
{
    @Test
    public void aRequestRunsTheJobToItsEnd() throws Exception
    {
        // A new temporary working directory keeps anything stored by earlier runs out of this
        // deployment.
        System.setProperty(Launcher.WORKING_DIR, Files.createTempDirectory("batch-example").toString());
        try (AppRunner app = new AppRunner("../examples/batch.xml", "batch.port"))
        {
            Response response = app.get("/batch/numbers?count=15");
            // The reply still says EXECUTING, so the request returns before record processing
            // ends, which is why the test has to poll afterwards.
            assertTrue(response.body, response.body.matches("\\{\"id\":\"[0-9a-f-]+\",\"job\":\"numbers\",\"status\":\"EXECUTING\",\"records\":15\\}"));
            // Splitting on quotes puts the id value at index 3: {"id":"ab-1",... splits into "{",
            // "id", ":", "ab-1", ...
            String id = response.body.split("\"")[3];
            BatchManager manager = app.getContext().getRegistry().lookupObject(BatchProperties.BATCH_MANAGER);
            long end = System.currentTimeMillis() + 20000;
            BatchJobInstance instance = manager.getJobInstance("numbers", id);
            // The loop ends once the status is no longer LOADING, EXECUTING or STOPPED, or at the
            // deadline, whichever comes first.
            while (instance.getStatus().isExecutable() && System.currentTimeMillis() < end)
            {
                Thread.sleep(20);
                instance = manager.getJobInstance("numbers", id);
            }
            // Of the records 1 to 15, only 7 and 14 are multiples of seven, so 2 fail in plus-one
            // and 13 succeed.
            assertEquals(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS, instance.getStatus());
            assertEquals(13, instance.getResult().getSuccessfulRecords());
            assertEquals(2, instance.getResult().getResultForStep("plus-one").getFailedRecords());
        }
    }
}
