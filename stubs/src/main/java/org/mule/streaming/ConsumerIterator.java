// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.streaming;

import java.util.Iterator;

import org.mule.api.Closeable;
import org.mule.api.MuleException;

public class ConsumerIterator<T> implements Iterator<T>, Closeable, ProvidesTotalHint
{
    private final Consumer<T> consumer;

    public ConsumerIterator(Consumer<T> consumer)
    {
        this.consumer = consumer;
    }

    @Override
    public boolean hasNext()
    {
        return !consumer.isConsumed();
    }

    @Override
    public T next()
    {
        return consumer.consume();
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size()
    {
        return consumer.size();
    }

    @Override
    public void close() throws MuleException
    {
        consumer.close();
    }
}
