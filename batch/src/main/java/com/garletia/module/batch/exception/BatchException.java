/*
 * Mule exception for batch failures that also carries the batch job instance it arose in. Each
 * constructor passes the message and/or cause on to MuleException and stores the instance, and
 * getJobInstance returns it unchanged.
 */
package com.garletia.module.batch.exception;

import com.garletia.module.batch.api.BatchJobInstance;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

/**
 * Generic exception for the Batch internals
 */
public class BatchException extends MuleException
{
    private static final long serialVersionUID = -8639008514962762450L;

    /**
     * This field is final and set by every constructor; no constructor checks it, so it is null
     * whenever the caller passes null.
     */
    private final BatchJobInstance jobInstance;

    public BatchException(Message message, BatchJobInstance jobInstance)
    {
        super(message);
        this.jobInstance = jobInstance;
    }

    public BatchException(Message message, Throwable cause, BatchJobInstance jobInstance)
    {
        super(message, cause);
        this.jobInstance = jobInstance;
    }

    public BatchException(Throwable cause, BatchJobInstance jobInstance)
    {
        super(cause);
        this.jobInstance = jobInstance;
    }

    public BatchJobInstance getJobInstance()
    {
        return jobInstance;
    }
}
