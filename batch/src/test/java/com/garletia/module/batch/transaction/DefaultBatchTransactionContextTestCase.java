/*
 * Tests DefaultBatchTransactionContext: counting processed records toward a block size, accepting
 * a replacement job instance only when it matches, and passing begin, commit and rollback to its
 * queue session. It also checks that concurrent commits or rollbacks reach the session at most
 * once, and that equality and hash code follow the context id. Contexts are built through an
 * overridable protected method, and the fields are protected, so a subclass can rerun every test
 * against contexts created another way.
 */
package com.garletia.module.batch.transaction;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertFalse;
import static junit.framework.Assert.assertNotSame;
import static junit.framework.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.engine.transaction.DefaultBatchTransactionContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;
import org.mule.util.UUID;
import org.mule.util.queue.QueueSession;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class DefaultBatchTransactionContextTestCase extends AbstractMuleTestCase
{

    private static final String JOB_NAME = "job";
    /**
     * One random id for the whole class, shared by every job instance mock that
     * initMockJobInstance stubs.
     */
    private static final String JOB_INSTANCE_ID = UUID.getUUID();

    /**
     * Number of threads testConcurrent starts, each running the given action once.
     */
    protected static final int concurrencyLevel = 10;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    protected BatchJobAdapter job;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    protected BatchJobInstanceAdapter jobInstance;

    @Mock
    protected QueueSession queueSession;

    protected BatchTransactionContext ctx;

    @Before
    public void setUp()
    {
        initMockJobInstance(this.jobInstance);
        when(this.job.getName()).thenReturn(JOB_NAME);
        // Built through the overridable method, so a subclass that overrides it supplies the
        // context under test.
        this.ctx = this.newTransactionalBatchExecutionContext();
    }


    /**
     * Goes through the protected overload, so any subclass override also applies here.
     */
    private BatchTransactionContext newTransactionalBatchExecutionContext()
    {
        return this.newTransactionalBatchExecutionContext(this.job, this.jobInstance);
    }

    protected BatchTransactionContext newTransactionalBatchExecutionContext(final BatchJobAdapter job,
                                                                            final BatchJobInstanceAdapter jobInstance)
    {
        return new DefaultBatchTransactionContext(job, jobInstance, this.queueSession);
    }

    /**
     * Stubs the owner job name and id to this class's constants and returns the same mock, so a
     * second mock stubbed here matches the first. updateJobInstance accepts such a mock, while
     * updateWrongJobInstance uses an unstubbed mock and expects IllegalArgumentException.
     */
    private BatchJobInstanceAdapter initMockJobInstance(BatchJobInstanceAdapter jobInstance)
    {
        when(jobInstance.getOwnerJobName()).thenReturn(JOB_NAME);
        when(jobInstance.getId()).thenReturn(JOB_INSTANCE_ID);
        return jobInstance;
    }

    @Test
    public void ackProcessedRecords()
    {
        // With a block size of 100, the first ack of 50 leaves the block incomplete; the second
        // brings the count to 100 and completes it.
        final int size = 100;
        this.ctx.setBlockSize(size);
        this.ctx.ackProcessedRecords(size/2);
        assertFalse(this.ctx.isBlockCompleted());
        this.ctx.ackProcessedRecords(size/2);
        assertTrue(this.ctx.isBlockCompleted());
    }

    @Test
    public void updateJobInstance()
    {
        assertSame(this.jobInstance, this.ctx.getJobInstance());
        final BatchJobInstanceAdapter jobInstance2 = initMockJobInstance(mock(BatchJobInstanceAdapter.class));
        this.ctx.updateJobInstance(jobInstance2);
        assertNotSame(this.jobInstance, this.ctx.getJobInstance());
    }

    @Test(expected = IllegalArgumentException.class)
    public void updateWrongJobInstance() throws Exception
    {
        assertSame(this.jobInstance, this.ctx.getJobInstance());
        final BatchJobInstanceAdapter jobInstance2 = mock(BatchJobInstanceAdapter.class);
        this.ctx.updateJobInstance(jobInstance2);
    }

    @Test
    public void beginTransaction() throws Exception
    {
        this.ctx.beginTransaction();
        verify(this.queueSession).begin();
    }

    @Test
    public void commit() throws Exception
    {
        this.ctx.beginTransaction();
        this.ctx.commit();
        verify(this.queueSession).commit();
    }

    @Test
    public void rollback() throws Exception
    {
        this.ctx.beginTransaction();
        this.ctx.rollback();
        verify(this.queueSession).rollback();
    }

    @Test
    public void commitConcurrent() throws Exception
    {
        this.ctx.beginTransaction();
        // One transaction is begun, then ten threads commit at once; the session must see exactly
        // one commit and no thread may throw.
        this.testConcurrent(new UncheckedRunnable()
        {
            @Override
            public void doRun() throws Exception
            {
                DefaultBatchTransactionContextTestCase.this.ctx.commit();
            }
        });
        verify(this.queueSession, times(1)).commit();
    }

    @Test
    public void commitConcurrentWithoutActiveTransaction() throws Exception
    {
        // No transaction is begun, so all ten commits must return without error and without
        // committing the session.
        this.testConcurrent(new UncheckedRunnable()
        {
            @Override
            public void doRun() throws Exception
            {
                DefaultBatchTransactionContextTestCase.this.ctx.commit();
            }
        });
        verify(this.queueSession, never()).commit();
    }

    @Test
    public void rollbackConcurrent() throws Exception
    {
        this.ctx.beginTransaction();
        this.testConcurrent(new UncheckedRunnable()
        {
            @Override
            public void doRun() throws Exception
            {
                DefaultBatchTransactionContextTestCase.this.ctx.rollback();
            }
        });
        verify(this.queueSession, times(1)).rollback();
    }


    @Test
    public void rollbackConcurrentWithoutActiveTransaction() throws Exception
    {
        this.testConcurrent(new UncheckedRunnable()
        {
            @Override
            public void doRun() throws Exception
            {
                DefaultBatchTransactionContextTestCase.this.ctx.rollback();
            }
        });
        verify(this.queueSession, never()).rollback();
    }

    @Test
    public void testEquals()
    {
        final BatchTransactionContext c1 = this.newTransactionalBatchExecutionContext();
        final BatchTransactionContext c2 = mock(BatchTransactionContext.class);
        // c2 is a mock that shares only c1's id, so c1.equals(c2) passes only if equality is
        // decided by id.
        when(c2.getId()).thenReturn(c1.getId());
        final BatchTransactionContext c3 = mock(BatchTransactionContext.class);
        when(c3.getId()).thenReturn("hello");
        assertEquals(c1, c2);
        assertFalse(c1.equals(c3));
    }

    @Test
    public void testHashCode()
    {
        final BatchTransactionContext c1 = this.newTransactionalBatchExecutionContext();
        // Built for another job instance, since the managed subclass hands out one context per
        // instance.
        final BatchTransactionContext c2 = this.newTransactionalBatchExecutionContext(this.job, this.initMockJobInstance(mock(BatchJobInstanceAdapter.class)));
        // The hash code must equal the id's hash code, and the two contexts are built for
        // different job instances, so their hash codes are expected to differ.
        assertEquals(c1.hashCode(), c1.getId().hashCode());
        assertFalse(c1.hashCode() == c2.hashCode());
    }

    /**
     * Starts concurrencyLevel threads that each run r once. Any Exception a thread throws is
     * counted, and the latch is counted down in finally, so a failing thread still releases the
     * wait. The test fails if all threads have not finished within five seconds or if any thread
     * failed.
     */
    private void testConcurrent(final Runnable r) throws Exception
    {
        final AtomicInteger failCount = new AtomicInteger(0);
        final CountDownLatch latch = new CountDownLatch(concurrencyLevel);
        for (int i = 0; i < concurrencyLevel; i++)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        r.run();
                    }
                    catch (Exception e)
                    {
                        // UncheckedRunnable turns a checked failure in doRun into a
                        // RuntimeException, which is counted here.
                        failCount.addAndGet(1);
                    }
                    finally
                    {
                        latch.countDown();
                    }
                }
            }).start();
        }
        // await returns false if the latch does not reach zero before the timeout.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(0, failCount.get());
    }

    /**
     * Lets a test write its action as doRun, which may throw checked exceptions, while run
     * rethrows any of them wrapped in a RuntimeException.
     */
    private abstract class UncheckedRunnable implements Runnable
    {

        @Override
        public final void run()
        {
            try
            {
                this.doRun();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        protected abstract void doRun() throws Exception;
    }
}
