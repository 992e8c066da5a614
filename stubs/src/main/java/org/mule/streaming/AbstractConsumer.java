// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.streaming;

import java.util.NoSuchElementException;

import org.mule.api.MuleException;

/** Reads ahead one item from the producer; the consumer is done when the producer has no more. */
public abstract class AbstractConsumer<T, P> implements Consumer<T>
{
    protected final Producer<P> producer;
    private T next;
    private boolean closed;

    protected AbstractConsumer(Producer<P> producer)
    {
        this.producer = producer;
    }

    /** The next item, or null when the producer has no more. */
    protected abstract T doConsume();

    @Override
    public T consume() throws NoSuchElementException
    {
        if (isConsumed())
        {
            throw new NoSuchElementException();
        }
        T item = next;
        next = null;
        return item;
    }

    @Override
    public boolean isConsumed()
    {
        if (next == null && !closed)
        {
            next = doConsume();
            if (next == null)
            {
                try
                {
                    close();
                }
                catch (MuleException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        return next == null;
    }

    @Override
    public int size()
    {
        return producer.size();
    }

    @Override
    public void close() throws MuleException
    {
        closed = true;
        producer.close();
    }
}
