/*
 * Stores the buffer name and the Mule context shared by record buffers. It turns the
 * provider-based add into the context-based add by resolving the job instance's transaction
 * context first, so subclasses implement only the context-based form.
 */
package com.garletia.module.batch.engine.buffer;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContextProvider;
import com.garletia.module.batch.record.Record;

import org.mule.api.MuleContext;

/**
 * Base class to all implementations of {@link RecordBuffer}
 */
public abstract class AbstractRecordBuffer implements RecordBuffer
{

    private final String name;

    protected final MuleContext muleContext;

    public AbstractRecordBuffer(String name, MuleContext muleContext)
    {
        this.name = name;
        this.muleContext = muleContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContextProvider ctxProvider, Record record)
    {
        // The context is taken from the provider once for this job instance, and the result is
        // whatever the subclass's context-based add returns.
        return add(jobInstance, ctxProvider.get(jobInstance), record);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }
}
