/*
 * Unit-tests DefaultBatchWorkManager against mocks only. Work for a transaction context is routed
 * through batchEngine.getJobFor, using the context's job instance, to job1 or job2 by owner job
 * name. Each job's threading profile returns its own mock WorkManager. The tests expect one work
 * manager created and started per job, reused for every later submission for that job, and
 * disposed when the batch work manager stops.
 */
package com.garletia.module.batch.engine;

import com.garletia.module.batch.engine.threading.DefaultBatchWorkManager;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;

import javax.resource.spi.work.Work;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;
import org.mule.api.MuleContext;
import org.mule.api.context.WorkManager;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith (MockitoJUnitRunner.class)
public class DefaultBatchWorkManagerTestCase
{
    private static final String JOB_NAME_1 = "job";
    private static final String JOB_NAME_2 = "job2";

    // Deep stubs let chained calls such as getThreadingProfile().createWorkManager be stubbed and
    // verified without separate profile mocks.
    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private MuleContext muleContext;

    @Mock
    private BatchEngine batchEngine;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private BatchJobAdapter job1;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private BatchJobAdapter job2;

    @Mock
    private WorkManager workManager1;

    @Mock
    private WorkManager workManager2;

    private DefaultBatchWorkManager batchWorkManager;

    @Before
    public void setUp() throws Exception
    {
        // The context reports itself as started for the whole test.
        Mockito.when(muleContext.isStarted()).thenReturn(true);
        Mockito.when(job1.getName()).thenReturn(JOB_NAME_1);
        Mockito.when(job2.getName()).thenReturn(JOB_NAME_2);

        // Maps each instance to its job by owner name, so "job" resolves to job1 and "job2" to
        // job2.
        Mockito.when(batchEngine.getJobFor(Matchers.any(BatchJobInstanceAdapter.class))).thenAnswer(new Answer<BatchJobAdapter>()
        {
            @Override
            public BatchJobAdapter answer(InvocationOnMock invocation) throws Throwable
            {
                BatchJobInstanceAdapter jobInstance = (BatchJobInstanceAdapter) invocation.getArguments()[0];

                if (JOB_NAME_1.equals(jobInstance.getOwnerJobName()))
                {
                    return job1;
                }
                else if (JOB_NAME_2.equals(jobInstance.getOwnerJobName()))
                {
                    return job2;
                }
                else
                {
                    // Any other owner name throws, so a context built with an unexpected job name
                    // fails loudly instead of yielding null.
                    throw new IllegalArgumentException("Bad test logic");
                }
            }
        });

        // Any name and any integer argument yield workManager1, so the test does not depend on how
        // the manager names or sizes its pools.
        Mockito.when(job1.getThreadingProfile().createWorkManager(Matchers.anyString(), Matchers.anyInt())).thenReturn(workManager1);
        Mockito.when(job2.getThreadingProfile().createWorkManager(Matchers.anyString(), Matchers.anyInt())).thenReturn(workManager2);

        batchWorkManager = new DefaultBatchWorkManager();
        batchWorkManager.setMuleContext(muleContext);
        batchWorkManager.setBatchEngine(batchEngine);
        // Started only after the context and engine are set.
        batchWorkManager.start();
    }

    @Test
    public void workManagersPerJob() throws Exception
    {
        // Four submissions, two per job, each with a new mock context and job instance, so reuse
        // must be keyed by job rather than by instance.
        batchWorkManager.scheduleWork(createContext(JOB_NAME_1), Mockito.mock(Work.class));
        batchWorkManager.scheduleWork(createContext(JOB_NAME_1), Mockito.mock(Work.class));
        batchWorkManager.scheduleWork(createContext(JOB_NAME_2), Mockito.mock(Work.class));
        batchWorkManager.scheduleWork(createContext(JOB_NAME_2), Mockito.mock(Work.class));

        // Default verification means exactly one createWorkManager call per job across the two
        // submissions.
        Mockito.verify(job1.getThreadingProfile()).createWorkManager(Matchers.anyString(), Matchers.anyInt());
        Mockito.verify(job2.getThreadingProfile()).createWorkManager(Matchers.anyString(), Matchers.anyInt());

        Mockito.verify(workManager1).start();
        Mockito.verify(workManager2).start();

        // Both works for each job land on that job's own work manager.
        Mockito.verify(workManager1, Mockito.times(2)).scheduleWork(Matchers.any(Work.class));
        Mockito.verify(workManager2, Mockito.times(2)).scheduleWork(Matchers.any(Work.class));
    }

    @Test
    public void allWorkManagersStopped() throws Exception
    {
        // Runs the scheduling scenario first so that both work managers exist before stop.
        workManagersPerJob();

        batchWorkManager.stop();

        Mockito.verify(workManager1).dispose();
        Mockito.verify(workManager2).dispose();
    }

    private BatchTransactionContext createContext(String ownerJobName)
    {
        // Only getOwnerJobName and getJobInstance are stubbed, which is all the routing through
        // getJobFor needs.
        BatchJobInstanceAdapter jobInstance = Mockito.mock(BatchJobInstanceAdapter.class);
        Mockito.when(jobInstance.getOwnerJobName()).thenReturn(ownerJobName);
        BatchTransactionContext ctx = Mockito.mock(BatchTransactionContext.class);
        Mockito.when(ctx.getJobInstance()).thenReturn(jobInstance);
        return ctx;
    }
}
