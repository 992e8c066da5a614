// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.el.context;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A map view whose subclasses give get, put, remove, keySet and clear; the rest follows from those. */
public abstract class AbstractMapContext<K, V> extends AbstractMap<K, V>
{
    @Override
    public abstract V get(Object key);

    @Override
    public abstract V put(K key, V value);

    @Override
    public abstract V remove(Object key);

    @Override
    public abstract Set<K> keySet();

    @Override
    public abstract void clear();

    @Override
    public boolean containsKey(Object key)
    {
        return keySet().contains(key);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
        for (K key : keySet())
        {
            entries.add(new SimpleImmutableEntry<K, V>(key, get(key)));
        }
        return entries;
    }
}
