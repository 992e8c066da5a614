/*
 * Checks, inside a running Mule context, that the batch engine starts its record dispatcher only
 * after the context has begun starting. It also checks that the default dispatcher schedules no
 * work when a job's scheduling strategy picks an instance outside the executing list.
 * createMuleContext swaps in an engine whose dispatcher is a mock, and that mock's start() throws
 * until the contextStarted flag is set. Only notification listeners, registered before the context
 * starts, set that flag. The second test builds its own dispatcher over mocks and uses no context
 * state.
 */
package com.garletia.module.batch.notification;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.util.concurrent.Service;
import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceStore;
import com.garletia.module.batch.engine.BatchRecordDispatcher;
import com.garletia.module.batch.engine.DefaultBatchEngine;
import com.garletia.module.batch.engine.DefaultBatchRecordDispatcher;
import com.garletia.module.batch.engine.threading.BatchWorkManager;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.scheduling.BatchJobInstanceSchedulingStrategy;

import java.util.Arrays;
import java.util.List;

import javax.resource.spi.work.Work;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.mule.api.MuleContext;
import org.mule.api.context.notification.MuleContextNotificationListener;
import org.mule.context.notification.MuleContextNotification;
import org.mule.tck.junit4.FunctionalTestCase;

public class BatchRecordDispatcherStartTestCase extends FunctionalTestCase
{

    /**
     * Mock dispatcher that TestBatchEngine hands to the engine; the listeners and
     * testThreadStartsLast read its recorded calls.
     */
    private BatchRecordDispatcher dispatcher;
    private boolean contextStarted;

    @Override
    protected String getConfigFile()
    {
        return "simple-batch-config.xml";
    }

    @Override
    protected MuleContext createMuleContext() throws Exception
    {
        MuleContext muleContext = super.createMuleContext();
        contextStarted = false;
        // Deep stubs make calls other than start() return mocks instead of null.
        dispatcher = mock(BatchRecordDispatcher.class, RETURNS_DEEP_STUBS);
        // start() fails with IllegalStateException while the flag is false, so a dispatcher
        // started too early breaks context startup instead of passing silently.
        doAnswer(new Answer<Service>(){

            @Override
            public Service answer(InvocationOnMock invocation) throws Throwable
            {
                if (!contextStarted)
                {
                    throw new IllegalStateException("Received start() before context fully started");
                }
                return mock(Service.class);
            }
        }).when(dispatcher).start();

        // The engine from the config is removed before the test engine takes its key, so startup
        // uses the mocked dispatcher.
        muleContext.getRegistry().unregisterObject(BatchProperties.BATCH_ENGINE);
        muleContext.getRegistry().registerObject(BatchProperties.BATCH_ENGINE, new TestBatchEngine());

        muleContext.registerListener(new MuleContextNotificationListener<MuleContextNotification>() {
            @Override
            public void onNotification(MuleContextNotification notification)
            {
                if (notification.getAction() == MuleContextNotification.CONTEXT_STARTING)
                {
                    // At CONTEXT_STARTING no start() may have happened yet; the flag is set only
                    // after this check, so the start() that follows succeeds.
                    verify(dispatcher, never()).start();
                    contextStarted = true;
                }
            }
        });

        muleContext.registerListener(new MuleContextNotificationListener<MuleContextNotification>() {
            @Override
            public void onNotification(MuleContextNotification notification)
            {
                if (notification.getAction() == MuleContextNotification.CONTEXT_STARTED)
                {
                    contextStarted = true;
                }
            }
        });

        return muleContext;
    }

    @Override
    protected boolean isStartContext()
    {
        // The base test case starts the context, which fires the notifications and the dispatcher
        // start checked above.
        return true;
    }

    @Test
    public void testThreadStartsLast() throws Exception
    {
        Assert.assertTrue(contextStarted);
        // start() must have been called exactly once, after the flag was set.
        verify(dispatcher).start();
    }

    @Test
    public void rejectInvalidSchedulingStrategy() throws Exception
    {
        BatchJobInstanceSchedulingStrategy strategy = mock(BatchJobInstanceSchedulingStrategy.class);
        when(strategy.next(any(List.class))).thenReturn(mock(BatchJobInstance.class));

        BatchJobAdapter batchJob = mock(BatchJobAdapter.class);
        when(batchJob.getBatchJobInstanceSchedulingStrategy()).thenReturn(strategy);

        BatchEngine batchEngine = mock(BatchEngine.class, RETURNS_DEEP_STUBS);
        when(batchEngine.getBatchJobs()).thenReturn(Arrays.asList((BatchJob) batchJob));

        BatchWorkManager workManager = mock(BatchWorkManager.class);

        BatchJobInstanceStore store = mock(BatchJobInstanceStore.class);
        // The store reports a different mock instance as executing than the one the strategy
        // returns, so the strategy's choice is not in the list it is given.
        when(store.getExecutingInstances()).thenReturn(Arrays.asList(mock(BatchJobInstance.class)));
        // The dispatcher reads executing instances through the engine, and groups them under the
        // job whose strategy is stubbed above.
        when(batchEngine.getJobInstanceStore()).thenReturn(store);
        when(batchEngine.getJobFor(any(BatchJobInstance.class))).thenReturn(batchJob);

        // A real dispatcher is started and stopped over the mocks; the only check is that it
        // scheduled nothing.
        BatchRecordDispatcher dispatcher = new DefaultBatchRecordDispatcher(batchEngine, workManager, muleContext);
        dispatcher.start();
        dispatcher.stop();

        verify(workManager, never()).scheduleWork(any(BatchTransactionContext.class), any(Work.class));
    }

    /**
     * Inner (non-static) class, so createRecordDispatcher can return the test's mock dispatcher
     * field.
     */
    private class TestBatchEngine extends DefaultBatchEngine
    {
        @Override
        protected BatchRecordDispatcher createRecordDispatcher()
        {
            return dispatcher;
        }
    }

}
