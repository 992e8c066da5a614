/*
 * Checks that the batch manager from the registry hands out read-only wrapper types
 * (ImmutableBatchJob, ImmutableBatchJobInstance and so on) instead of the engine's own objects,
 * and that its operations change instance state as expected: fetch, list, delete, cancel, stop and
 * list executing. doSetUp fetches the manager, the engine's raw instance store and an object store
 * named "test". Each test starts a job instance through startInstance, acts on it through the
 * manager, then checks the outcome, compares it with the raw store, or checks its type with one of
 * the checkImmutable overloads. assertSerializable passes a wrapper through the object store to
 * check that it can be stored and read back.
 */
package com.garletia.module.batch;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertFalse;
import static junit.framework.Assert.assertNull;
import static junit.framework.Assert.assertTrue;

import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.BatchManager;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.api.BatchStepResult;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceStore;
import com.garletia.module.batch.record.BatchUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.mule.api.store.ObjectStore;
import org.mule.tck.size.SmallTest;

@SmallTest
public class BatchManagerTestCase extends AbstractBatchTestCase
{

    /**
     * Job names the tests pass to the manager and to doTest; they have to match jobs defined in
     * the file returned by getConfigFile.
     */
    private static final String jobName = "batchManager";
    private static final String failingJobName = "failingBatchManagerJob";

