/*
 * Keeps batch job instances as serialized bytes in one object store per job name, and each
 * instance's failed records in a store of its own, guarding all of a job's stores with one named
 * lock from the registry's lock factory. store and update both go through doStore, which writes
 * the instance, refreshes the in-memory set of EXECUTING instances and, after releasing the lock,
 * tells listeners when the status changed. initialise must run before any other call, because it
 * fills in the object store manager and the lock factory; start then rebuilds the executing set
 * from the stored instances. Reads hand back iterators that pull deserialized values from the
 * stores.
 */
package com.garletia.module.batch.engine;

import com.garletia.module.batch.BaseBatchProcessingListenerOwner;
import com.garletia.module.batch.BatchProcessingListener;
import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;
import com.garletia.module.batch.streaming.SerializerAwareListableObjectStoreProducer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.DefaultMuleContext;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStoreException;
import org.mule.api.store.ObjectStoreManager;
import org.mule.config.i18n.MessageFactory;
import org.mule.streaming.Consumer;
import org.mule.streaming.ConsumerIterator;
import org.mule.streaming.ListConsumer;
import org.mule.streaming.Producer;
import org.mule.streaming.SimpleConsumer;
import org.mule.util.UUID;
import org.mule.util.lock.LockFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBatchJobInstanceStore extends BaseBatchProcessingListenerOwner implements BatchJobInstanceStore, MuleContextAware, Initialisable, Startable
{
    private static final Logger logger = LoggerFactory.getLogger(DefaultBatchJobInstanceStore.class);
    /**
     * Put in front of every lock name so these locks get names of their own in the shared factory;
     * for job "orders" the lock is named "<canonical class name>-BATCH-INSTANCE-LOCK-orders".
     */
    private static final String LOCK_PREFIX = DefaultBatchJobInstanceStore.class.getCanonicalName() + "-";

    private MuleContext muleContext;
    private ObjectStoreManager objectStoreManager;
    /**
     * Instances whose last stored status was EXECUTING. They are changed under different job
     * locks, so every read and write also synchronizes on this set's own monitor.
     */
    private Collection<BatchJobInstanceAdapter> executingInstances = new HashSet<BatchJobInstanceAdapter>();
    /**
     * Used both for instances and for failed-record batches, so it must match whatever serializer
     * wrote the stored bytes.
     */
    @Inject
    @Named(BatchProperties.KRYO_OBJECT_SERIALIZER)
    private ObjectSerializer serializer;
    private LockFactory lockFactory;

    private ListableObjectStore<byte[]> getInstanceObjectStore(BatchJobInstance jobInstance)
    {
        return getInstanceObjectStore(jobInstance.getOwnerJobName());
    }

    private ListableObjectStore<byte[]> getInstanceObjectStore(String jobName)
    {
        // One store per job, for example "BATCH-orders-INSTANCE-STORE" for job "orders"; the true
        // argument asks the manager for a persistent store.
        return objectStoreManager.getObjectStore(String.format("BATCH-%s-INSTANCE-STORE", jobName), true);
    }

    @Override
    public void store(BatchJobInstanceAdapter jobInstance)
    {
        // Fails with IllegalStateException when the id is already stored.
        doStore(jobInstance, false);
    }

    @Override
    public void update(BatchJobInstanceAdapter jobInstance)
    {
        // Overwrites an existing entry, but also inserts one when the id is absent, since doStore
        // only checks overwrite when the id exists.
        doStore(jobInstance, true);
    }

    @Override
    public boolean remove(BatchJobInstance jobInstance)
    {
        ListableObjectStore<byte[]> store = getInstanceObjectStore(jobInstance);
        Serializable key = jobInstance.getId();
        Lock lock = getLock(jobInstance);
        lock.lock();
        try
        {
            // An absent key is not an error, so the method returns true either way; it returns
            // false only when the store itself reports the key missing during remove.
            if (store.contains(key)) {
                store.remove(key);
            }
            return true;
        }
        catch (ObjectDoesNotExistException e)
        {
            //ignore
            return false;
        }
        catch (ObjectStoreException e)
        {
            throw new MuleRuntimeException(e);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public Iterator<Record> getFailedRecords(BatchJobInstanceAdapter jobInstance)
    {
        final Lock lock = getLock(jobInstance);
        lock.lock();
        try
        {
            final ListableObjectStore<byte[]> failedObjectStore = getFailedRecordsObjectStore(jobInstance);
            // Each stored value is one serialized list of records, written by one
            // storeFailedRecords call; ListConsumer flattens those lists so the iterator yields
            // single records.
            final Consumer<Record> consumer = new ListConsumer<Record>(new SerializerAwareListableObjectStoreProducer<List<Record>>(failedObjectStore, serializer));
            return new ConsumerIterator<Record>(consumer);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void clearFailedRecords(BatchJobInstanceAdapter jobInstance)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Removing failed records for instance %s of job %s", jobInstance.getId(), jobInstance.getOwnerJobName()));
        }

        final Lock lock = getLock(jobInstance);
        lock.lock();
        try
        {
            final ListableObjectStore<byte[]> failedObjectStore = getFailedRecordsObjectStore(jobInstance);
            try
            {
                // A failure here is logged and not thrown, so the caller goes on as if the records
                // were cleared.
                failedObjectStore.clear();
            }
            catch (ObjectStoreException e)
            {
                logger.error(String.format("Could not remove failed records from instace %s of batch job %s", jobInstance.getId(), jobInstance.getOwnerJobName()), e);
            }
        }
        finally
        {
            lock.unlock();
        }


    }

    @Override
    public void storeFailedRecords(BatchJobInstanceAdapter jobInstance, Collection<Record> records)
    {
        final Lock lock = getLock(jobInstance);
        lock.lock();
        try
        {
            // The whole collection becomes one entry under a fresh random UUID key, so repeated
            // calls add batches instead of replacing earlier ones.
            getFailedRecordsObjectStore(jobInstance).store(UUID.getUUID(), serializer.serialize(records));
        }
        catch (ObjectStoreException e)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage(String.format("Exception found while flushing %d records of instance %s from job %s to failed records objectStore", records.size(), jobInstance.getId(), jobInstance.getOwnerJobName())), e);
        }
        finally
        {
            lock.unlock();
        }
    }


    /**
     * Runs inside doStore while the job lock is held, so listener callbacks here run under both
     * the job lock and the set monitor.
     */
    private void updateExecutionPool(BatchJobInstanceAdapter jobInstance) throws ObjectStoreException
    {
        synchronized (executingInstances)
        {
            // Removing first means any status other than EXECUTING drops the instance, while an
            // EXECUTING one is added back as the object just stored.
            executingInstances.remove(jobInstance);
            if (jobInstance.getStatus() == BatchJobInstanceStatus.EXECUTING)
            {
                executingInstances.add(jobInstance);
                // Fires on every store or update that leaves the instance EXECUTING, even when its
                // status did not change.
                for (BatchProcessingListener listener : getListeners(jobInstance))
                {
                    listener.onExecutableStateTransition(jobInstance);
                }
            }
        }
    }

    @Override
    public BatchJobInstanceAdapter getJobInstance(String jobName, String jobInstanceId)
    {
        Lock lock = getLock(jobName);
        lock.lock();
        try
        {
            // Gives null when the id is not in the job's store, as doRetrieve does.
            return doRetrieve(getInstanceObjectStore(jobName), jobInstanceId);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public <T extends BatchJobInstance> Iterator<T> getJobInstances(String jobName)
    {
        Lock lock = getLock(jobName);
        lock.lock();
        try
        {
            ListableObjectStore<byte[]> objectStore = getInstanceObjectStore(jobName);
            Producer<T> producer = new SerializerAwareListableObjectStoreProducer<T>(objectStore, serializer);
            Consumer<T> consumer = new SimpleConsumer<T>(producer);
            return new ConsumerIterator<T>(consumer);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public List<BatchJobInstanceAdapter> getExecutingInstances() throws MuleException
    {
        synchronized (executingInstances)
        {
            // A copy, so callers can iterate without holding the monitor while other threads
            // change the set.
            return new ArrayList<BatchJobInstanceAdapter>(executingInstances);
        }
    }

    /**
     * Rebuilds the executing set from every job's persisted instances, so instances stored as
     * EXECUTING are tracked again after start. Each job is read under its lock, taken before the
     * set monitor as doStore takes them, so a concurrent store neither deadlocks with this nor is
     * overwritten by it.
     */
    private void loadExecutingInstancesCache()
    {
        synchronized (executingInstances)
        {
            // Cleared first so that instances tracked before an earlier stop, which may no longer
            // be executing, are not kept.
            executingInstances.clear();
        }

        for (BatchJob job : BatchUtils.getBatchJobs(muleContext))
        {
            Lock lock = getLock(job.getName());
            lock.lock();
            try
            {
                // getJobInstances takes this same job lock again while it is held, so the loop
                // relies on the factory's locks letting the holding thread lock again.
                Iterator<BatchJobInstanceAdapter> it = getJobInstances(job.getName());
                synchronized (executingInstances)
                {
                    while (it.hasNext())
                    {
                        BatchJobInstanceAdapter jobInstance = it.next();
                        if (jobInstance.getStatus() == BatchJobInstanceStatus.EXECUTING)
                        {
                            executingInstances.add(jobInstance);
                        }
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
        }
    }

    private Lock getLock(BatchJobInstance jobInstance)
    {
        return getLock(jobInstance.getOwnerJobName());
    }

    private Lock getLock(String jobName)
    {
        // Every instance of a job shares this lock, so work on one instance blocks every other
        // instance of that job.
        return lockFactory.createLock(String.format("%sBATCH-INSTANCE-LOCK-%s", LOCK_PREFIX, jobName));
    }

    private String getFailedRecordsObjectStoreName(BatchJobInstance jobInstance)
    {
        // For job "orders" and instance id "42" this gives
        // "BATCH-orders-INSTANCE-42-FAILED-RECORDS".
        return String.format("BATCH-%s-INSTANCE-%s-FAILED-RECORDS", jobInstance.getOwnerJobName(), jobInstance.getId());
    }

    private void doStore(BatchJobInstanceAdapter jobInstance, final boolean overwrite)
    {
        Serializable id = jobInstance.getId();
        ListableObjectStore<byte[]> store = getInstanceObjectStore(jobInstance);
        // Stays false when the call throws on a duplicate id, so no notification follows that
        // failure.
        boolean stateChange = false;

        Lock lock = getLock(jobInstance);
        lock.lock();
        try
        {
            if (store.contains(id))
            {
                if (overwrite)
                {
                    // The old entry is read back only to compare statuses; for example, EXECUTING
                    // replaced by EXECUTING leaves stateChange false, while EXECUTING replaced by
                    // any other status makes it true.
                    BatchJobInstanceAdapter previous = serializer.deserialize(store.remove(id));
                    stateChange = previous.getStatus() != jobInstance.getStatus();
                }
                else
                {
                    throw new IllegalStateException(String.format("Id %s is already present in store", id));
                }
            }
            else
            {
                // A first store always counts as a status change, so listeners hear about every
                // new instance.
                stateChange = true;
            }

            store.store(id, serializer.serialize(jobInstance));
            updateExecutionPool(jobInstance);
        }
        catch (ObjectStoreException e)
        {
            // Store errors come out unchecked, so callers of store and update do not declare
            // ObjectStoreException.
            throw new RuntimeException(String.format("Could not store job instance %s", id), e);
        }
        finally
        {
            lock.unlock();
            // listeners are notified outside the lock
            if (stateChange)
            {
                fireStatusChangeNotification(jobInstance);
            }
        }
    }

    private void fireStatusChangeNotification(BatchJobInstanceAdapter jobInstance)
    {
        for (BatchProcessingListener listener : getListeners(jobInstance))
        {
            listener.onJobInstanceStateChange(jobInstance);
        }
    }

    private <T> T doRetrieve(ListableObjectStore<byte[]> store, Serializable id)
    {
        try
        {
            return serializer.deserialize(store.retrieve(id));
        }
        catch (ObjectDoesNotExistException e)
        {
            // A missing id is logged as a warning and gives null rather than an exception; any
            // other store error becomes unchecked.
            logger.warn(String.format("ObjectDoesNotExistException while retrieving id %s: %s", id, e.getMessage()));
            return null;
        }
        catch (ObjectStoreException e)
        {
            throw new RuntimeException(String.format("unexpected exception found retrieving id %s", id), e);
        }
    }

    @Override
    public void initialise() throws InitialisationException
    {
        // The cast requires the context to be a DefaultMuleContext, and instances go to its local
        // object store manager.
        objectStoreManager = ((DefaultMuleContext) muleContext).getLocalObjectStoreManager();
        // The factory comes from the registry under BatchProperties.BATCH_LOCK_FACTORY, so all
        // components that look it up there get locks from the same factory.
        lockFactory = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_LOCK_FACTORY);
    }

    @Override
    public void start() throws MuleException
    {
        // Needs initialise to have run first, since rebuilding the set uses the lock factory and
        // the object store manager.
        loadExecutingInstancesCache();
    }

    private ListableObjectStore<byte[]> getFailedRecordsObjectStore(BatchJobInstance jobInstance)
    {
        // Persistent for the same reason as the instance stores, so failed records are kept in a
        // store that lasts beyond memory.
        return objectStoreManager.getObjectStore(getFailedRecordsObjectStoreName(jobInstance), true);
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

}
