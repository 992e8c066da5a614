// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectAlreadyExistsException;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStoreException;
import org.mule.config.i18n.MessageFactory;

/** A store kept in memory, in insertion order. */
public class InMemoryObjectStore<T extends Serializable> implements ListableObjectStore<T>
{
    /**
     * Entries stay until removed; there is no maxEntries cap and no entryTTL expiry, both of which
     * Mule's own InMemoryObjectStore supports.
     */
    protected final Map<Serializable, T> entries = new LinkedHashMap<Serializable, T>();

    @Override
    public synchronized boolean contains(Serializable key)
    {
        return entries.containsKey(key);
    }

    @Override
    public synchronized void store(Serializable key, T value) throws ObjectStoreException
    {
        if (entries.containsKey(key))
        {
            throw new ObjectAlreadyExistsException(MessageFactory.createStaticMessage("Key " + key + " is already stored"));
        }
        entries.put(key, value);
    }

    @Override
    public synchronized T retrieve(Serializable key) throws ObjectStoreException
    {
        if (!entries.containsKey(key))
        {
            throw new ObjectDoesNotExistException(MessageFactory.createStaticMessage("No value stored under key " + key));
        }
        return entries.get(key);
    }

    @Override
    public synchronized T remove(Serializable key) throws ObjectStoreException
    {
        T value = retrieve(key);
        entries.remove(key);
        return value;
    }

    @Override
    public synchronized void clear() throws ObjectStoreException
    {
        entries.clear();
    }

    @Override
    public synchronized List<Serializable> allKeys()
    {
        return new ArrayList<Serializable>(entries.keySet());
    }

    @Override
    public boolean isPersistent()
    {
        return false;
    }
}