    private BatchManager batchManager;
    /**
     * Engine-side store, read directly in immutableBatchJobInstance as the reference the manager's
     * wrapped instances are compared with.
     */
    private BatchJobInstanceStore store;
    /**
     * Target for assertSerializable; the true argument asks the Mule store manager for a
     * persistent store.
     */
    private ObjectStore<Serializable> os;

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        batchManager = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_MANAGER);
        store = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_INSTANCE_STORE);

        // Runs after super.doSetUp, so muleContext is already available here.
        os = muleContext.getObjectStoreManager().getObjectStore("test", true);
    }

    @Override
    protected String getConfigFile()
    {
        return "batch-manager-config.xml";
    }

    @Test
    public void getJobs() throws Exception
    {
        Collection<BatchJob> jobs = batchManager.getBatchJobs();
        // Two jobs are expected, jobName and failingJobName.
        assertEquals(2, jobs.size());

        // Takes the first job the collection yields and expects it to be jobName, so this depends
        // on the order in which the manager returns jobs.
        BatchJob job = jobs.iterator().next();
        checkImmutable(job);
        assertEquals(jobName, job.getName());
    }

    @Test
    public void crud() throws Exception
    {
        BatchJobInstanceAdapter jobInstance = startInstance(jobName);

        BatchJobInstance retrieved = batchManager.getJobInstance(jobName, jobInstance.getId());
        checkImmutable(retrieved);
        // Compares the wrapper with the engine adapter, so this relies on equals matching across
        // the two types.
        assertEquals(jobInstance, retrieved);

        Iterator<BatchJobInstance> it = batchManager.getJobInstances(jobName);
        assertTrue(it.hasNext());

        retrieved = it.next();
        checkImmutable(retrieved);
        assertEquals(retrieved.getId(), jobInstance.getId());

        // Only one instance of this job was started, so the listing must end after it.
        assertFalse(it.hasNext());

        batchManager.delete(jobInstance.getOwnerJobName(), jobInstance.getId());

        // After delete, a lookup by the same id returns null instead of throwing.
        assertNull(batchManager.getJobInstance(jobName, jobInstance.getId()));
    }

    @Test
    public void cancel() throws Exception
    {
        BatchJobInstance jobInstance = startInstance(jobName);
        // Cancels straight after start, while the instance is still held by the manager.
        batchManager.cancel(jobName, jobInstance.getId());

        awaitJobTermination();
        // A cancelled run still counts as successful here; the cancellation shows up only in the
        // listener's cancelled counter.
        assertTrue(wasJobSuccessful());
        assertEquals(1, listener.getJobCancelled());

        assertFalse(batchManager.getExecutingInstances().hasNext());
        BatchJobInstance retrieved = batchManager.getJobInstance(jobName, jobInstance.getId());
        checkImmutable(retrieved);
        assertEquals(BatchJobInstanceStatus.CANCELLED, retrieved.getStatus());
    }

    @Test
    public void cancelAllRunningInstances() throws Exception
    {
        BatchJobInstance jobInstance = startInstance(jobName);
        // Same expectations as cancel, but reached through the bulk call with no job name or id.
        batchManager.cancelAllRunningInstances();

        awaitJobTermination();
        assertTrue(wasJobSuccessful());
        assertEquals(1, listener.getJobCancelled());

        assertFalse(batchManager.getExecutingInstances().hasNext());
        BatchJobInstance retrieved = batchManager.getJobInstance(jobName, jobInstance.getId());
        checkImmutable(retrieved);
        assertEquals(BatchJobInstanceStatus.CANCELLED, retrieved.getStatus());

    }

    @Test
    public void stop() throws Exception
    {
        BatchJobInstance jobInstance = startInstance(jobName);
        // Stop differs from cancel in the listener counter it raises and in the final STOPPED
        // status.
        batchManager.stop(jobName, jobInstance.getId());

        awaitJobTermination();
        assertTrue(wasJobSuccessful());
        assertEquals(1, listener.getJobStopped());

        assertFalse(batchManager.getExecutingInstances().hasNext());

        BatchJobInstance retrieved = batchManager.getJobInstance(jobName, jobInstance.getId());
        checkImmutable(retrieved);
        assertEquals(BatchJobInstanceStatus.STOPPED, retrieved.getStatus());
    }

    @Test
    public void getExecutingInstances() throws Exception
    {
        BatchJobInstance jobInstance = startInstance(jobName);

        // Checked right after start, so the instance must still be running for this to find it
        // with status EXECUTING.
        Iterator<BatchJobInstance> it = batchManager.getExecutingInstances();
        assertTrue(it.hasNext());

        BatchJobInstance retrieved = it.next();
        checkImmutable(retrieved);
        assertEquals(retrieved.getId(), jobInstance.getId());
        assertEquals(BatchJobInstanceStatus.EXECUTING, retrieved.getStatus());

        assertFalse(it.hasNext());
    }

    @Test
    public void immutableBatchJob() throws Exception
    {
        // Takes the raw jobs from BatchUtils and wraps each one itself, so the wrapper constructor
        // is tested apart from the manager.
        Collection<BatchJob> jobs = BatchUtils.getBatchJobs(muleContext);
        for (BatchJob job : jobs)
        {
            ImmutableBatchJob immutable = new ImmutableBatchJob(job);
            assertEquals(job.getName(), immutable.getName());
            assertEquals(job.getMaxFailedRecords(), immutable.getMaxFailedRecords());
            assertEquals(job.getSteps().size(), immutable.getSteps().size());

            int stepCount = job.getSteps().size();
            for (int i = 0; i < stepCount; i++)
            {
                BatchStep original = job.getSteps().get(i);
                BatchStep immutableStep = immutable.getSteps().get(i);

                checkImmutable(immutableStep);
                assertEquals(original.getName(), immutableStep.getName());
            }

            assertSerializable(immutable);
        }
    }

    @Test
    public void immutableBatchJobInstance() throws Exception
    {
        startInstance(jobName);
        // The raw store and the manager are walked in lock step, which assumes both return
        // instances in the same order.
        Iterator<BatchJobInstance> it = store.getJobInstances(jobName);
        assertTrue(it.hasNext());

        Iterator<BatchJobInstance> immutableIterator = batchManager.getJobInstances(jobName);
        assertTrue(it.hasNext());
        while (it.hasNext())
        {
            assertTrue(immutableIterator.hasNext());
            BatchJobInstance jobInstance = it.next();
            BatchJobInstance immutable = immutableIterator.next();

            checkImmutable(immutable);
            assertEquals(jobInstance.getId(), immutable.getId());
            assertEquals(jobInstance.getOwnerJobName(), immutable.getOwnerJobName());
            assertEquals(jobInstance.getRecordCount(), immutable.getRecordCount());
            assertEquals(jobInstance.getStatus(), immutable.getStatus());
            // The result inside the instance wrapper must be wrapped as well.
            checkImmutable(immutable.getResult());

            assertSerializable(immutable);
        }
    }

    @Test
    public void immutableBatchStepExceptionSummary() throws Exception
    {
        // The failing job is run to the end so that the step named failingStep has an exception
        // summary to check.
        startInstance(failingJobName);
        awaitJobTermination();

        Iterator<BatchJobInstance> immutableIterator = batchManager.getJobInstances(failingJobName);
        assertTrue(immutableIterator.hasNext());
        while (immutableIterator.hasNext())
        {
            assertTrue(immutableIterator.hasNext());
            BatchJobInstance immutable = immutableIterator.next();

            BatchStepResult result = immutable.getResult().getResultForStep("failingStep");

            checkImmutable(result);

            assertSerializable(result);
        }
    }

    private void checkImmutable(BatchJob job)
    {
        assertTrue(job instanceof ImmutableBatchJob);
    }

    private void checkImmutable(BatchJobInstance jobInstance)
    {
        assertTrue(jobInstance instanceof ImmutableBatchJobInstance);
    }

    private void checkImmutable(BatchStep step)
    {
        assertTrue(step instanceof ImmutableBatchStep);
    }

    private void checkImmutable(BatchJobResult result)
    {
        assertTrue(result instanceof ImmutableBatchJobResult);
    }

    /**
     * A null exception summary also fails here, since instanceof is false for null.
     */
    private void checkImmutable(BatchStepResult result)
    {
        assertTrue(result instanceof ImmutableBatchStepResult);
        assertTrue(result.getExceptionSummary() instanceof ImmutableBatchStepExceptionSummary);
    }

    private void assertSerializable(Serializable value) throws Exception
    {
        // The identity hash gives each distinct object its own key within a run; only the class of
        // the value read back is compared, not its fields.
        String key = String.valueOf(System.identityHashCode(value));
        os.store(key, value);
        assertEquals(value.getClass(), os.retrieve(key).getClass());
    }

    /**
     * Runs the job on the default test payload through the parent's doTest and returns the
     * engine's adapter, not a wrapper.
     */
    private BatchJobInstanceAdapter startInstance(String jobName) throws Exception
    {
        List<String> testPayload = createTestPayload();
        return doTest(jobName, testPayload);
    }
}
