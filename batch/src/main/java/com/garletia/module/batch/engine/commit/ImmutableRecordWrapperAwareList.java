/*
 * Wraps a block of items together with their matching commit wrappers, so a flow can iterate the
 * items and see each one's wrapper. The items are copied into an immutable list, and iterator()
 * walks that copy in step with the wrapper list, setting the event's record variable before each
 * item is returned. Other list methods go straight to the copy and set no variable.
 */
package com.garletia.module.batch.engine.commit;

import static org.mule.util.Preconditions.checkArgument;

import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.util.Copiable;

/**
 * An immutable {@link List} implementation which exposes a {@link MuleEvent}
 * variable named <b>record</b> which contains the {@link CommitRecordWrapper}
 * for the iteration that a Mule flow is currently processing
 */
public class ImmutableRecordWrapperAwareList<T> extends ForwardingList<T> implements Copiable<ImmutableRecordWrapperAwareList>
{

    private final MuleEvent event;
    private final List<CommitRecordWrapper> commitRecords;
    private final List<T> delegate;

    public ImmutableRecordWrapperAwareList(List<T> delegate, List<CommitRecordWrapper> commitRecords, MuleEvent event)
    {
        // Equal sizes keep the two iterators in step, so the wrapper list never runs out before
        // the items do.
        checkArgument(delegate.size() == commitRecords.size(), "lists size do not match");
        checkArgument(event != null, "event cannot be null");

        this.delegate = ImmutableList.copyOf(delegate);
        this.commitRecords = commitRecords;
        this.event = event;
    }

    @Override
    protected List<T> delegate()
    {
        return delegate;
    }

    @Override
    public Iterator<T> iterator()
    {
        return new RecordWrapperAwareIterator<T>(delegate.iterator(), commitRecords.iterator(), event);
    }

    @Override
    public ImmutableRecordWrapperAwareList copy()
    {
        return new ImmutableRecordWrapperAwareList(new ArrayList<T>(delegate), new ArrayList<CommitRecordWrapper>(commitRecords), event);
    }

}
