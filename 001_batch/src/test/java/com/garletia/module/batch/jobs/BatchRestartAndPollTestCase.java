package com.garletia.module.batch.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.BatchManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.mule.api.config.ConfigurationException;
import org.mule.module.launcher.Launcher;
import org.mule.tck.AppRunner;

/**
 * B8: an instance still executing when its app stops finishes once the app is deployed again on the
 * same working directory. B9: a poll in the input starts an instance at each poll; a request-response
 * source there is refused.
 */
public class BatchRestartAndPollTestCase
{
    private static String config(String name) throws Exception
    {
        return new File(BatchRestartAndPollTestCase.class.getResource("/" + name).toURI()).getPath();
    }

    @Test
    public void anInstanceLeftExecutingResumesWhenTheAppIsDeployedAgain() throws Exception
    {
        System.setProperty(Launcher.WORKING_DIR, Files.createTempDirectory("batch-restart").toString());
        String id;
        try (AppRunner app = new AppRunner(config("batch-restart.xml"), "batch.restart.port"))
        {
            id = app.get("/run?count=10").body;
            Probe.await("resumable.step", 2);
        }
        assertTrue(Probe.seen("resumable.step").size() < 10);
        assertTrue(Probe.seen("resumable.result").isEmpty());

        try (AppRunner app = new AppRunner(config("batch-restart.xml"), "batch.restart.port"))
        {
            BatchJobResult result = (BatchJobResult) Probe.await("resumable.result", 1).get(0);
            assertEquals(id, result.getBatchJobInstanceId());
            BatchManager manager = app.getContext().getRegistry().lookupObject("batch.manager");
            assertEquals(BatchJobInstanceStatus.SUCCESSFUL, manager.getJobInstance("resumable", id).getStatus());
            assertEquals(10, new HashSet<Object>(Probe.seen("resumable.step")).size());
        }
    }

    @Test
    public void aPollInTheInputStartsAnInstanceAtEachPoll() throws Exception
    {
        System.setProperty(Launcher.WORKING_DIR, Files.createTempDirectory("batch-poll").toString());
        try (AppRunner app = new AppRunner(config("batch-poll.xml")))
        {
            List<Object> results = Probe.await("polled.result", 2);
            BatchJobResult first = (BatchJobResult) results.get(0);
            BatchJobResult second = (BatchJobResult) results.get(1);
            assertNotEquals(first.getBatchJobInstanceId(), second.getBatchJobInstanceId());
            assertEquals(3, first.getSuccessfulRecords());
            assertEquals(3, second.getSuccessfulRecords());
        }
        try (AppRunner app = new AppRunner(config("batch-refused.xml")))
        {
            fail("a job took a request-response source");
        }
        catch (ConfigurationException e)
        {
            StringBuilder messages = new StringBuilder();
            for (Throwable cause = e; cause != null; cause = cause.getCause())
            {
                messages.append(cause.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.toString().contains("Only one-way message sources are allowed"));
        }
    }
}
