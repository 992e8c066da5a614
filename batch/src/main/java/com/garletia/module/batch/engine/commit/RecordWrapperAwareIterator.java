package com.garletia.module.batch.engine.commit;

import com.google.common.collect.ForwardingIterator;
import com.garletia.module.batch.BatchProperties;

import java.util.Iterator;

import org.mule.api.MuleEvent;

/**
 * Decorates an underlying {@link Iterator} so that each call to next also
 * exposes the matching {@link CommitRecordWrapper} through a
 * {@link MuleEvent} variable named <b>record</b>
 * 
 */
public final class RecordWrapperAwareIterator<T> extends ForwardingIterator<T>
{

    private final Iterator<T> delegate;
    private final Iterator<CommitRecordWrapper> recordsIterator;
    private final MuleEvent event;

    public RecordWrapperAwareIterator(Iterator<T> delegate, Iterator<CommitRecordWrapper> recordsIterator, MuleEvent event)
    {
        this.delegate = delegate;
        this.recordsIterator = recordsIterator;
        this.event = event;
    }

    @Override
    protected Iterator<T> delegate()
    {
        return delegate;
    }

    @Override
    public T next()
    {
        // The variable is set before the element is returned, so flow code handling the element
        // sees its own wrapper. hasNext checks only the delegate.
        event.setFlowVariable(BatchProperties.COMMIT_RECORD, recordsIterator.next());
        return super.next();
    }
}
