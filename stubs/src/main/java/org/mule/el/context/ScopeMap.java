// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.el.context;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;

/** A live map view of one property scope of a message (flowVars, sessionVars, inboundProperties, ...). */
public class ScopeMap extends AbstractMap<String, Object>
{
    private final MuleMessage message;
    private final PropertyScope scope;

    public ScopeMap(MuleMessage message, PropertyScope scope)
    {
        this.message = message;
        this.scope = scope;
    }

    @Override
    public Object get(Object key)
    {
        return message.getProperty(String.valueOf(key), scope);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return get(key) != null;
    }

    @Override
    public Object put(String key, Object value)
    {
        Object old = get(key);
        message.setProperty(key, value, scope);
        return old;
    }

    @Override
    public Object remove(Object key)
    {
        return message.removeProperty(String.valueOf(key), scope);
    }

    @Override
    public Set<Entry<String, Object>> entrySet()
    {
        Set<Entry<String, Object>> entries = new LinkedHashSet<Entry<String, Object>>();
        for (String name : message.getPropertyNames(scope))
        {
            entries.add(new SimpleEntry<String, Object>(name, get(name)));
        }
        return entries;
    }
}
