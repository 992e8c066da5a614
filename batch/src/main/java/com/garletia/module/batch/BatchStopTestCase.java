/*
 * Starts a job over 1000 random records, stops it partway and checks that records still reach the
 * commit stage. StopMessageProcessor asks the batch manager to stop the running instance on its
 * 50th call. CommitMessageProcessor adds the size of each committed block to a shared counter.
 * StopListener also stops the whole context on the first progress update. The state is held in
 * static fields so the static nested processor classes can reach it, which is why doSetUp resets
 * it before each test.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchManager;
import com.garletia.module.batch.api.notification.BatchNotification;
import com.garletia.module.batch.api.notification.BatchNotificationListener;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.processor.MessageProcessor;
import org.mule.streaming.ProvidesTotalHint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchStopTestCase extends AbstractBatchTestCase
{

    private static final Logger logger = LoggerFactory.getLogger(BatchStopTestCase.class);
    private static boolean stopped;
    private static int stoppedInvocations;
    /**
     * Volatile because processor threads read it while the test thread sets it once doTest
     * returns; until then it is null and StopMessageProcessor does nothing.
     */
    private static volatile BatchJobInstanceAdapter jobInstance;
    private static BatchManager batchManager;
    private StopListener stopListener;

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        stopped = false;
        stopListener = new StopListener();
        stoppedInvocations = 0;
        jobInstance = null;

        batchManager = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_MANAGER);
        muleContext.registerListener(stopListener);
    }

    @Override
    protected String getConfigFile()
    {
        return "batch-stop-config.xml";
    }

    @Test
    public void commitFlushedUponStop() throws Exception
    {
        assertCommitIsFlushedUponStop("commitFlushedUponStop");
    }

    @Test
    public void streamingCommitFlushedUponStop() throws Exception {
        assertCommitIsFlushedUponStop("streamingCommitFlushedUponStop");
    }

    private void assertCommitIsFlushedUponStop(String jobName) throws Exception {
        int payloadSize = 1000;
        jobInstance = doTest(jobName, createRandomPayload(payloadSize));
        awaitJobTermination();
        // At least 100 of the 1000 records must have been counted in committed blocks, even though
        // the job and the context were stopped.
        Assert.assertTrue(stoppedInvocations >= 100);
    }

    public static class StopMessageProcessor implements MessageProcessor
    {
        private int count = 0;

        @Override
        public synchronized MuleEvent process(MuleEvent event) throws MuleException
        {
            // The && short-circuits, so count is only incremented once jobInstance is set, and the
            // stop fires on the 50th call after that.
            if (jobInstance != null && ++count == 50)
            {
                batchManager.stop(jobInstance.getOwnerJobName(), jobInstance.getId());
            }

            return event;
        }
    }

    public static class CommitMessageProcessor implements MessageProcessor {
        @Override
        public synchronized MuleEvent process(MuleEvent event) throws MuleException {
            Object payload = event.getMessage().getPayload();
            // A committed block may arrive as a List or as a ProvidesTotalHint; either way its
            // size is added, and any other payload adds nothing.
            if (payload instanceof List)
            {
                stoppedInvocations += ((List) payload).size();
            }
            else if (payload instanceof ProvidesTotalHint)
            {
                stoppedInvocations += ((ProvidesTotalHint) payload).size();
            }

            return event;
        }
    }

    private class StopListener implements BatchNotificationListener
    {

        @Override
        public synchronized void onNotification(ServerNotification notification)
        {
            // The stopped flag makes the context stop only once, on the first progress update; if
            // stop throws, the flag stays false and a later update tries again.
            if (notification.getAction() == BatchNotification.PROGRESS_UPDATE && !stopped)
            {
                try
                {
                    muleContext.stop();
                    stopped = true;
                }
                catch (Exception e)
                {
                    logger.error("Exception stopping context", e);
                }
            }
        }
    }
}
