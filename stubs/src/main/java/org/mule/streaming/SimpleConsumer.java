// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.streaming;

/** Each item the producer gives is one item. */
public class SimpleConsumer<T> extends AbstractConsumer<T, T>
{
    public SimpleConsumer(Producer<T> producer)
    {
        super(producer);
    }

    @Override
    protected T doConsume()
    {
        return producer.produce();
    }
}
