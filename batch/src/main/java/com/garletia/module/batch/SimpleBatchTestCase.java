/*
 * Integration tests for the batch engine that start named jobs with doTest and observe them
 * through two static counters fed by the processors the jobs call. onCall, the Callable entry
 * point, appends each message payload to the synchronized payloads list, and
 * InvocationCountMessageProcessor increments invocationCount under the class lock. doSetUp resets
 * both before each test, so every assertion on them depends on that reset having run and on no
 * other test sharing the statics at the same time. The tests then compare these counters, the
 * listener's notification counts and the refreshed job instance against the size of the input.
 */
package com.garletia.module.batch;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertFalse;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;
import static junit.framework.Assert.fail;
import static org.hamcrest.core.IsNot.not;
import static org.junit.Assert.assertThat;
import static org.junit.matchers.JUnitMatchers.hasItem;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.record.Record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.mule.DefaultMessageCollection;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;
import org.mule.streaming.ConsumerIterator;
import org.mule.tck.functional.FlowAssert;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Probe;

public class SimpleBatchTestCase extends AbstractBatchTestCase implements Callable
{

    /**
     * Static so that onCall and the nested processors, which hold no reference to the test, write
     * to the same place the assertions read; payloads arrive in the order onCall is reached.
     */
    private static List<Serializable> payloads;
    /**
     * Counts InvocationCountMessageProcessor calls; it is only increments under the class lock and
     * is read after the job has ended.
     */
    private static int invocationCount;

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        // Rebuilt before each test so counts from an earlier test never carry over; the
        // synchronized wrapper lets concurrent onCall calls add safely.
        payloads = Collections.synchronizedList(new ArrayList<Serializable>());
        invocationCount = 0;
    }

    @Override
    protected String getConfigFile()
    {
        return "simple-batch-config.xml";
    }

    @Test
    public void basic() throws Exception
    {
        List<String> testPayload = createTestPayload();
        BatchJobInstance jobInstance = doTest("basic", testPayload);

        // Asserted before awaitJobTermination, so the record count must already be set when doTest
        // returns.
        assertEquals(testPayload.size(), jobInstance.getRecordCount());
        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        assertEquals(payloads.size(), testPayload.size());
        assertUpperCasePipes(payloads);

        // The instance is fetched again after termination, and the final status is read only from
        // the refreshed copy.
        jobInstance = getUpdatedInstance(jobInstance);
        assertEquals(BatchJobInstanceStatus.SUCCESSFUL, jobInstance.getStatus());
    }

    @Test
    public void empty() throws Exception
    {
        // An empty input must still end SUCCESSFUL with zero records and no per-record or
        // on-complete-failure notifications.
        BatchJobInstance jobInstance = doTest("basic", Collections.emptyList());

        awaitJobTermination();
        jobInstance = getUpdatedInstance(jobInstance);
        assertEquals(BatchJobInstanceStatus.SUCCESSFUL, jobInstance.getStatus());
        assertEquals(0L, jobInstance.getRecordCount());
        assertEquals(0, listener.getStepRecordStart());
        assertEquals(0, listener.getStepRecordEnd());
        assertEquals(0, listener.getJobProcessRecordBegin());
        assertEquals(0, listener.getOnCompleteFailed());

    }

    @Test
    public void simpleCommit() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("simpleCommit", testPayload);

        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        // One onCall for the whole job, whose payload is the list of every record.
        assertEquals(payloads.size(), 1);

        // Copied into a list this test owns before it is inspected.
        List<String> commited = new ArrayList((List) payloads.get(0));
        assertEquals(commited.size(), testPayload.size());
        assertUpperCasePipes(commited);
    }

    @Test
    public void commitInMiddleOfJob() throws Exception
    {
        int count = 1000;
        List<String> payload = createRandomPayload(count);
        // With 1000 records the expected count is 1000 + 1000/10 = 1100; the integer division
        // would drop any remainder for sizes that are not multiples of ten.
        assertInvocations("commitInMiddleOfJob", payload, payload.size() + payload.size()/10);
    }

    @Test
    public void countCommitInvocations() throws Exception
    {
        int howMany = 1000;
        List<String> testPayload = createRandomPayload(howMany);
        doTest("countCommitInvocations", testPayload);

        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        assertEquals(payloads.size(), howMany);
        // 1000 records yield 100 invocations, not one per record.
        assertEquals(100, invocationCount);
    }

    @Test
    public void countCommitInvocationsWithOnlyOneRecord() throws Exception
    {
        int howMany = 1;
        List<String> testPayload = createRandomPayload(howMany);
        doTest("countCommitInvocations", testPayload);

        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        assertEquals(payloads.size(), howMany);
        // A single record still yields one invocation, so a partial final group is counted too.
        assertEquals(1, invocationCount);
    }

    @Test
    public void unmodifiableCommitPayload() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("unmodifiableCommitPayload", testPayload);

        awaitJobTermination();

        // The job must not succeed, yet exactly one onCall payload is still recorded.
        assertFalse(wasJobSuccessful());
        assertEquals(payloads.size(), 1);
    }

    @Test
    public void flushedCommit() throws Exception
    {
        List<String> testPayload = createTestPayload();
        // With two more items than simpleCommit, the same job is expected to call onCall twice,
        // and the two payloads together must equal the input.
        testPayload.add("kiwi");
        testPayload.add("guarana");
        doTest("simpleCommit", testPayload);

        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        assertEquals(payloads.size(), 2);

        // Copied so that the addAll below works on a list this test owns.
        List<String> commited = new ArrayList((List) payloads.get(0));
        commited.addAll((List) payloads.get(1));
        assertEquals(commited.size(), testPayload.size());
        assertUpperCasePipes(commited);
    }

    @Test
    public void preparePhase() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("preparePhase", testPayload);

        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        // The job got only the base payload, yet the committed total is compared with the base
        // plus two items, so the job is expected to add "kiwi" and "guarana" itself.
        testPayload = createTestPayload();
        testPayload.add("kiwi");
        testPayload.add("guarana");

        assertEquals(payloads.size(), 2);

        List<String> commited = new ArrayList((List) payloads.get(0));
        commited.addAll((List) payloads.get(1));
        assertEquals(commited.size(), testPayload.size());
        assertUpperCasePipes(commited);
    }

    @Test
    public void notifications() throws Exception
    {
        // Reuses basic so the listener counters below reflect exactly one basic run.
        basic();
        assertEquals(1, listener.getInputPhaseBegin());
        assertEquals(1, listener.getInputPhaseEnd());
        assertEquals(0, listener.getInputPhaseFailed());
        assertEquals(1, listener.getJobProcessRecordBegin());
        assertEquals(1, listener.getJobSuccessful());
        assertEquals(0, listener.getJobCancelled());
        assertEquals(0, listener.getJobFailedProcessRecords());
        assertEquals(0, listener.getJobStopped());
        assertEquals(1, listener.getLoadPhaseBegin());
        assertEquals(1, listener.getLoadPhaseEnd());
        assertEquals(1, listener.getLoadPhaseProgress());
        assertEquals(0, listener.getLoadPhaseFailed());
        // Only a lower bound, since the number of progress updates is not fixed.
        assertTrue(listener.getProgressUpdate() >= 2);
        assertEquals(2, listener.getStepJobEnd());
        assertEquals(0, listener.getStepCommitStart());
        assertEquals(0, listener.getStepCommitEnd());
        assertEquals(0, listener.getStepCommitFail());

        // With n input records and the two steps counted by getStepJobEnd, 2n record starts and 2n
        // record ends are expected.
        int stepsTimesRecords = 2 * (createTestPayload().size());
        assertEquals(stepsTimesRecords, listener.getStepRecordStart());
        assertEquals(stepsTimesRecords, listener.getStepRecordEnd());
        assertEquals(0, listener.getStepRecordFail());
    }

    @Test
    public void onCompleteStep() throws Exception
    {
        List<Map<String, String>> testPayload = createMapTestPayload();
        doTest("onCompleteStep", testPayload);

        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        // The on-complete phase receives a BatchJobResult as its payload, not the records.
        assertTrue(payloads.get(0) instanceof BatchJobResult);
    }

    @Test
    public void onCompleteStepWithTotalFail() throws Exception
    {
        List<Map<String, String>> testPayload = createMapTestPayload();
        doTest("onCompleteStepWithTotalFail", testPayload);

        awaitJobTermination();

        assertFalse(wasJobSuccessful());
        // Even when the job fails, the on-complete phase still runs and receives the result.
        assertTrue(payloads.get(0) instanceof BatchJobResult);
    }

    @Test
    public void immutableResultInOnComplete() throws Exception
    {
        String flowName = "immutableResultInOnComplete";
        doTest(flowName, createTestPayload());

        awaitJobTermination();
        assertTrue(wasJobSuccessful());
        // Checks the assertions registered for the flow of that name once the job has finished.
        FlowAssert.verify(flowName);
    }

    @Test
    public void threadingProfile() throws Exception
    {
        DefaultBatchJob job = muleContext.getRegistry().lookupObject("preparePhase");
        // The job is looked up from the registry by name and must report 88 as its maximum active
        // threads.
        assertEquals(job.getThreadingProfile().getMaxThreadsActive(), 88);
    }

    @Test
    public void optionalSteps() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("optionalSteps", testPayload);

        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        // One input record is missing from the results; among those left, "orange" may appear at
        // most once.
        assertEquals(testPayload.size() - 1, resultRecords.size());

        boolean orangeFound = false;
        for (Record record : resultRecords)
        {
            if ("orange".equals(record.getPayload()))
            {
                if (orangeFound)
                {
                    fail("orange found twice");
                }

                orangeFound = true;
            }
            else
            {
                // Every record other than "orange" must have gone through the uppercasing and
                // piping.
                assertUpperCasePipes(record.getPayload().toString());
            }
        }
    }

    /**
     * Verify that exception on the evaluation of the accept-expression fails the whole job
     */
    @Test
    public void exceptionOnAcceptExpression() throws Exception
    {
        List<String> testPayload = createTestPayload();
        // The adapter type is kept because getResult is used below to read failure counts per
        // step.
        BatchJobInstanceAdapter jobInstance = doTest("exceptionOnAcceptExpression", testPayload);
        assertEquals(testPayload.size(), jobInstance.getRecordCount());
        awaitJobTermination();
        org.junit.Assert.assertFalse(wasJobSuccessful());
        jobInstance = getUpdatedInstance(jobInstance);
        // Each record still reaches onCall and is uppercased even though the job fails.
        assertEquals(payloads.size(), testPayload.size());
        assertUpperCasePipes(payloads);
        assertEquals(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS, jobInstance.getStatus());
        final String EXCEPTION_STEP_NAME = "exception";
        // Every record failed, and all of the failures are counted against the step named
        // "exception".
        assertEquals(testPayload.size(), jobInstance.getResult().getFailedRecords());
        assertEquals(testPayload.size(), jobInstance.getResult().getResultForStep(EXCEPTION_STEP_NAME).getFailedRecords());
        assertEquals(testPayload.size(), resultRecords.size());

        for (Record record : resultRecords)
        {
            // Each result record carries the exception raised in that step.
            org.junit.Assert.assertNotNull(record.getExceptionForStep(EXCEPTION_STEP_NAME));
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void optionalStepsWithAcceptExpression() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("optionalSteps", testPayload);

        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        assertEquals(testPayload.size() - 1, resultRecords.size());

        boolean orangeFound = false;
        for (Record record : resultRecords)
        {
            if ("orange".equals(record.getPayload()))
            {
                if (orangeFound)
                {
                    fail("orange found twice");
                }

                orangeFound = true;
            }
            else
            {
                assertUpperCasePipes(record.getPayload().toString());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void optionalStepsWithCommit() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("optionalStepsWithCommit", testPayload);

        awaitJobTermination();

        assertTrue(wasJobSuccessful());

        // The first onCall payload is the committed list, which must lack "orange" and hold one
        // item fewer than the input.
        List<String> fruits = (List<String>) payloads.get(0);
        assertEquals(testPayload.size() - 1, fruits.size());
        assertThat(fruits, not(hasItem("orange")));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void optionalStepsWithCommitUsingAcceptExpression() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("optionalStepsWithCommitUsingAcceptExpression", testPayload);

        awaitJobTermination();

        assertTrue(wasJobSuccessful());

        // Same expectations as optionalStepsWithCommit, using a different job configuration.
        List<String> fruits = (List<String>) payloads.get(0);
        assertEquals(testPayload.size() - 1, fruits.size());
        assertThat(fruits, not(hasItem("orange")));
    }

    @Test
    public void elapsedTime() throws Exception
    {
        List<String> testPayload = createTestPayload();
        // Taken before doTest so the measured span covers the job's whole run.
        long start = System.currentTimeMillis();
        BatchJobInstance jobInstance = doTest("basic", testPayload);

        awaitJobTermination();
        assertTrue(wasJobSuccessful());

        long elapsed = System.currentTimeMillis() - start;
        DefaultBatchJob job = muleContext.getRegistry().get(jobInstance.getOwnerJobName());
        assertNotNull(job);
        jobInstance = getUpdatedInstance(jobInstance);
        // Refreshing twice gives the same value, so the elapsed time is fixed once the job has
        // ended.
        assertEquals(jobInstance.getResult().getElapsedTimeInMillis(), getUpdatedInstance(jobInstance).getResult().getElapsedTimeInMillis());
        assertTrue(jobInstance.getResult().getElapsedTimeInMillis() > 0);
        // The job's own elapsed time must be positive and no greater than the wall time measured
        // around it.
        assertTrue(jobInstance.getResult().getElapsedTimeInMillis() <= elapsed);
    }

    @Test
    public void autoPagingIterator() throws Exception
    {
        // The mock reports a size of 100 while yielding only the test payload, so the job's count
        // cannot come from size().
        int fakeSize = 100;
        List<String> testPayload = createTestPayload();
        // Both answers share this iterator, so hasNext and next stay in step.
        final Iterator<String> it = testPayload.iterator();

        @SuppressWarnings("unchecked")
        ConsumerIterator<String> payload = mock(ConsumerIterator.class);
        when(payload.size()).thenReturn(fakeSize);
        when(payload.hasNext()).thenAnswer(new Answer<Boolean>()
        {

            @Override
            public Boolean answer(InvocationOnMock invocation) throws Throwable
            {
                return it.hasNext();
            }
        });

        when(payload.next()).thenAnswer(new Answer<String>()
        {

            @Override
            public String answer(InvocationOnMock invocation) throws Throwable
            {
                return it.next();
            }
        });

        BatchJobInstance jobInstance = doTest("basic", payload);
        // Total records must match the items actually iterated, not the reported size.
        assertEquals(testPayload.size(), jobInstance.getResult().getTotalRecords());
    }

    @Test(expected = MessagingException.class)
    public void repeatedCustomJobInstanceName() throws Exception
    {
        doTest("customJobInstanceName", createTestPayload());
        // The first run must start normally; reusing the same custom instance name must throw
        // MessagingException.
        doTest("customJobInstanceName", createTestPayload());
    }

    @Test
    public void verifyFlowConstruct() throws Exception
    {
        doTest("verifyFlowConstruct", createTestPayload());
        awaitJobTermination();
        assertTrue(wasJobSuccessful());
    }

    @Test
    public void stepWithOneWayOutboundEndpoint() throws Exception
    {
        List<String> testPayload = createTestPayload();
        BatchJobInstance jobInstance = doTest("stepWithOneWayOutboundEndpoint", testPayload);

        awaitJobTermination();
        assertTrue(wasJobSuccessful());
        assertEquals(payloads.size(), testPayload.size());
        assertUpperCasePipes(payloads);

        jobInstance = getUpdatedInstance(jobInstance);
        assertEquals(BatchJobInstanceStatus.SUCCESSFUL, jobInstance.getStatus());
    }

    @Test
    public void commitWithOneWayOutboundEndpoint() throws Exception
    {
        List<String> testPayload = createTestPayload();
        BatchJobInstance jobInstance = doTest("commitWithOneWayOutboundEndpoint", testPayload);

        awaitJobTermination();
        assertTrue(wasJobSuccessful());
        assertEquals(payloads.size(), testPayload.size());
        assertUpperCasePipes(payloads);

        jobInstance = getUpdatedInstance(jobInstance);
        assertEquals(BatchJobInstanceStatus.SUCCESSFUL, jobInstance.getStatus());
    }

    @Test
    public void onCompleteWithOneWayOutboundEndpoint() throws Exception
    {
        List<String> testPayload = createTestPayload();
        BatchJobInstance jobInstance = doTest("onCompleteWithOneWayOutboundEndpoint", testPayload);

        awaitJobTermination();
        assertTrue(wasJobSuccessful());
        assertEquals(1, payloads.size());
        assertTrue(payloads.get(0) instanceof BatchJobResult);

        jobInstance = getUpdatedInstance(jobInstance);
        assertEquals(BatchJobInstanceStatus.SUCCESSFUL, jobInstance.getStatus());
    }

    @Test
    public void inputWithOneWayOutboundEndpoint() throws Exception
    {
        List<String> testPayload = createTestPayload();
        BatchJobInstance jobInstance = doTest("inputWithOneWayOutboundEndpoint", testPayload);

        awaitJobTermination();
        assertTrue(wasJobSuccessful());
        assertEquals(payloads.size(), testPayload.size());
        assertUpperCasePipes(payloads);

        jobInstance = getUpdatedInstance(jobInstance);
        assertEquals(BatchJobInstanceStatus.SUCCESSFUL, jobInstance.getStatus());
    }

    @Test
    public void inputMessageCollection() throws Exception
    {
        List<String> testPayload = createTestPayload();
        BatchJobInstance jobInstance = doTest("inputMessageCollection", testPayload);

        assertEquals(testPayload.size(), jobInstance.getRecordCount());
        awaitJobTermination();

        assertTrue(wasJobSuccessful());
        assertEquals(payloads.size(), testPayload.size());
        assertUpperCasePipes(payloads);

        jobInstance = getUpdatedInstance(jobInstance);
        assertEquals(BatchJobInstanceStatus.SUCCESSFUL, jobInstance.getStatus());
    }

    @Test
    public void recursiveJob() throws Exception
    {
        List<String> testPayload = createTestPayload();

        doTest("recursiveJob", testPayload);

        // Polls every 500 ms for up to 20 s, since the second job starts from within the first and
        // awaitJobTermination is not used here.
        PollingProber prober = new PollingProber(20000, 500);
        prober.check(new Probe()
        {

            @Override
            public boolean isSatisfied()
            {
                // Two successful jobs: the one started here and the one it starts.
                return listener.getJobSuccessful() == 2;
            }

            @Override
            public String describeFailure()
            {
                return "timeout while waiting for recursive jobs";
            }
        });

        // Order is asserted: the input records in sequence, then "kiwi" as the one extra payload.
        assertEquals(testPayload.size() + 1, payloads.size());
        int i;
        for (i = 0; i < testPayload.size(); i++)
        {
            assertEquals(testPayload.get(i), payloads.get(i));
        }
        assertEquals("kiwi", payloads.get(i));
    }

    @Test
    public void choiceInStep() throws Exception
    {
        doTest("choiceInStep", createTestPayload());
        awaitJobTermination();
        assertTrue(wasJobSuccessful());
    }

    @Test
    public void foreachInOnComplete() throws Exception
    {
        assertInvocations("foreachInOnComplete", createTestPayload());
    }

    @Test
    public void foreachInStep() throws Exception
    {
        List<String> payload = createTestPayload();
        // Three invocations are expected per input record.
        assertInvocations("foreachInStep", createTestPayload(), payload.size() * 3);
    }

    @Test
    public void foreachInInput() throws Exception
    {
        assertInvocations("foreachInInput", createTestPayload());
    }
    
    /**
     * Expects exactly one invocation per payload element.
     */
    private void assertInvocations(String jobName, List<?> payload) throws Exception
    {
        assertInvocations(jobName, payload, payload.size());
    }

    /**
     * Takes Object so any payload accepted by doTest can be passed, with the expected count given
     * directly.
     */
    private void assertInvocations(String jobName, Object payload, int expected) throws Exception
    {
        doTest(jobName, payload);
        awaitJobTermination();
        assertTrue(wasJobSuccessful());
        assertEquals(expected, invocationCount);
    }

    @Override
    public Object onCall(MuleEventContext eventContext) throws Exception
    {
        // The payload must be Serializable, or the cast throws before the call is delegated to
        // super.onCall.
        payloads.add((Serializable) eventContext.getMessage().getPayload());
        return super.onCall(eventContext);
    }

    /**
     * Builds three single-entry maps with ids "a", "b" and "c".
     */
    private List<Map<String, String>> createMapTestPayload()
    {
        List<Map<String, String>> payload = new ArrayList<Map<String, String>>();

        Map<String, String> map = new HashMap<String, String>();
        map.put("id", "a");
        payload.add(map);

        map = new HashMap<String, String>();
        map.put("id", "b");
        payload.add(map);

        map = new HashMap<String, String>();
        map.put("id", "c");
        payload.add(map);

        return payload;
    }

    /**
     * Replaces a List<String> payload with a message collection holding one message per string,
     * each carrying a property in the invocation, outbound and inbound scopes.
     */
    public static class MessageCollectionMessageProcessor implements MessageProcessor
    {

        @Override
        public MuleEvent process(MuleEvent event) throws MuleException
        {
            DefaultMessageCollection collection = new DefaultMessageCollection(muleContext);
            for (@SuppressWarnings("unchecked")
            String value : ((List<String>) event.getMessage().getPayload()))
            {
                MuleMessage message = new DefaultMuleMessage(value, muleContext);
                // This event copy is used only to set a session variable; the collection gets the
                // message, not the copy.
                MuleEvent eventCopy = new DefaultMuleEvent(message, event);
                message.setInvocationProperty("flowVar", "flowVar");
                message.setOutboundProperty("outboundProperty", "outboundProperty");
                message.setProperty("inboundProperty", "inboundProperty", PropertyScope.INBOUND);

                eventCopy.setSessionVariable("sessionVar2", "sessionVar2");

                collection.addMessage(message);
            }

            // Set on the collection itself, apart from the per-message properties.
            collection.setOutboundProperty("myOutboundProperty", "myOutboundProperty");

            // The incoming event is reused and returned with the collection as its message.
            event.setMessage(collection);
            return event;
        }
    }

    /**
     * Counts every event passing through it into the static invocationCount.
     */
    public static class InvocationCountMessageProcessor implements MessageProcessor
    {

        @Override
        public MuleEvent process(MuleEvent event) throws MuleException
        {
            // The count is static and the config may hold several instances, so the class lock
            // guards it rather than each instance's own.
            synchronized (SimpleBatchTestCase.class)
            {
                invocationCount++;
            }
            // The event goes on unchanged; the processor only counts.
            return event;
        }
    }
}
