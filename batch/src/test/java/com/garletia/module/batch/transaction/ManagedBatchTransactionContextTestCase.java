/*
 * Reruns the base context tests against contexts handed out by
 * ManagedBatchTransactionContextProvider. The deep-stubbed engine answers createTransactionContext
 * by building a real DefaultBatchTransactionContext through the base class's method, and wraps it
 * in a Mockito spy while spyContexts is true. A provider built with true returns contexts whose
 * transaction has already begun, which the commit and rollback overrides rely on. Tests that need
 * no open transaction replace the provider with one built with false. After commit or rollback,
 * the provider no longer holds the context.
 */
package com.garletia.module.batch.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.engine.transaction.ManagedBatchTransactionContextProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;
import org.mule.tck.size.SmallTest;
import org.mule.util.queue.QueueSession;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class ManagedBatchTransactionContextTestCase extends DefaultBatchTransactionContextTestCase
{

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private BatchEngine batchEngine;

    private ManagedBatchTransactionContextProvider provider;

    private AtomicBoolean spyContexts;

    @Override
    public void setUp()
    {
        // The answer reads this flag each time a context is created, so a test that clears it
        // before fetching gets plain contexts instead of spies.
        this.spyContexts = new AtomicBoolean(true);
        when(this.batchEngine.createTransactionContext(any(BatchJobInstanceAdapter.class))).thenAnswer(new Answer<BatchTransactionContext>()
        {
            @Override
            public BatchTransactionContext answer(InvocationOnMock invocation) throws Throwable
            {
                // Calls the base class's method directly, because this class's override asks the
                // provider, which would call back into this stub.
                BatchTransactionContext ctx = ManagedBatchTransactionContextTestCase.super.newTransactionalBatchExecutionContext(job, (BatchJobInstanceAdapter) invocation.getArguments()[0]);
                if (spyContexts.get())
                {
                    ctx = spy(ctx);
                }
                return ctx;
            }
        });
        // The provider must exist before super.setUp, because super.setUp creates its context
        // through the override below, which uses the provider.
        this.provider = new ManagedBatchTransactionContextProvider(this.batchEngine, true);
        super.setUp();
        this.ctx = this.provider.get(this.jobInstance);
    }

    @Override
    protected BatchTransactionContext newTransactionalBatchExecutionContext(final BatchJobAdapter job,
                                                                            final BatchJobInstanceAdapter jobInstance)
    {
        // Base-class tests that build extra contexts, such as testEquals and testHashCode, receive
        // contexts from the provider for the given job instance.
        return this.provider.get(jobInstance);
    }

    @Test
    @Override
    public void beginTransaction() throws Exception
    {
        // With false, the context comes back without a begun transaction, so only the base test's
        // explicit begin call reaches the session.
        this.provider = new ManagedBatchTransactionContextProvider(this.batchEngine, false);
        this.ctx = this.provider.get(this.jobInstance);
        // Clears the session calls recorded during setUp, when the first provider began a
        // transaction, so the base test's single begin verification holds.
        reset(this.queueSession);
        super.beginTransaction();
    }

    @Test
    @Override
    public void commit() throws Exception
    {
        this.ctx = this.provider.get(this.jobInstance);
        assertNotNull(this.ctx);
        // No explicit begin here: the context from the provider built with true already has an
        // open transaction, so the commit reaches the session.
        this.ctx.commit();
        verify(this.queueSession).commit();
        // After the commit, the provider no longer holds the context.
        assertEquals(0, this.provider.size());
    }

    @Test
    @Override
    public void testEquals()
    {
        // Plain contexts from a fresh provider built with false are used for the base equality
        // checks.
        this.spyContexts.set(false);
        this.provider = new ManagedBatchTransactionContextProvider(this.batchEngine, false);
        super.testEquals();
    }

    @Test
    @Override
    public void testHashCode()
    {
        this.spyContexts.set(false);
        this.provider = new ManagedBatchTransactionContextProvider(this.batchEngine, false);
        super.testHashCode();
    }

    @Test
    @Override
    public void rollback() throws Exception
    {
        assertNotNull(this.ctx);
        this.ctx.rollback();
        verify(this.queueSession).rollback();
        // After the rollback, the provider no longer holds the context.
        assertEquals(0, this.provider.size());
    }

    @Override
    @Test
    public void commitConcurrentWithoutActiveTransaction() throws Exception
    {
        // The base test needs a context without an active transaction, which a provider built with
        // false returns.
        this.provider = new ManagedBatchTransactionContextProvider(this.batchEngine, false);
        this.ctx = this.provider.get(this.jobInstance);
        super.commitConcurrentWithoutActiveTransaction();
    }

    @Override
    @Test
    public void rollbackConcurrentWithoutActiveTransaction() throws Exception
    {
        this.provider = new ManagedBatchTransactionContextProvider(this.batchEngine, false);
        this.ctx = this.provider.get(this.jobInstance);
        super.rollbackConcurrentWithoutActiveTransaction();
    }
}
