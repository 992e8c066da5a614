/*
 * Tests how DefaultBatchTransactionContextFactory tracks the contexts it creates. A context counts
 * as tracked only after its transaction begins, and commit or rollback removes it.
 * closeAndRollback rolls back whatever is still tracked and makes later creation fail. Every
 * context draws the same mocked queue session from the deep-stubbed engine, so rollbacks can be
 * counted across all contexts. createContexts returns Mockito spies of the created contexts, while
 * the factory keeps the contexts it created itself.
 */
package com.garletia.module.batch.transaction;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.when;

import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.engine.transaction.DefaultBatchTransactionContextFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;
import org.mule.util.queue.QueueSession;
import org.mule.util.xa.ResourceManagerException;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class DefaultBatchTransactionContextFactoryTestCase extends AbstractMuleTestCase
{

    /**
     * Serves both as the number of contexts each test creates and as the expected tracked count
     * once their transactions are open.
     */
    private static final int count = 10;

    /**
     * Deep stubs let the setup stub the chained getBatchQueueManager().newQueueSession() call in
     * one statement.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private BatchEngine batchEngine;

    @Mock
    private BatchJobInstanceAdapter jobInstance;

    @Mock
    private QueueSession queueSession;

    private DefaultBatchTransactionContextFactory factory;

    @Before
    public void setUp()
    {
        this.factory = new DefaultBatchTransactionContextFactory(this.batchEngine);
        // Each context the factory creates gets this one mock, so a count of rollback calls on it
        // is a total over all ten contexts.
        when(this.batchEngine.getBatchQueueManager().newQueueSession()).thenReturn(this.queueSession);
    }

    @Test
    public void trackingCommit() throws Exception
    {
        final List<BatchTransactionContext> contexts = this.createContexts(true);
        assertEquals(count, this.factory.getTrackedContextsCount());
        this.commit(contexts);
        // The commits are made through the spies, yet the factory's tracked count still drops to
        // zero, as asserted here.
        assertEquals(0, this.factory.getTrackedContextsCount());
    }

    @Test
    public void trackingRollback() throws Exception
    {
        final List<BatchTransactionContext> contexts = this.createContexts(true);
        assertEquals(count, this.factory.getTrackedContextsCount());
        this.rollback(contexts);
        assertEquals(0, this.factory.getTrackedContextsCount());
    }

    @Test
    public void closeAndRollback() throws Exception
    {
        this.createContexts(true);
        assertEquals(count, this.factory.getTrackedContextsCount());
        this.factory.closeAndRollback();
        // The factory rolls back the tracked contexts themselves, not the spies, so their shared
        // queue session shows one rollback per open transaction, and none stays tracked.
        Mockito.verify(this.queueSession, Mockito.times(count)).rollback();
        assertEquals(0, this.factory.getTrackedContextsCount());
    }

    @Test(expected = IllegalStateException.class)
    public void cantCreateAfterClose() throws Exception
    {
        // Calls this class's closeAndRollback test, not the factory's, so the factory is already
        // closed and its ten contexts rolled back. Creating one after close must throw
        // IllegalStateException.
        this.closeAndRollback();
        this.factory.createTransactionContext(this.jobInstance);
    }

    @Test
    public void whenClosingDontTouchCommited() throws Exception
    {
        final List<BatchTransactionContext> contexts = this.createContexts(true);
        this.commit(contexts);
        this.factory.closeAndRollback();
        verifyNotRolledBack(contexts);
    }

    @Test
    public void dontTrackTransactionalessContexts() throws Exception
    {
        final List<BatchTransactionContext> contexts = this.createContexts(false);
        // No transaction was begun on these contexts, so the factory tracks none of them.
        assertEquals(0, this.factory.getTrackedContextsCount());
        this.factory.closeAndRollback();
        verifyNotRolledBack(contexts);
    }

    /**
     * This checks only the calls recorded on each spy; a call made on the wrapped context itself
     * is not recorded here.
     */
    private void verifyNotRolledBack(List<BatchTransactionContext> contexts) throws ResourceManagerException
    {
        for (BatchTransactionContext ctx : contexts)
        {
            Mockito.verify(ctx, never()).rollback();
        }
    }

    private void rollback(List<BatchTransactionContext> contexts) throws Exception
    {
        for (BatchTransactionContext ctx : contexts)
        {
            ctx.rollback();
        }
    }

    private void commit(List<BatchTransactionContext> contexts) throws Exception
    {
        for (BatchTransactionContext ctx : contexts)
        {
            ctx.commit();
        }
    }

    /**
     * With openTx true, each context begins its transaction before it is wrapped, so the factory
     * tracks all ten; with false, it tracks none.
     */
    private List<BatchTransactionContext> createContexts(boolean openTx) throws Exception
    {
        final List<BatchTransactionContext> contexts = new ArrayList<>(count);

        for (int i = 0; i < count; i++)
        {
            final BatchTransactionContext ctx = this.factory.createTransactionContext(this.jobInstance);
            if (openTx)
            {
                ctx.beginTransaction();
            }
            // The spy is created after beginTransaction, so the spy has no record of the begin
            // call.
            contexts.add(Mockito.spy(ctx));
        }

        return contexts;
    }
}
