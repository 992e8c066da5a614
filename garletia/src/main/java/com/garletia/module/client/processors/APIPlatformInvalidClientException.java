/*
 * A Mule filter-rejection exception type that adds nothing of its own: its only constructor passes
 * the message, event, filter and failing processor straight to FilterUnacceptedException.
 */
package com.garletia.module.client.processors;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.api.routing.filter.FilterUnacceptedException;
import org.mule.config.i18n.Message;

public class APIPlatformInvalidClientException extends FilterUnacceptedException
{
    public APIPlatformInvalidClientException(Message message, MuleEvent event, Filter filter, MessageProcessor failingMessageProcessor)
    {
        super(message, event, filter, failingMessageProcessor);
    }
}
