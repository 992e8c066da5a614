/*
 * Streams the objects of a listable object store holding serialized byte arrays, deserializing one
 * entry per produce call. The key set is copied once in the constructor, which fixes both the
 * order and the size; produce walks those keys until they run out or close is called.
 */
package com.garletia.module.batch.streaming;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mule.api.MuleException;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStoreException;
import org.mule.streaming.ListableObjectStoreProducer;
import org.mule.streaming.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Producer} implementation which reads items from a {@link ListableObjectStore}
 * which actually contains byte serialized objects
 */
public class SerializerAwareListableObjectStoreProducer<T> implements Producer<T>
{

    private static final Logger logger = LoggerFactory.getLogger(ListableObjectStoreProducer.class);

    private ListableObjectStore<byte[]> objectStore;
    private ObjectSerializer serializer;
    private Iterator<Serializable> keys;
    private int size;


    public SerializerAwareListableObjectStoreProducer(ListableObjectStore<byte[]> objectStore, ObjectSerializer serializer)
    {
        if (objectStore == null)
        {
            throw new IllegalArgumentException("Cannot construct a producer with a null object store");
        }

        this.objectStore = objectStore;
        this.serializer = serializer;

        try
        {
            // Copying into a list decouples iteration from the store, so keys added later are
            // never produced and the count stays fixed; a failure listing keys aborts construction
            // with an unchecked exception.
            List<Serializable> allKeys = new ArrayList<Serializable>(objectStore.allKeys());
            this.keys = allKeys.iterator();
            this.size = allKeys.size();
        }
        catch (ObjectStoreException e)
        {
            throw new RuntimeException("Could not construct producer because exception was found retrieving keys", e);
        }
    }

    @Override
    public T produce()
    {
        // The null check on the store comes first because close also nulls keys; a closed or
        // exhausted producer returns null.
        if (objectStore == null || !keys.hasNext())
        {
            return null;
        }

        Serializable key = keys.next();
        try
        {
            return serializer.deserialize(objectStore.retrieve(key));
        }
        catch (ObjectDoesNotExistException e)
        {
            //this might happen if the object was removed from another thread.
            //in this case just continue with the next one
            if (logger.isDebugEnabled())
            {
                logger.debug(String.format("key %s no longer available in objectstore. This is likely due to a concurrency issue. Will continue with next key if available", key));
            }
            // A key removed since the snapshot is skipped by recursing onto the next key, so with
            // keys [k1, k2] where k1 is gone the call returns k2's object, or null if k2 is gone
            // too.
            return produce();
        }
        catch (ObjectStoreException e)
        {
            // Any other store failure is rethrown unchecked, since produce declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public void close() throws MuleException
    {
        objectStore = null;
        keys = null;
    }
}
