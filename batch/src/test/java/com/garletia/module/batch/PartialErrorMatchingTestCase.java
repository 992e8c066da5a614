/*
 * Tests how BatchStepCommit maps a bulk operation result back onto the records of a committed
 * block. A record is marked failed in the step only when the bulk item at its position holds an
 * exception. Setup builds a commit step of size 3 around one mocked processor, whose result event
 * carries the payload each test chooses. Payloads that are not a bulk result go through a
 * registered transformer when one exists, and a count mismatch fails every record. A separate test
 * covers a streaming commit that reads its block back from an input queue.
 */
package com.garletia.module.batch;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.same;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;
import com.garletia.module.batch.reporting.StepExceptionReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.Closeable;
import org.mule.api.MuleEvent;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transformer.DataType;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.common.bulk.BulkItem;
import org.mule.common.bulk.BulkItem.BulkItemBuilder;
import org.mule.common.bulk.BulkOperationResult;
import org.mule.common.bulk.BulkOperationResult.BulkOperationResultBuilder;
import org.mule.tck.junit4.AbstractMuleContextTestCase;
import org.mule.transformer.AbstractDiscoverableTransformer;
import org.mule.transformer.types.DataTypeFactory;

@RunWith(MockitoJUnitRunner.class)
public class PartialErrorMatchingTestCase extends AbstractMuleContextTestCase
{

    private static final String jobName = "job";
    private static final String stepId = "myStep";
    private static final int batchSize = 3;
    private static final String testPayload = "payload";
    private BatchStepCommit commitStep;
    private List<MessageProcessor> messageProcessors;

    @Mock
    private MessageProcessor messageProcessor;

    /**
     * Deep stubs let the tests stub resultEvent.getMessage() chains directly; the processor
     * returns this event for any input.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private MuleEvent resultEvent;

    @Mock
    private BatchStepAdapter step;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private BatchEngine batchEngine;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private BatchJobInstanceAdapter jobInstance;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private BatchJobAdapter job;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private BatchTransactionContext ctx;

    private List<Record> records;

    @Before
    public void setUp() throws Exception
    {
        when(job.getName()).thenReturn(jobName);
        when(jobInstance.getOwnerJobName()).thenReturn(jobName);
        when(ctx.getJobInstance()).thenReturn(jobInstance);
        when(ctx.getJob()).thenReturn(job);
        when(messageProcessor.process(any(MuleEvent.class))).thenReturn(resultEvent);
        messageProcessors = new ArrayList<MessageProcessor>();
        messageProcessors.add(messageProcessor);
        // The result event carries no exception payload, so the event itself does not signal an
        // error.
        when(resultEvent.getMessage().getExceptionPayload()).thenReturn(null);
        when(step.getName()).thenReturn(stepId);
        records = new ArrayList<Record>();
        for (int i = 0; i < batchSize; i++)
        {
            records.add(newMockRecord());
        }

        commitStep = new BatchStepCommit();
        // The block size equals the number of records, so the third add in loadRecords completes a
        // block and the tests check outcomes without flushing; sizeMismatch loads one fewer and
        // flushes itself.
        commitStep.setSize(batchSize);
        commitStep.setBatchEngine(batchEngine);
        commitStep.setMuleContext(muleContext);
        commitStep.setMessageProcessors(messageProcessors);
        commitStep.setStep(step);
        commitStep.setExceptionReporter(mock(StepExceptionReporter.class));
        commitStep.initialise();
        commitStep.start();
    }

    @After
    public void tearDown() throws Exception
    {
        // Stops before disposing, the reverse of initialise then start in setUp.
        commitStep.stop();
        commitStep.dispose();
    }

    @Test
    public void noExceptions() throws Exception
    {
        BulkOperationResult<String> bulk = makeBulk(null, null, null);
        when(resultEvent.getMessage().getPayload()).thenReturn(bulk);
        loadRecords();
        // Position -1 matches no index, so every record must be left unmarked.
        expectExceptionAtPosition(records, -1);
    }

    @Test
    public void exceptionInTheMiddle() throws Exception
    {
        BulkOperationResult<String> bulk = makeBulk(null, new Exception(), null);
        when(resultEvent.getMessage().getPayload()).thenReturn(bulk);
        loadRecords();
        // Only the middle bulk item holds an exception, so only the record at index 1 is marked
        // failed.
        expectExceptionAtPosition(records, 1);
    }

    @Test
    public void transformerOfSimpleType() throws Exception
    {
        Object payload = "";
        BulkOperationResult<String> bulk = makeBulk(null, new Exception(), null);
        // The processor returns an empty string rather than a bulk result, so the
        // String-to-BulkOperationResult transformer is needed; the spy lets the test confirm
        // transform received that exact payload.
        when(resultEvent.getMessage().getPayload()).thenReturn(payload);

        Transformer t = spy(new TestBulkTransformer(DataTypeFactory.create(String.class), bulk));
        muleContext.getRegistry().registerTransformer(t);

        loadRecords();
        expectExceptionAtPosition(records, 1);
        verify(t).transform(payload);
    }

    @Test
    public void transformerOfList() throws Exception
    {
        List<String> payload = new ArrayList<String>();
        payload.add("");
        BulkOperationResult<String> bulk = makeBulk(null, new Exception(), null);
        when(resultEvent.getMessage().getPayload()).thenReturn(payload);

        // Registered for a List of String so it matches the list payload below; verify then checks
        // that the list itself was passed.
        Transformer t = spy(new TestBulkTransformer(DataTypeFactory.create(List.class, String.class, null), bulk));
        muleContext.getRegistry().registerTransformer(t);

        loadRecords();
        expectExceptionAtPosition(records, 1);
        verify(t).transform(payload);
    }

    @Test
    public void noTransformerAvailable() throws Exception
    {
        Object payload = new Object();
        when(resultEvent.getMessage().getPayload()).thenReturn(payload);
        loadRecords();
        // A plain Object has no registered transformer to a bulk result, so no record is marked
        // failed.
        expectExceptionAtPosition(records, -1);
    }

    @Test
    public void sizeMismatch() throws Exception
    {
        // Two records against three bulk items leaves no one-to-one match, so every remaining
        // record is expected to fail; the block of size 3 is not full, so flush commits it.
        records.remove(0);
        BulkOperationResult<String> bulk = makeBulk(null, null, null);
        when(resultEvent.getMessage().getPayload()).thenReturn(bulk);
        loadRecords();
        commitStep.flush(jobInstance);

        for (Record r : records)
        {
            expectException(r);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void streamingCommitClosesItsInputIterator() throws Exception
    {
        // A streaming commit reads the records back from the step's input queue through an
        // iterator, which is closed once the block is committed, as it is when the queue is empty.
        when(jobInstance.getId()).thenReturn("instance");
        // The mock also implements Closeable so close can be verified; hasNext returns true once,
        // then false, so the iterator yields a single block holding the three records.
        Iterator<List<Record>> input = mock(Iterator.class, withSettings().extraInterfaces(Closeable.class));
        when(input.hasNext()).thenReturn(true, false);
        when(input.next()).thenReturn(records);
        // Deep stubs on batchEngine let the whole queue chain be stubbed in one line, returning
        // the iterator for any transaction context.
        when(batchEngine.getBatchQueueManager().streamingCommitInputQueue(jobInstance, step).iterator(any(BatchTransactionContext.class))).thenReturn(input);
        // createEvent is stubbed for a null payload and this instance, and returns a real event
        // with an empty string payload and no flow construct.
        when(batchEngine.createEvent(null, jobInstance)).thenReturn(new DefaultMuleEvent(new DefaultMuleMessage("", muleContext), (FlowConstruct) null));

        BatchStepCommit streamingStep = new BatchStepCommit();
        streamingStep.setStreaming(true);
        streamingStep.setBatchEngine(batchEngine);
        streamingStep.setMuleContext(muleContext);
        streamingStep.setMessageProcessors(messageProcessors);
        streamingStep.setStep(step);
        streamingStep.setExceptionReporter(mock(StepExceptionReporter.class));
        streamingStep.initialise();
        streamingStep.add(records.get(0), ctx);
        streamingStep.flush(jobInstance);

        // The processor must run exactly once, for the single block the iterator yields.
        verify(messageProcessor).process(any(MuleEvent.class));
        verify((Closeable) input).close();
    }

    /**
     * Builds one bulk item per argument, in order: a null gives a successful item with payload
     * "foo", and anything else gives an item carrying that exception. So makeBulk(null, e, null)
     * fails only the second item.
     */
    private BulkOperationResult<String> makeBulk(Exception... exceptions)
    {
        BulkOperationResultBuilder<String> builder = BulkOperationResult.<String>builder();
        for (Exception e : exceptions)
        {
            BulkItemBuilder<String> recordBuilder = BulkItem.<String>builder();
            if (e != null)
            {
                recordBuilder.setException(e);
            }
            else
            {
                recordBuilder.setPayload("foo");
            }

            builder.addItem(recordBuilder);
        }

        return builder.build();
    }

