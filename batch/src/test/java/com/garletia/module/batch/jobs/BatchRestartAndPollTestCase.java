/*
 * Covers three behaviours: an instance resumes after its app is redeployed, the instance store
 * starts while another thread stores an instance, and a poll starts a job. The first two deploy
 * batch-restart.xml, and the first test deploys it twice on one working directory so the second
 * deployment finds what the first one left. The store test drives two threads through the store's
 * per-job lock. The poll test also checks that a request-response source in the input is refused
 * at deployment.
 */
package com.garletia.module.batch.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.BatchManager;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.DefaultBatchJobInstanceStore;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.junit.Test;
import org.mule.api.config.ConfigurationException;
import org.mule.module.launcher.Launcher;
import org.mule.tck.AppRunner;
import org.mule.util.lock.LockFactory;

/**
 * An instance still executing when its app stops finishes once the app is deployed again on the
 * same working directory, and the instance store that reloads such instances at start lets other
 * threads store meanwhile. A poll in the input starts an instance at each poll; a request-response
 * source there is refused.
 */
public class BatchRestartAndPollTestCase
{
    private static String config(String name) throws Exception
    {
        // Resolves a test-classpath resource to a file path for AppRunner.
        return new File(BatchRestartAndPollTestCase.class.getResource("/" + name).toURI()).getPath();
    }

    @Test
    public void anInstanceLeftExecutingResumesWhenTheAppIsDeployedAgain() throws Exception
    {
        // The working-directory property is set once here, so both deployments below use the same
        // directory.
        System.setProperty(Launcher.WORKING_DIR, Files.createTempDirectory("batch-restart").toString());
        String id;
        try (AppRunner app = new AppRunner(config("batch-restart.xml"), "batch.restart.port"))
        {
            id = app.get("/run?count=10").body;
            // The test waits until two records have passed the step, then closes the app while the
            // rest are still queued.
            Probe.await("resumable.step", 2);
        }
        assertTrue(Probe.seen("resumable.step").size() < 10);
        // No result was recorded, so on-complete never ran before shutdown.
        assertTrue(Probe.seen("resumable.result").isEmpty());

        try (AppRunner app = new AppRunner(config("batch-restart.xml"), "batch.restart.port"))
        {
            BatchJobResult result = (BatchJobResult) Probe.await("resumable.result", 1).get(0);
            assertEquals(id, result.getBatchJobInstanceId());
            BatchManager manager = app.getContext().getRegistry().lookupObject(BatchProperties.BATCH_MANAGER);
            assertEquals(BatchJobInstanceStatus.SUCCESSFUL, manager.getJobInstance("resumable", id).getStatus());
            // The test counts distinct payloads instead of all seen values, so records that pass
            // the step again after the restart are still accepted as long as all 10 appear.
            assertEquals(10, new HashSet<Object>(Probe.seen("resumable.step")).size());
        }
    }

    @Test
    public void theInstanceStoreStartsWhileAnotherThreadStoresAnInstanceOfTheSameJob() throws Exception
    {
        System.setProperty(Launcher.WORKING_DIR, Files.createTempDirectory("batch-store-start").toString());
        try (AppRunner app = new AppRunner(config("batch-restart.xml"), "batch.restart.port"))
        {
            // One record is run and awaited to a final status, so the instance is already stored
            // before the two threads start.
            String id = app.get("/run?count=1").body;
            BatchManager manager = app.getContext().getRegistry().lookupObject(BatchProperties.BATCH_MANAGER);
            long end = System.currentTimeMillis() + 20000;
            while (manager.getJobInstance("resumable", id).getStatus().isExecutable() && System.currentTimeMillis() < end)
            {
                Thread.sleep(20);
            }
            final DefaultBatchJobInstanceStore store = app.getContext().getRegistry().lookupObject(BatchProperties.BATCH_INSTANCE_STORE);
            final BatchJobInstanceAdapter instance = store.getJobInstance("resumable", id);
            // the store's lock for the job's instances
            final Lock jobLock = ((LockFactory) app.getContext().getRegistry().lookupObject(BatchProperties.BATCH_LOCK_FACTORY))
                .createLock(DefaultBatchJobInstanceStore.class.getCanonicalName() + "-BATCH-INSTANCE-LOCK-resumable");
            // start is run on its own thread so that it can block on the job's lock while the
            // other thread holds that lock.
            final Thread starting = new Thread(() -> {
                try
                {
                    store.start();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            });
            Thread storing = new Thread(() -> {
                // The storing thread takes the lock before starting the other thread, so start is
                // certain to find the lock held.
                jobLock.lock();
                try
                {
                    starting.start();
                    // stores once start waits for the job's lock
                    long until = System.currentTimeMillis() + 5000;
                    // The thread spins until start is parked on the lock, or for at most 5 s, so
                    // that update runs while start waits.
                    while (starting.getState() != Thread.State.WAITING && System.currentTimeMillis() < until)
                    {
                        Thread.yield();
                    }
                    // update runs while this thread holds the job's lock and start waits for it.
                    // The test passes only if neither thread blocks the other for good.
                    store.update(instance);
                }
                finally
                {
                    jobLock.unlock();
                }
            });
            // Daemon threads keep a hang in this test from keeping the JVM alive.
            starting.setDaemon(true);
            storing.setDaemon(true);
            storing.start();
            storing.join(5000);
            starting.join(5000);
            assertFalse("storing an instance while the store starts never ends", storing.isAlive() || starting.isAlive());
        }
        finally
        {
            // Clears the values recorded by this deployment's probes so later tests do not count
            // them.
            Probe.SEEN.clear();
        }
    }

    @Test
    public void aPollInTheInputStartsAnInstanceAtEachPoll() throws Exception
    {
        System.setProperty(Launcher.WORKING_DIR, Files.createTempDirectory("batch-poll").toString());
        try (AppRunner app = new AppRunner(config("batch-poll.xml")))
        {
            // Two polls start two instances with different ids, and each instance processes the
            // same 3 records.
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
            // The cause chain is walked because the refusal message can sit on a nested cause and
            // not on the ConfigurationException itself.
            for (Throwable cause = e; cause != null; cause = cause.getCause())
            {
                messages.append(cause.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.toString().contains("Only one-way message sources are allowed"));
        }
    }
}
