/*
 * Rejects events through whatever IP policy is set as its filter, and on rejection throws an
 * IpPolicyViolation. The violation's text is read from an invocation-scoped message property.
 */
package com.garletia.module.ip;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.transport.PropertyScope;
import org.mule.config.i18n.CoreMessages;
import org.mule.routing.MessageFilter;

public class IpFilter extends MessageFilter
{

    public static final String IP_VIOLATION_MESSAGE_PROPERTY_NAME = "_ipViolationMessage";

    @Override
    protected MuleException filterUnacceptedException(MuleEvent event)
    {
        // The text is only what an earlier step stored under this name in invocation scope before
        // the rejection.
        final String message = event.getMessage().getProperty(IP_VIOLATION_MESSAGE_PROPERTY_NAME, PropertyScope.INVOCATION);
        return new IpPolicyViolation(CoreMessages.createStaticMessage(message), event, filter, this);
    }

    public void setIpFilterPolicy(IpFilterPolicy ipFilterPolicy)
    {
        this.setFilter(ipFilterPolicy);
    }

}
