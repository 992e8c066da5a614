/*
 * Presents the current record's variables to the expression language as a map. It keeps only the
 * message; each operation resolves the record again through BatchUtils and delegates to that
 * record's variable methods, so reads and writes act on the record attached to the message at call
 * time.
 */
package com.garletia.module.batch.el;

import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;

import java.util.Set;

import org.mule.api.MuleMessage;
import org.mule.api.MuleRuntimeException;
import org.mule.el.context.AbstractMapContext;

/**
 * Exposes a map of variables to the MEL scope so that components configured as step processors for Batch Jobs can set and use variables
 * easily per record.
 */
public class RecordVarsMapContext extends AbstractMapContext<String, Object>
{

    private final MuleMessage muleMessage;

    public RecordVarsMapContext(MuleMessage muleMessage)
    {
        this.muleMessage = muleMessage;
    }

    private Record getRecord()
    {
        return BatchUtils.getRecord(muleMessage);
    }


    @Override
    public Object get(Object key)
    {
        // Keys are cast to String, so a non-String key raises ClassCastException.
        return getRecord().getVariable((String) key);
    }

    @Override
    public Object put(String key, Object value)
    {
        return getRecord().addVariable(key, value);
    }

    @Override
    public Object remove(Object key)
    {
        return getRecord().removeVariable((String) key);
    }

    @Override
    public Set<String> keySet()
    {
        return getRecord().getVariablesKeySet();
    }

    @Override
    public void clear()
    {
        // Removes the keys one at a time through remove, and rethrows any failure wrapped in
        // MuleRuntimeException.
        for (String key : keySet())
        {
            try
            {
                remove(key);
            }
            catch (Exception e)
            {
                throw new MuleRuntimeException(e);
            }
        }
    }
}
