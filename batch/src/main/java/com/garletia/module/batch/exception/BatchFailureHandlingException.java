package com.garletia.module.batch.exception;

import com.garletia.module.batch.api.BatchJobInstance;

import org.mule.config.i18n.MessageFactory;

/**
 * A special type of exception that is used to differentiate the
 * scenario where an exception occurred actually processing a record/step
 * versus the exceptions occurred while handling that first exception.
 * For that, it stores both the derivate and the original exception.
 */
public class BatchFailureHandlingException extends BatchException
{
    private static final long serialVersionUID = -1843025760964954018L;

    private final Throwable derivate;

    /**
     * cause becomes the superclass cause and derivate is kept separately. jobInstance must not be
     * null, because its id and job name are read to build the message.
     */
    public BatchFailureHandlingException(Throwable cause, Throwable derivate, BatchJobInstance jobInstance)
    {
        super(MessageFactory.createStaticMessage(String.format("Exception found handling exception for instance %s of batch job %s", jobInstance.getId(), jobInstance.getOwnerJobName())), cause, jobInstance);
        this.derivate = derivate;

    }

    public Throwable getDerivate()
    {
        return derivate;
    }
}
