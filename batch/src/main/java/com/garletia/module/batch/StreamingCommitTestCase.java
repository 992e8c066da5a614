/*
 * Runs the batch jobs defined in streaming-commit-config.xml over generated payloads and checks
 * each outcome: job success or per-record failure, one collected payload per record, and empty
 * queues once the job has ended. Records reaching onCall have their payloads gathered into a
 * shared list. The IteratorInterceptor placed in a job keeps the streamed iterator and counts its
 * own invocations in static fields. doSetUp resets that static state before each test, and
 * doTearDown asserts after every test that the iterator is Closeable and drained and that the
 * interceptor ran exactly once.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.queue.BatchQueueManager;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.mockito.Mockito;
import org.mule.api.Closeable;
import org.mule.api.MuleEvent;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Probe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class tests the execution of batch with streaming and commits.
 *
 */
public class StreamingCommitTestCase extends AbstractBatchTestCase
{
    private static final Logger logger = LoggerFactory.getLogger(StreamingCommitTestCase.class);

    /**
     * Filled by onCall and recreated in doSetUp as a synchronized list, so that adds from
     * concurrent calls do not interleave.
     */
    private static List<Object> payloads;
    /**
     * Default record count for most tests; the parameter of the same name in doTestSimpleScenario
     * shadows it.
     */
    private static final int howMany = 1000;

    /**
     * Written by IteratorInterceptor.process and read only by the teardown assertions; a test that
     * never reaches the interceptor leaves it null.
     */
    private static Iterator<Object> streamingIterator;
    /**
     * Incremented once per IteratorInterceptor.process call; teardown requires it to equal 1.
     */
    private static int invokationCount;

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        payloads = Collections.synchronizedList(new ArrayList<Object>());
        streamingIterator = null; //static state, reset between tests
        invokationCount = 0; //static state, reset between tests
    }

    @Override
    protected void doTearDown() throws Exception
    {
        // The streaming assertions run before the parent teardown, and the finally block makes the
        // parent teardown run even when one of them fails.
        try
        {
            assertStreamingIteratorIsClosed();
            assertStreamingChainOnlyInvokedOnce();
        }
        finally
        {
            super.doTearDown();
        }
    }

    protected String getConfigFile()
    {
        return "streaming-commit-config.xml";
    }

    @Test
    public void simpleStreamingCommit() throws Exception
    {
        doTestSimpleScenario("simpleStreamingCommit", howMany);
    }

    @Test
    public void simpleStreamingCommitOnlyOneRecord() throws Exception
    {
        // Edge case: a single record must still go through the streaming commit and yield exactly
        // one payload.
        doTestSimpleScenario("simpleStreamingCommit", 1);
    }

    @Test
    public void streamingCommitNotInLastStep() throws Exception
    {
        doTestSimpleScenario("streamingCommitNotInLastStep", howMany);
    }

    @Test
    public void streamingCommitNotInLastStepOnlyOneRecord() throws Exception
    {
        doTestSimpleScenario("streamingCommitNotInLastStep", 1);
    }

    /**
     * Runs the named job on howMany random payloads, waits for it to end, and requires success
     * with exactly howMany payloads seen by onCall; with howMany 1, exactly one payload must
     * arrive.
     */
    private void doTestSimpleScenario(String jobName, int howMany) throws Exception
    {
        doTest(jobName, createRandomPayload(howMany));
        awaitJobTermination();

        Assert.assertTrue(wasJobSuccessful());
        Assert.assertEquals(howMany, payloads.size());
        assertUpperCasePipes(payloads);
    }

    @Test
    public void streamingCommitWithFailure() throws Exception
    {
        // The failing job must end unsuccessful, yet all 1000 records reach resultRecords, each
        // carrying an exception recorded for the step named failureStep.
        doTest("streamingCommitWithFailure", createRandomPayload(howMany));
        awaitJobTermination();

        Assert.assertFalse(wasJobSuccessful());
        Assert.assertEquals(howMany, resultRecords.size());

        for (Record record : resultRecords)
        {
            Assert.assertTrue(record.hasErrors());
            Assert.assertNotNull(record.getExceptionForStep("failureStep"));
        }
    }

    /**
     * Assert all queues are disposed at the end of the job.
     */
    @Test
    public void allQueuesDisposed() throws Exception
    {
        final BatchJobInstanceAdapter jobInstance = doTest("simpleStreamingCommit", createRandomPayload(howMany));
        awaitJobTermination();

        Assert.assertTrue(wasJobSuccessful());

        final BatchQueueManager queueManager = muleContext.getRegistry().lookupObject(BatchQueueManager.class);
        // The step queues are looked up with a mock step whose only stubbed behaviour is getName
        // returning myStep.
        final BatchStepAdapter step = Mockito.mock(BatchStepAdapter.class);
        Mockito.when(step.getName()).thenReturn("myStep");
        // Polls every 500 ms for up to 2000 ms, so queues that empty some time after
        // awaitJobTermination returns still pass.
        new PollingProber(2000, 500).check(new Probe()
        {
            @Override
            public boolean isSatisfied()
            {
                try
                {
                    BatchTransactionContext ctx = batchEngine.createTransactionContext(jobInstance);
                    // All three queues, the stepping queue and the step's streaming-commit input
                    // and output queues, must report size zero within one transaction context.
                    return queueManager.steppingQueue(jobInstance).size(ctx) == 0 &&
                           queueManager.streamingCommitInputQueue(jobInstance, step).size(ctx) == 0 &&
                           queueManager.streamingCommitOutputQueue(jobInstance, step).size(ctx) == 0;
                }
                catch (Exception e)
                {
                    // An exception counts as not satisfied, so the prober keeps retrying until its
                    // timeout.
                    logger.error("Exception found checking for prober condition in allQueuesDisposed()", e);
                }
                return false;
            }

            @Override
            public String describeFailure()
            {
                return "Queues were not disposed";
            }
        });
    }

    @Test
    public void streamingCommitClosedWithChangedPayload() throws Exception
    {
        doTest("streamingCommitClosedWithChangedPayload", createRandomPayload(howMany));
        awaitJobTermination();

        Assert.assertTrue(wasJobSuccessful());
    }

    private void assertStreamingIteratorIsClosed() throws MuleException
    {
        // Fails when streamingIterator is null, because instanceof is false for null.
        Assert.assertTrue(streamingIterator instanceof Closeable);
        // A drained iterator has no next element; this and the Closeable check make up the closed
        // condition.
        Assert.assertFalse(streamingIterator.hasNext());
    }

    private void assertStreamingChainOnlyInvokedOnce()
    {
        Assert.assertEquals(1, invokationCount);
    }

    @Override
    public Object onCall(MuleEventContext eventContext) throws Exception
    {
        // The payload is captured before delegating, so the base class's handling still applies to
        // every record.
        payloads.add(eventContext.getMessage().getPayload());
        return super.onCall(eventContext);
    }

    /**
     * Placed in a job's configuration to capture the message payload, which must be an Iterator or
     * the cast throws ClassCastException.
     */
    public static class IteratorInterceptor implements MessageProcessor
    {
        @Override
        public synchronized MuleEvent process(MuleEvent event) throws MuleException
        {
            streamingIterator = (Iterator) event.getMessage().getPayload();
            invokationCount++;
            return event;
        }
    }
}
