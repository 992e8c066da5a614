/*
 * Filter-rejection exception raised by ThreatProtection when a policy refuses a message; it passes
 * its message, event, filter and processor straight to FilterUnacceptedException.
 */
package com.garletia.module.threat;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.api.routing.filter.FilterUnacceptedException;
import org.mule.config.i18n.Message;

public class ThreatPolicyViolationException extends FilterUnacceptedException
{
    public ThreatPolicyViolationException(Message message, MuleEvent event, Filter filter, MessageProcessor failingMessageProcessor)
    {
        super(message, event, filter, failingMessageProcessor);
    }
}