    private void loadRecords()
    {
        for (Record record : records)
        {
            commitStep.add(record, ctx);
        }
    }

    private void withoutErrors(Record record)
    {
        // Matches any step and any exception, so the record must never have been marked failed at
        // all.
        verify(record, never()).markAsFailedInStep(any(BatchStep.class), any(Exception.class));
    }

    private void expectException(Record record)
    {
        // same requires the very step mock given to the commit step, not an equal one, and verify
        // expects exactly one call.
        verify(record).markAsFailedInStep(same(step), any(Exception.class));
    }

    private Record newMockRecord()
    {
        Record record = mock(Record.class);
        // Every record reports the same payload, so only position can tell the records apart when
        // failures are matched.
        when(record.getPayload()).thenReturn(testPayload);

        return record;
    }

    private void expectExceptionAtPosition(List<Record> records, int position)
    {
        for (int i = 0; i < records.size(); i++)
        {
            Record record = records.get(i);
            if (i == position)
            {
                expectException(record);
            }
            else
            {
                withoutErrors(record);
            }
        }
    }

    /**
     * Ignores its input and always returns the fixed bulk result; the constructor registers the
     * given source type and declares BulkOperationResult as the return type, so registry lookups
     * from that type find it.
     */
    private class TestBulkTransformer extends AbstractDiscoverableTransformer
    {

        private final BulkOperationResult<?> bulk;

        private TestBulkTransformer(DataType<?> sourceDataType, BulkOperationResult<?> bulk)
        {
            this.bulk = bulk;
            registerSourceType(sourceDataType);
            setReturnDataType(DataTypeFactory.create(BulkOperationResult.class));
        }

        @Override
        protected Object doTransform(Object src, String enc) throws TransformerException
        {
            return bulk;
        }
    }
}
