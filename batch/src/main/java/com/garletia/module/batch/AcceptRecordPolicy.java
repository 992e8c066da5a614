package com.garletia.module.batch;

import com.garletia.module.batch.record.Record;

/**
 * Tells whether a given {@link Record} should be accepted in the target data structure
 * on a step or not.
 *
 */
public enum  AcceptRecordPolicy
{
    /**
     * Always accept
     */
    ALL
    {
        @Override
        public <T> boolean accept(Record record)
        {
            return true;
        }
    },
    /**
     * Accept only if it's associated to an exception
     */
    ONLY_FAILURES
    {
        @Override
        public <T> boolean accept(Record record)
        {
            return record.hasErrors();
        }
    },
    /**
     * Accept only if it's not associated to an exception
     */
    NO_FAILURES
    {
        @Override
        public <T> boolean accept(Record record)
        {
            return !record.hasErrors();
        }
    };

    /**
     * Each constant decides from the record's error flag alone; ONLY_FAILURES and NO_FAILURES are
     * exact complements, so together they split records by hasErrors.
     */
    public abstract <T> boolean accept(Record record);
}
