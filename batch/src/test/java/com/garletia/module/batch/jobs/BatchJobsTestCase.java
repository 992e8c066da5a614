/*
 * Deploys batch-jobs.xml once for the whole class and runs each job through the app's /run flow
 * over HTTP. Tests read outcomes in two ways: from the values that Probe processors record under
 * their tags, and from the BatchManager, which awaitEnd polls until an instance reaches a final
 * status. Probe's static store is cleared before each test, because several jobs run in more than
 * one test. A deployment listener shortens the engine's history check so that the expiry test can
 * finish within its wait.
 */
package com.garletia.module.batch.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.TestBatchNotificationListener;
import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.BatchManager;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.DefaultBatchEngine;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.api.context.notification.ServerNotification;
import org.mule.module.launcher.AbstractDeploymentListener;
import org.mule.module.launcher.Launcher;
import org.mule.tck.AppRunner;
import org.mule.tck.AppRunner.Response;

/**
 * The jobs of batch-jobs.xml, each run by an HTTP request to the app's flow.
 */
public class BatchJobsTestCase
{
    /**
     * Shared by every test: set in deploy and closed only in undeploy.
     */
    private static AppRunner app;
    private static BatchManager manager;

    @BeforeClass
    public static void deploy() throws Exception
    {
        System.setProperty(Launcher.WORKING_DIR, Files.createTempDirectory("batch-jobs").toString());
        Launcher launcher = new Launcher();
        launcher.addDeploymentListener(new AbstractDeploymentListener()
        {
            // The listener acts once the context is configured, before any test runs, so the
            // shorter frequency is already in force when finishedInstancesPastTheirAgeAreRemoved
            // waits.
            @Override
            public void onMuleContextConfigured(String artifactName, MuleContext context)
            {
                // the history of finished instances is checked every 200 ms instead of every hour
                ((DefaultBatchEngine) context.getRegistry().lookupObject(BatchProperties.BATCH_ENGINE)).setHistoryExpirationFrequency(200);
            }
        });
        // Passing the launcher makes the listener above apply to this deployment.
        app = new AppRunner(launcher, new File(BatchJobsTestCase.class.getResource("/batch-jobs.xml").toURI()).getPath(), "batch.test.port");
        manager = app.getContext().getRegistry().lookupObject(BatchProperties.BATCH_MANAGER);
    }

    @AfterClass
    public static void undeploy()
    {
        app.close();
    }

    @Before
    public void forgetWhatProbesSaw()
    {
        // SEEN is static, and policies and identified each run in two tests, so without this step
        // one test's values would add to the next test's counts.
        Probe.SEEN.clear();
    }

    /**
     * The optional id becomes the id query parameter. The reply body reads "id STATUS count", so
     * the first word is returned, e.g. "ab-1 EXECUTING 7" gives "ab-1".
     */
    private static String run(String job, int count, String... id) throws Exception
    {
        Response response = app.get("/run?job=" + job + "&count=" + count + (id.length > 0 ? "&id=" + id[0] : ""));
        assertEquals(response.body, 200, response.status);
        return response.body.split(" ")[0];
    }

