/*
 * Streams items out of a queue holding serialized byte arrays, waiting up to a timeout for each
 * and deserializing it. The size is a snapshot taken at construction, and once close drops the
 * queue every produce returns null.
 */
package com.garletia.module.batch.streaming;

import org.mule.api.MuleException;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.streaming.Producer;
import org.mule.util.queue.Queue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Producer} which takes items from a {@link Queue} as they become available
 * and deserializes them
 */
public class SerializationAwareQueueProducer<T> implements Producer<T>
{

    private static final Logger logger = LoggerFactory.getLogger(SerializationAwareQueueProducer.class);
    private static final long DEFAULT_TIMEOUT_VALUE = 1000L;

    private Queue queue;
    private ObjectSerializer serializer;
    private int size;
    private long timeout;


    public SerializationAwareQueueProducer(Queue queue, ObjectSerializer serializer)
    {
        this(queue, serializer, DEFAULT_TIMEOUT_VALUE);
    }

    public SerializationAwareQueueProducer(Queue queue, ObjectSerializer serializer, long timeout)
    {
        if (queue == null)
        {
            throw new IllegalArgumentException("Cannot make a producer out of a null queue");
        }

        this.queue = queue;
        this.serializer = serializer;
        // Read once here, so items added or removed later do not change what size reports.
        this.size = queue.size();
        this.timeout = timeout;
    }

    @Override
    public T produce()
    {
        if (queue == null)
        {
            return null;
        }

        byte[] bytes = null;

        try
        {
            // poll waits at most the timeout; if nothing arrives or the wait is interrupted, bytes
            // stays null and produce returns null instead of an item.
            bytes = (byte[])queue.poll(timeout);
        }
        catch (InterruptedException e)
        {
            logger.warn("Thread interrupted while polling in producer. Will return an empty list", e);
        }
        return bytes != null ? serializer.deserialize(bytes) : null;
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public void close() throws MuleException
    {
        this.queue = null;
    }
}
