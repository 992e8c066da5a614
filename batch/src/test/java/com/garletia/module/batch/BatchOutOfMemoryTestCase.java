package com.garletia.module.batch;

import static java.util.Arrays.asList;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.buffer.SteppingQueueBuffer;
import com.garletia.module.batch.engine.threading.BatchRecordWork;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.api.DefaultMuleException;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

/**
 * An Error thrown by a step must still roll back the transaction that the record work began. A block
 * whose records could not be queued for the next step is committed once they are routed as failed.
 */
@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class BatchOutOfMemoryTestCase extends AbstractMuleTestCase
{

    private static final String JOB_NAME = "job";
    private static final String STEP_NAME = "step";

    /**
     * Deep stubs let the queue-manager chain at line 363 be stubbed in one expression.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private BatchEngine batchEngine;

    @Mock
    private BatchJobAdapter job;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private BatchTransactionContext ctx;

    @Mock
    private BatchStepAdapter step;

    @Mock
    private Record record;

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception
    {
        when(job.getName()).thenReturn(JOB_NAME);
        when(job.getStepById(STEP_NAME)).thenReturn(step);
        when(step.getName()).thenReturn(STEP_NAME);
        // OutOfMemoryError is an Error, so handling that catches only Exception would not see it.
        when(step.onRecord(record, ctx)).thenThrow(new OutOfMemoryError());
        when(record.getCurrentStepId()).thenReturn(STEP_NAME);
    }

    @Test
    public void outOfMemory() throws Exception
    {
        // The queue returns one record whose current step resolves to the failing step.
        when(batchEngine.getBatchQueueManager().steppingQueue(any(BatchJobInstanceAdapter.class)).poll(ctx)).thenReturn(asList(record));

        BatchRecordWork work = new BatchRecordWork(batchEngine, job, ctx, null);
        // run must not let the error escape; otherwise the test fails before the verifications.
        work.run();
        // Each verify expects exactly one call: one begin and one rollback.
        verify(ctx).beginTransaction();
        verify(ctx).rollback();
    }

    @Test
    public void failedDispatch() throws Exception
    {
        // The stepping queue refused the block: its records are routed as failed, and the block's
        // transaction is then committed, so the queue does not hand the records out a second time.
        new SteppingQueueBuffer(batchEngine, null).rollback(ctx, ctx.getJobInstance(), asList(record), new DefaultMuleException("queue full"));
        verify(batchEngine).updateStatisticsAndRoute(ctx, asList(record));
        verify(ctx).commit();
        verify(ctx, never()).rollback();
    }
}
