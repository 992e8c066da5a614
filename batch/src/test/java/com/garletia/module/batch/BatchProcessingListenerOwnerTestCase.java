/*
 * Tests how BaseBatchProcessingListenerOwner keeps listeners in two registries: global ones, and
 * ones tied to a job and matched to an instance through its owner job name. The job mock and the
 * instance mock both report JOB_NAME, so listeners registered per job apply to that instance.
 * invokeListeners plays the engine's part by calling onJobFinished on each listener from
 * getListeners. The tests expect global listeners to be returned before per-job ones, each group
 * in the order added, and expect a removal from one registry to leave the other untouched.
 */
package com.garletia.module.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.tck.size.SmallTest;
import org.mule.util.UUID;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class BatchProcessingListenerOwnerTestCase
{
    private static final String JOB_NAME = "job";
    /**
     * A new random instance id for each run; the tests only need it to be stable within the run.
     */
    private static final String JOB_INSTANCE_NAME = UUID.getUUID();

    private BaseBatchProcessingListenerOwner owner;

    @Mock
    private BatchJobAdapter job;

    @Mock
    private BatchJobInstanceAdapter jobInstance;

    @Before
    public void setUp()
    {
        // A bare subclass, so the base class's behaviour can be tested without adding anything.
        owner = new Owner();

        // The owner job name has to equal job.getName for per-job listeners to be returned for
        // this instance.
        when(jobInstance.getOwnerJobName()).thenReturn(JOB_NAME);
        when(jobInstance.getId()).thenReturn(JOB_INSTANCE_NAME);

        when(job.getName()).thenReturn(JOB_NAME);
    }

    @Test
    public void addGlobal() throws Exception
    {
        BatchProcessingListener listener = mock(BatchProcessingListener.class);
        owner.addBatchProcessingListener(listener);

        invokeListeners();
        verify(listener).onJobFinished(jobInstance);
    }

    @Test
    public void addPerJob() throws Exception
    {
        BatchProcessingListener listener = mock(BatchProcessingListener.class);
        owner.addBatchProcessingListener(job, listener);

        invokeListeners();
        verify(listener).onJobFinished(jobInstance);
    }

    @Test
    public void invokedInOrder() throws Exception
    {
        List<Integer> order = new ArrayList<Integer>();
        owner.addBatchProcessingListener(new OrderedListener(order, 0));
        owner.addBatchProcessingListener(new OrderedListener(order, 1));
        owner.addBatchProcessingListener(job, new OrderedListener(order, 2));
        owner.addBatchProcessingListener(job, new OrderedListener(order, 3));

        invokeListeners();
        // The expected order is 0, 1, 2, 3: the two global listeners in the order added, then the
        // two per-job ones.
        for (int i = 0; i < 4; i++)
        {
            assertEquals(new Integer(i), order.get(i));
        }
    }

    @Test
    public void removeGlobal() throws Exception
    {
        BatchProcessingListener listener = mock(BatchProcessingListener.class);
        owner.addBatchProcessingListener(job, listener);
        // The listener is only in the per-job registry, so removing it from the global one reports
        // false.
        assertFalse(owner.removeBatchProcessingListener(listener));

        owner.addBatchProcessingListener(listener);
        assertTrue(owner.removeBatchProcessingListener(listener));
        // Each registry reports true once for its own copy, then false on a second removal.
        assertTrue(owner.removeBatchProcessingListener(job, listener));
        assertFalse(owner.removeBatchProcessingListener(listener));
        assertFalse(owner.removeBatchProcessingListener(job, listener));

        invokeListeners();
        verify(listener, never()).onJobFinished(jobInstance);
    }

    @Test
    public void removeJobSpecific() throws Exception
    {
        BatchProcessingListener listener = mock(BatchProcessingListener.class);
        owner.addBatchProcessingListener(listener);
        // The listener is only in the global registry, so removing it per job reports false.
        assertFalse(owner.removeBatchProcessingListener(job, listener));

        owner.addBatchProcessingListener(job, listener);
        assertTrue(owner.removeBatchProcessingListener(job, listener));
        assertTrue(owner.removeBatchProcessingListener(listener));
        assertFalse(owner.removeBatchProcessingListener(job, listener));
        assertFalse(owner.removeBatchProcessingListener(listener));

        invokeListeners();
        verify(listener, never()).onJobFinished(jobInstance);
    }

    /**
     * Calls onJobFinished on every listener that getListeners returns for the instance, as the
     * engine would when a job ends.
     */
    private void invokeListeners() throws Exception
    {
        for (BatchProcessingListener listener : owner.getListeners(jobInstance))
        {
            listener.onJobFinished(jobInstance);
        }
    }

    private class Owner extends BaseBatchProcessingListenerOwner
    {
    }

    /**
     * Adds its own order number to the shared list when called, so the list records the order in
     * which listeners ran.
     */
    private class OrderedListener extends BaseBatchProcessingListener
    {
        private List<Integer> orders;
        private int order;

        private OrderedListener(List<Integer> orders, int order)
        {
            this.orders = orders;
            this.order = order;
        }

        @Override
        public void onJobFinished(BatchJobInstanceAdapter jobInstance)
        {
            orders.add(order);
        }
    }
}
