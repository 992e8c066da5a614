/*
 * Base class for functional batch tests. doSetUp replaces the shared record list, registers a
 * notification listener and looks up the instance store, engine and queue manager in the Mule
 * registry. A test calls doTest, which sends the payload through the "dispatcher" flow with the
 * job name as the inbound property "batchName" and remembers the returned job instance and job
 * name. The test then waits with awaitJobTermination and checks wasJobSuccessful; meanwhile
 * onCall, called from the configured flows, gathers each message's record into resultRecords for
 * the "x|X" assertions. Teardown verifies the run flow, checks step commits and exception
 * histories for leftovers and, after disposal, that no transaction is left open.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceStore;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.DefaultBatchEngine;
import com.garletia.module.batch.engine.queue.BatchQueueManager;
import com.garletia.module.batch.engine.transaction.BatchTransactionContextFactory;
import com.garletia.module.batch.engine.transaction.DefaultBatchTransactionContextFactory;
import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Assert;
import org.mule.api.MuleEvent;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;
import org.mule.api.transport.PropertyScope;
import org.mule.construct.Flow;
import org.mule.tck.functional.FlowAssert;
import org.mule.tck.junit4.FunctionalTestCase;

public abstract class AbstractBatchTestCase extends FunctionalTestCase implements Callable
{

    /**
     * Timeout in seconds; awaitJobTermination multiplies it by 1000 before passing it to the
     * helper, so the default is 20000 ms.
     */
    public static final int TIMEOUT = 20;

    /**
     * Static and public so onCall can fill it from whichever thread the job uses; doSetUp replaces
     * it with a synchronized list so records from an earlier test are not counted.
     */
    public static List<Record> resultRecords;
    protected BatchJobInstanceStore jobInstanceStore;
    protected TestBatchNotificationListener listener;

    /**
     * Job name from the last doTest; while it is null, teardown skips the flow verification.
     */
    private String executedBatch;
    private BatchTestHelper helper;
    /**
     * Set by doTest; while it is null, the leak check in teardown does nothing.
     */
    private BatchJobInstanceAdapter jobInstance;
    protected BatchEngine batchEngine;
    protected BatchQueueManager batchQueueManager;

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();

        resultRecords = Collections.synchronizedList(new ArrayList<Record>());
        listener = new TestBatchNotificationListener();
        muleContext.registerListener(listener);
        jobInstanceStore = muleContext.getRegistry().lookupObject(BatchJobInstanceStore.class);
        executedBatch = null;
        helper  = new BatchTestHelper(muleContext);
        batchEngine = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_ENGINE);
        batchQueueManager = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_QUEUE_MANAGER);
    }

    @Override
    protected void doTearDown() throws Exception
    {
        if (executedBatch != null)
        {
            FlowAssert.verify(executedBatch);
        }
        assertNoMemoryLeaks();
        super.doTearDown();
    }

    private void assertNoMemoryLeaks()
    {
        // Without a job run there is no owner job to look up, and a stopped context is not
        // checked.
        if (jobInstance == null || !muleContext.isStarted())
        {
            return;
        }
        BatchJob job = muleContext.getRegistry().lookupObject(jobInstance.getOwnerJobName());

        for (BatchStep step : job.getSteps())
        {
            BatchStepAdapter stepAdapter = (BatchStepAdapter) step;
            // After the job ends, no step may still hold an exception history for this instance.
            Assert.assertNull(stepAdapter.getExceptionHistory(jobInstance));
            BatchStepCommit commit = stepAdapter.getBatchStepCommit();
            if (commit != null)
            {
                if (commit.isStreaming())
                {
                    // A streaming commit may keep data only in whole blocks of 100: a size of 200
                    // passes, 150 fails.
                    Assert.assertEquals(0l, commit.size(jobInstance) % 100l);
                }
                else
                {
                    // A non-streaming commit must be empty once the job is over.
                    Assert.assertEquals(0l, commit.size(jobInstance));
                }
            }
        }
    }
    
    /**
     * Only used in order to configure setup and teardown of subclases of this test case
     */
    protected boolean assertNoOpenTransactions()
    {
        return true;
    }
    
    @Override
    protected void doTearDownAfterMuleContextDispose() throws Exception
    {
        super.doTearDownAfterMuleContextDispose();
        if (assertNoOpenTransactions())
        {
            // Runs after the context is disposed; the casts require the engine to be a
            // DefaultBatchEngine with a DefaultBatchTransactionContextFactory, or a
            // ClassCastException is thrown.
            BatchTransactionContextFactory transactionContextFactory = ((DefaultBatchEngine) batchEngine).getBatchTransactionContextFactory();
            Assert.assertEquals(0l, ((DefaultBatchTransactionContextFactory) transactionContextFactory).countOpenTransactions());
        }
    }

    @Override
    public Object onCall(MuleEventContext eventContext) throws Exception
    {
        MuleMessage message = eventContext.getMessage();
        try
        {
            resultRecords.add(BatchUtils.getRecord(message));
        }
        catch (IllegalStateException e)
        {
            // messages without a resolvable record are not collected
        }

        // The payload is returned unchanged, so the flow goes on with the same message content.
        return message.getPayload();
    }

    protected void awaitJobTermination() throws Exception
    {
        awaitJobTermination(TIMEOUT);
    }

    protected void awaitJobTermination(long timeoutSecs) throws Exception
    {
        helper.awaitJobTermination(timeoutSecs * 1000, 500);
    }

    protected boolean wasJobSuccessful()
    {
        return helper.wasJobSuccessful();
    }

    protected BatchJobInstanceAdapter getUpdatedInstance(BatchJobInstance jobInstance)
    {
        // Reads the instance back from the store by owner job name and id, so callers see the
        // stored state rather than the object the flow returned.
        return jobInstanceStore.getJobInstance(jobInstance.getOwnerJobName(), jobInstance.getId());
    }

    protected BatchJobInstanceAdapter doTest(String jobName, Object testPayload) throws Exception
    {
        String flowName = "dispatcher";
        Flow flow = (Flow) getFlowConstruct(flowName);
        MuleEvent testEvent = getTestEvent(testPayload);
        testEvent.getMessage().setProperty("batchName", jobName, PropertyScope.INBOUND);
        // The dispatcher flow must answer with a BatchJobInstance as payload, or this cast fails.
        jobInstance = getUpdatedInstance((BatchJobInstance) flow.process(testEvent).getMessage().getPayload());
        executedBatch = jobName;
        return jobInstance;
    }

    /**
     * Unchecked cast: a wrong T shows up as a ClassCastException only where the caller uses an
     * element.
     */
    protected <T> List<T> getResultPayloads() throws Exception
    {
        List<T> result = new ArrayList<T>(resultRecords.size());
        for (Record record : resultRecords)
        {
            result.add((T) record.getPayload());
        }
        return result;
    }

    protected List<String> createTestPayload()
    {
        // Wrapped in an ArrayList so callers can add to it, which Arrays.asList alone would
        // refuse.
        return new ArrayList<String>(Arrays.asList("Apple", "Banana", "Orange"));
    }

    protected List<String> createRandomPayload(int howMany)
    {
        List<String> payload = new ArrayList<String>(howMany);
        for (int i=0; i<howMany; i++)
        {
            // Ten characters, digits only, since letters are off and numbers on.
            payload.add(RandomStringUtils.random(10, false, true));
        }
        return payload;
    }

    protected void assertRecordsUpperCasePipes(List<Record> records)
    {
        for (Record record : records)
        {
            assertUpperCasePipes(record.getPayload().toString());
        }
    }

    protected void assertUpperCasePipes() throws Exception
    {
        assertUpperCasePipes(getResultPayloads());
    }

    protected <T> void assertUpperCasePipes(Collection<T> values) throws Exception
    {
        for (T value : values)
        {
            assertUpperCasePipes(value.toString());
        }
    }

    protected void assertUpperCasePipes(String value)
    {
        // split takes a regex so the pipe has to be escaped
        String payload[] = value.split("\\|");
        // Exactly one pipe is allowed: "apple|APPLE" passes, while "apple" or "a|A|x" fails; split
        // also drops trailing empty parts, so "apple|" gives length 1 and fails.
        Assert.assertEquals(2, payload.length);
        Assert.assertTrue(payload[1].equals(payload[0].toUpperCase()));
    }

    protected long getSteppingQueueSize(BatchJobInstanceAdapter jobInstance) throws MuleException
    {
        // The size is read within a fresh transaction context created for this instance.
        return batchQueueManager.steppingQueue(jobInstance).size(batchEngine.createTransactionContext(jobInstance));
    }
}
