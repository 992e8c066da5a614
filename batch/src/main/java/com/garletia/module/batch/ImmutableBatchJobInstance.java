/*
 * Captures the state of a batch job instance at construction time. The id, status, record count,
 * owner job name and creation time are read once, and the result is wrapped in an
 * ImmutableBatchJobResult. Later progress on the live instance is not reflected, so callers
 * needing fresh data must build a new snapshot.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.api.BatchJobResult;

import java.io.Serializable;
import java.util.Date;

public final class ImmutableBatchJobInstance implements BatchJobInstance, Serializable
{

    private static final long serialVersionUID = 3944340309787616568l;

    private final String id;
    private final BatchJobResult result;
    private final BatchJobInstanceStatus status;
    private final long recordCount;
    private final String ownerJobName;
    private final Date creationTime;

    public ImmutableBatchJobInstance(BatchJobInstance batchJobInstance)
    {
        this.id = batchJobInstance.getId();
        this.result = new ImmutableBatchJobResult(batchJobInstance.getResult());
        this.status = batchJobInstance.getStatus();
        this.recordCount = batchJobInstance.getRecordCount();
        this.ownerJobName = batchJobInstance.getOwnerJobName();
        // The Date is stored as the same reference the source returned.
        this.creationTime = batchJobInstance.getCreationTime();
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
    public long getRecordCount()
    {
        return recordCount;
    }

    @Override
    public String getOwnerJobName()
    {
        return ownerJobName;
    }

    @Override
    public Date getCreationTime()
    {
        return creationTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equality and hashing use the id only, so two snapshots of one instance taken at
        // different moments compare equal.
        if (obj instanceof ImmutableBatchJobInstance)
        {
            return id.equals(((ImmutableBatchJobInstance) obj).getId());
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }
}
