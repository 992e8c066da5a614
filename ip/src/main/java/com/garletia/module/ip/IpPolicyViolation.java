/*
 * A FilterUnacceptedException subtype that marks rejections by the IP filter, so callers can catch
 * them apart from other filter failures.
 */
package com.garletia.module.ip;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.api.routing.filter.FilterUnacceptedException;
import org.mule.config.i18n.Message;

public class IpPolicyViolation extends FilterUnacceptedException
{
    public IpPolicyViolation(final Message message, final MuleEvent event, final Filter filter, MessageProcessor failingMessageProcessor)
    {
        // All four arguments go to the parent unchanged.
        super(message, event, filter, failingMessageProcessor);
    }
}
