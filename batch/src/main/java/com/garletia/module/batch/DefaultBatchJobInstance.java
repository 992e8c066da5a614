/*
 * Holds the state of one batch job run: its id, owning job name, queue name, status, record count,
 * creation time and a result object that shares the same id. It keeps a copy of the triggering
 * event with the payload and exception payload cleared. Equality and hash code depend on the id
 * alone. After deserialisation, initAfterDeserialisation must be called to reattach the stored
 * event to a Mule context.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;

import java.util.Date;

import org.mule.DefaultMuleEvent;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.transport.NullPayload;
import org.mule.util.store.DeserializationPostInitialisable;

/**
 * Default implementation of {@link BatchJobInstance}
 *
 */
public class DefaultBatchJobInstance implements DeserializationPostInitialisable, BatchJobInstanceAdapter
{

    private static final long serialVersionUID = -7245137527828893685L;

    private String id;
    private String ownerJobName;
    private String queueName;

    private DefaultBatchJobResult result;
    private BatchJobInstanceStatus status;
    private MuleEvent muleEvent;
    /**
     * Kept in step with the result's total record count by setRecordCount.
     */
    private long recordCount = 0;
    /**
     * Set once, when the instance is created.
     */
    private final Date creationTime;

    public DefaultBatchJobInstance(String id, String ownerJobName, MuleEvent event)
    {
        this.id = id;
        this.ownerJobName = ownerJobName;
        this.creationTime = new Date();
        // The result is keyed by the same id as this instance.
        this.result = new DefaultBatchJobResult(id);
        this.updateMuleEvent(event);
    }

    /**
     * Updates this instance's {@link DefaultBatchJobInstance#muleEvent}
     * 
     * @param event
     *            a {@link MuleEvent} to be persisted within this instance
     */
    @Override
    public void updateMuleEvent(MuleEvent event)
    {
        // Stores a copy rather than the given event, and clears its payload and exception payload
        // so the instance does not hold either.
        event = DefaultMuleEvent.copy(event);
        event.getMessage().setPayload(NullPayload.getInstance());
        event.getMessage().setExceptionPayload(null);
        this.muleEvent = event;
    }

    /**
     * Re-initializes the stored {@link MuleEvent} after this instance has
     * been deserialized.
     * 
     * @param muleContext
     *            the current Mule context
     * @throws Exception
     *             if an exception occurs during initialisation
     */
    protected void initAfterDeserialisation(MuleContext muleContext) throws Exception
    {
        // Restores the stored event's link to the context, which is needed before the event is
        // used again after being read back.
        DeserializationPostInitialisable.Implementation.init(this.muleEvent, muleContext);
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public BatchJobResult getResult()
    {
        return result;
    }

    @Override
    public BatchJobInstanceStatus getStatus()
    {
        return status;
    }

    @Override
    public void setStatus(BatchJobInstanceStatus status)
    {
        this.status = status;
    }

    @Override
    public long getRecordCount()
    {
        return recordCount;
    }

    @Override
    public void setRecordCount(long recordCount)
    {
        this.recordCount = recordCount;
        // Also sets the result's total, so setting 500 makes both the record count and the
        // result's total 500.
        result.setTotalRecords(recordCount);
    }

    @Override
    public Date getCreationTime()
    {
        return creationTime;
    }

    @Override
    public String getOwnerJobName()
    {
        return ownerJobName;
    }

    @Override
    public MuleEvent getMuleEvent()
    {
        return muleEvent;
    }

    @Override
    public String getQueueName()
    {
        return queueName;
    }

    @Override
    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Any BatchJobInstance with an equal id counts as equal, whatever its class; a null id
        // here raises NullPointerException.
        if (obj instanceof BatchJobInstance)
        {
            return getId().equals(((BatchJobInstance) obj).getId());
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }
}
