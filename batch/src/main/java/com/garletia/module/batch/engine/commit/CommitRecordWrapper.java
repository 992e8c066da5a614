package com.garletia.module.batch.engine.commit;

import static org.mule.util.Preconditions.checkArgument;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.ImmutableMap;
import com.garletia.module.batch.record.Record;

import java.util.Map;

/**
 * This class provides access exclusively to those properties of {@link Record}
 * which may be mutated during a commit callback. The goal is to enforce strong
 * encapsulation, prevent access to other properties which should not be changed
 * and let client code mutate those fields without exposing the whole
 * {@link Record} object.
 * <p/>
 * The two methods exposed are {@link #getPayload()} for reading
 * {@link Record#getPayload()} and {@link #setPayload(Object)} for writing to
 * {@link Record#setPayload(Object)}.
 * <p/>
 * In the same fashion, {@link #getRecordVars()} returns an exposed view of the
 * underlying {@link Record} variables which accesses the {@link Record} fields
 * through the {@link Record#getVariable(String)},
 * {@link Record#addVariable(String, Object)} and
 * {@link Record#removeVariable(String)} methods respectively. No other access
 * to the {@link Record} vars is provided
 */
public final class CommitRecordWrapper {

    /**
     * Map view whose get, put and remove go straight to the record's variable methods, so writes
     * show on the record at once.
     */
    private static class RecordVarsWrapper extends ForwardingMap<String, Object>
    {

        /**
         * Every other Map method forwards to this empty immutable map: size, containsKey and
         * iteration see no entries, and putAll or clear throw UnsupportedOperationException.
         */
        private final static Map<String, Object> DELEGATE = ImmutableMap.of();
        private final Record record;

        public RecordVarsWrapper(Record record)
        {
            this.record = record;
        }

        @Override
        protected Map<String, Object> delegate()
        {
            return DELEGATE;
        }

        @Override
        public Object get(Object key)
        {
            return record.getVariable(asKey(key));
        }

        @Override
        public Object put(String key, Object value)
        {
            return record.addVariable(key, value);
        }

        @Override
        public Object remove(Object key)
        {
            return record.removeVariable(asKey(key));
        }

        /**
         * get and remove take Object keys under the Map contract; a null or non-String key is
         * rejected with IllegalArgumentException before it reaches the record.
         */
        private String asKey(Object key)
        {
            checkArgument(key != null, "key cannot be null");
            checkArgument(key instanceof String, "key must be a string");
            return (String) key;
        }
    }

    private final Record record;
    private final Map<String, Object> recordVars;

    public CommitRecordWrapper(Record record)
    {
        checkArgument(record != null, "record cannot be null");
        this.record = record;
        // Built once, so getRecordVars returns the same live view on every call.
        this.recordVars = new RecordVarsWrapper(record);
    }

    /**
     * Returns a {@link Map} which is a view of the underlying {@link Record}
     * variables
     * 
     * @return a {@link Map}
     */
    public Map<String, Object> getRecordVars()
    {
        return recordVars;
    }

    // payload methods

    public void setPayload(Object value)
    {
        record.setPayload(value);
    }

    public Object getPayload()
    {
        return record.getPayload();
    }

}