    /**
     * A null instance is treated as not yet stored and polled again. On timeout the last lookup is
     * returned as it is, which may be null or still executable, so the caller's assertion fails.
     */
    private static BatchJobInstance awaitEnd(String job, String id) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        BatchJobInstance instance = manager.getJobInstance(job, id);
        while ((instance == null || instance.getStatus().isExecutable()) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
            instance = manager.getJobInstance(job, id);
        }
        return instance;
    }

    @Test
    public void recordsPassEveryStepInOrderAndOnCompleteGetsTheCounts() throws Exception
    {
        // This calls app.get directly instead of run, because the test needs the reply's status
        // and count fields as well as the id.
        Response response = app.get("/run?job=steps&count=7");
        String[] reply = response.body.split(" ");
        assertEquals(BatchJobInstanceStatus.EXECUTING.name(), reply[1]);
        assertEquals("7", reply[2]);

        BatchJobResult result = (BatchJobResult) Probe.await("steps.result", 1).get(0);
        assertEquals(reply[0], result.getBatchJobInstanceId());
        // The values are loaded, total, processed, successful and failed: all 7 records load and
        // succeed, and none fail.
        assertEquals(Arrays.asList(7L, 7L, 7L, 7L, 0L),
            Arrays.asList(result.getLoadedRecords(), result.getTotalRecords(), result.getProcessedRecords(), result.getSuccessfulRecords(), result.getFailedRecords()));
        // The values are sorted so the check does not depend on the order in which records reach
        // the step.
        assertEquals(Arrays.<Object>asList(1, 2, 3, 4, 5, 6, 7), sorted(Probe.seen("steps.first")));
        // The second step sees every first-step value times ten, which shows that each record
        // carries its change from one step to the next.
        assertEquals(Arrays.<Object>asList(10, 20, 30, 40, 50, 60, 70), sorted(Probe.seen("steps.second")));
        assertEquals(7, result.getResultForStep("second").getSuccessfulRecords());
        assertEquals(BatchJobInstanceStatus.SUCCESSFUL, awaitEnd("steps", reply[0]).getStatus());
    }

    @Test
    public void laterStepsTakeTheRecordsTheirPolicyAndExpressionAccept() throws Exception
    {
        // With 9 records, the fail step refuses 3, 6 and 9. A step that takes only successes sees
        // the other 6, a step that takes only failures sees those 3, and a step with an above-4
        // filter sees 5 to 9 whether they failed or not.
        String id = run("policies", 9);
        BatchJobResult result = (BatchJobResult) Probe.await("policies.result", 1).get(0);
        assertEquals(Arrays.<Object>asList(1, 2, 4, 5, 7, 8), sorted(Probe.seen("policies.noFailures")));
        assertEquals(Arrays.<Object>asList(3, 6, 9), sorted(Probe.seen("policies.onlyFailures")));
        assertEquals(Arrays.<Object>asList(5, 6, 7, 8, 9), sorted(Probe.seen("policies.allAbove4")));
        assertEquals(3, result.getFailedRecords());
        assertEquals(6, result.getSuccessfulRecords());
        assertEquals(3, result.getResultForStep("fail").getFailedRecords());
        // Any failed record ends the instance as FAILED_PROCESS_RECORDS even though processing
        // reached on-complete.
        assertEquals(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS, awaitEnd("policies", id).getStatus());
    }

    @Test
    public void exceedingMaxFailedRecordsStopsTheInstanceAsFailedAndKeepsItsFailedRecords() throws Exception
    {
        String id = run("maxFailed", 10);
        BatchJobResult result = (BatchJobResult) Probe.await("maxFailed.result", 1).get(0);
        assertEquals(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS, awaitEnd("maxFailed", id).getStatus());
        assertEquals(3, result.getFailedRecords());
        // The third failure stops the instance before all 10 records are processed.
        assertTrue(result.getProcessedRecords() < 10);

        BatchEngine engine = app.getContext().getRegistry().lookupObject(BatchProperties.BATCH_ENGINE);
        // The failed records are read from the instance store through the engine, because
        // BatchManager exposes no failed-record access.
        BatchJobInstanceAdapter instance = engine.getJobInstanceStore().getJobInstance("maxFailed", id);
        List<Integer> failed = new ArrayList<Integer>();
        for (Iterator<com.garletia.module.batch.record.Record> it = engine.getJobInstanceStore().getFailedRecords(instance); it.hasNext(); )
        {
            com.garletia.module.batch.record.Record record = it.next();
            assertTrue(record.hasErrors());
            failed.add((Integer) record.getPayload());
        }
        // the record whose failure stopped the instance is among them
        assertTrue(failed.toString(), failed.contains(3));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void commitsTakeTheirRecordsBySizeOrAsOneStreamAndAFailingCommitFailsItsRecords() throws Exception
    {
        // With 8 records, the fixed-size commit of 3 gets [1,2,3], [4,5,6] and then the remainder
        // [7,8]. The streaming commit gets all 8 in one call, and the failing commit fails its 2
        // records.
        String id = run("commits", 8);
        BatchJobResult result = (BatchJobResult) Probe.await("commits.result", 1).get(0);
        // This list is compared without sorting, so both the grouping and the order of the
        // fixed-size blocks are checked.
        assertEquals(Arrays.<Object>asList(Arrays.asList(1, 2, 3), Arrays.asList(4, 5, 6), Arrays.asList(7, 8)), Probe.seen("commits.fixed"));
        assertEquals(1, Probe.seen("commits.streaming").size());
        assertEquals(Arrays.<Object>asList(1, 2, 3, 4, 5, 6, 7, 8), sorted((List<Object>) Probe.seen("commits.streaming").get(0)));
        assertEquals(2, result.getFailedRecords());
        assertEquals(2, result.getResultForStep("failing").getFailedRecords());
        assertEquals(6, result.getSuccessfulRecords());
        assertEquals(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS, awaitEnd("commits", id).getStatus());
    }

    @Test
    public void recordVariablesAndRecordFunctionsFollowEachRecord() throws Exception
    {
        run("variables", 3);
        // Sorting by string puts the reads in payload order 1, 2, 3, since each read value starts
        // with its record's payload.
        List<Object> read = sortedStrings(Probe.await("variables.read", 3));
        assertEquals("1:2:[twice]:true:false:false:0:true", read.get(0));
        // The variable names come out in either order, so the pattern accepts both.
        assertTrue(read.get(1).toString(), read.get(1).toString().matches("2:4:\\[(twice, name2|name2, twice)\\]:false:true:true:1:true"));
        // "3:6:[name3, twice]" has 18 characters, so the first ":true:false" must start at index
        // 18.
        assertEquals("3:6:[name3, twice]".length(), read.get(2).toString().indexOf(":true:false"));
        assertEquals(Arrays.<Object>asList(2), Probe.await("variables.commit", 1));
    }

    @Test
    public void instanceIdComesFromTheExpressionAndADuplicateIsRefused() throws Exception
    {
        // The id given in the request becomes the instance id instead of a generated one.
        assertEquals("order-1", run("identified", 4, "order-1"));
        assertEquals("order-1", Probe.await("identified.result", 1).get(0));
        // Every record of this job runs on the job's own work manager, on thread 1 or 2.
        for (Object thread : Probe.seen("identified.thread"))
        {
            assertTrue(thread.toString(), thread.toString().matches("batch-job-identified-work-manager\\.[12]"));
        }
        // A second instance with an id the job already has is refused, and the request fails with
        // status 500.
        Response duplicate = app.get("/run?job=identified&count=1&id=order-1");
        assertEquals(500, duplicate.status);
        assertTrue(duplicate.body, duplicate.body.contains("already has an instance with id 'order-1'"));
    }

    @Test
    public void finishedInstancesPastTheirAgeAreRemoved() throws Exception
    {
        // After the instance succeeds, the test waits up to 5 s for the history check, which runs
        // every 200 ms here, to drop it.
        String id = run("identified", 1, "short-lived");
        assertEquals(BatchJobInstanceStatus.SUCCESSFUL, awaitEnd("identified", id).getStatus());
        long end = System.currentTimeMillis() + 5000;
        while (manager.getJobInstance("identified", id) != null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertNull(manager.getJobInstance("identified", id));
    }

    @Test
    public void theManagerStopsResumesCancelsAndDeletesInstances() throws Exception
    {
        List<String> jobs = new ArrayList<String>();
        for (BatchJob job : manager.getBatchJobs())
        {
            jobs.add(job.getName());
        }
        assertTrue(jobs.toString(), jobs.containsAll(Arrays.asList("steps", "slow", "quick")));

        String id = run("slow", 20);
        // The stop comes right after the run returns, so most of the 20 slow records are still
        // queued.
        manager.stop("slow", id);
        assertEquals(BatchJobInstanceStatus.STOPPED, manager.getJobInstance("slow", id).getStatus());
        // The result probe records the id once the instance stops, even though the instance can
        // still be resumed.
        assertTrue(Probe.await("slow.result", 1).contains(id));
        long processed = manager.getJobInstance("slow", id).getResult().getProcessedRecords();
        Thread.sleep(700);
        // Over 700 ms the processed count may grow by at most 2, which leaves room for records
        // already in flight when the stop came.
        assertTrue(manager.getJobInstance("slow", id).getResult().getProcessedRecords() <= processed + 2);

        manager.resume("slow", id);
        assertEquals(BatchJobInstanceStatus.EXECUTING, manager.getJobInstance("slow", id).getStatus());
        boolean listed = false;
        // A resumed instance must appear again among the manager's executing instances.
        for (Iterator<BatchJobInstance> it = manager.getExecutingInstances(); it.hasNext(); )
        {
            listed |= it.next().getId().equals(id);
        }
        assertTrue(listed);
        manager.cancel("slow", id);
        assertEquals(BatchJobInstanceStatus.CANCELLED, manager.getJobInstance("slow", id).getStatus());

        String other = run("slow", 20);
        // This also cancels the second slow instance, which is still executing.
        manager.cancelAllRunningInstances();
        assertEquals(BatchJobInstanceStatus.CANCELLED, manager.getJobInstance("slow", other).getStatus());

        manager.delete("slow", id);
        assertNull(manager.getJobInstance("slow", id));
        // Stopping an id the job does not have throws IllegalArgumentException instead of being
        // ignored.
        try
        {
            manager.stop("slow", "no-such-instance");
            fail("an unknown instance was stopped");
        }
        catch (IllegalArgumentException e)
        {
            // refused
        }
    }

    @Test
    public void listenersHearTheNotificationsAndTheExceptionSummaryIsLogged() throws Exception
    {
        // A copy-on-write list is used because notifications can arrive on engine threads while
        // the test thread reads the list.
        final List<Integer> unnamed = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        TestBatchNotificationListener listener = new TestBatchNotificationListener()
        {
            @Override
            public void onNotification(ServerNotification notification)
            {
                // Only notifications about the policies job are counted, so instances of other
                // jobs still running do not change the counts.
                if ("policies".equals(((com.garletia.module.batch.api.notification.BatchNotification) notification).getJobInstance().getOwnerJobName()))
                {
                    super.onNotification(notification);
                    // A notification whose text shows its raw action number is taken as one
                    // without a name, and the list of these must stay empty.
                    if (notification.toString().contains(String.valueOf(notification.getAction())))
                    {
                        unnamed.add(notification.getAction());
                    }
                }
            }
        };
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // The appender captures what DefaultBatchEngine logs during this run, and the finally
        // block removes it again.
        Logger.getLogger(DefaultBatchEngine.class).addAppender(appender);
        app.getContext().registerListener(listener);
        try
        {
            run("policies", 6);
            // the job's last notification comes once on-complete has run and the instance is stored
            long end = System.currentTimeMillis() + 20000;
            // The wait ends on the job-failed notification because that one comes last.
            while (listener.getJobFailedProcessRecords() == 0 && System.currentTimeMillis() < end)
            {
                Thread.sleep(20);
            }
        }
        finally
        {
            app.getContext().unregisterListener(listener);
            Logger.getLogger(DefaultBatchEngine.class).removeAppender(appender);
        }
        // Each phase begins and ends once, and the instance ends failed, not successful.
        assertEquals(Arrays.asList(1, 1, 1, 1, 1, 1, 1, 1, 0),
            Arrays.asList(listener.getInputPhaseBegin(), listener.getInputPhaseEnd(), listener.getLoadPhaseBegin(), listener.getLoadPhaseEnd(),
                listener.getJobProcessRecordBegin(), listener.getOnCompleteBegin(), listener.getOnCompleteEnd(), listener.getJobFailedProcessRecords(),
                listener.getJobSuccessful()));
        // 6 records each start 4 steps, which gives 24 record-start notifications.
        assertEquals(6 * 4, listener.getStepRecordStart());
        // Of records 1 to 6, only 3 and 6 fail.
        assertEquals(2, listener.getStepRecordFail());
        assertEquals(4, listener.getStepJobEnd());
        assertTrue(listener.getLoadPhaseProgress() > 0);
        assertEquals("notifications without a name", new ArrayList<Integer>(), unnamed);
        // The engine's exception summary lists the exception class and the failing step, each on a
        // line starting with "* ".
        assertTrue(log.toString(), log.toString().contains("* " + com.garletia.module.batch.exception.BatchException.class.getName()));
        assertTrue(log.toString(), log.toString().contains("* fail "));
    }

    @Test
    public void aJobIsNotHeldBackByAnotherJobThatHasNothingQueued() throws Exception
    {
        // the slow jobs each run their only block for 1.5 s; meanwhile the quick job's blocks go on
        run("slowA", 1);
        run("slowB", 1);
        run("slowC", 1);
        run("quick", 5);
        // The quick job's result is recorded first, before the three slow ones, which all record
        // as "slow", so a job with work queued is not kept waiting behind jobs that are busy.
        assertEquals(Arrays.<Object>asList("quick", "slow", "slow", "slow"), Probe.await("race", 4));
    }

    /**
     * The copy leaves the probe's list untouched. Every value must be an Integer, or the
     * comparator throws ClassCastException.
     */
    private static List<Object> sorted(List<Object> values)
    {
        List<Object> copy = new ArrayList<Object>(values);
        copy.sort((a, b) -> ((Integer) a).compareTo((Integer) b));
        return copy;
    }

    /**
     * The comparison is by string, so "10" would come before "2". That is harmless for the
     * single-digit payloads used here.
     */
    private static List<Object> sortedStrings(List<Object> values)
    {
        List<Object> copy = new ArrayList<Object>(values);
        copy.sort((a, b) -> a.toString().compareTo(b.toString()));
        return copy;
    }
}
