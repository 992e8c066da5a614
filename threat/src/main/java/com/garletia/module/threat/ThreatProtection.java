/*
 * Mule message filter that runs a threat protection policy. When the policy rejects a message, the
 * exception it raises carries the description the policy stored on the message under
 * THREAT_VIOLATION_MESSAGE_PROPERTY_NAME.
 */
package com.garletia.module.threat;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.transport.PropertyScope;
import org.mule.config.i18n.CoreMessages;
import org.mule.routing.MessageFilter;

public class ThreatProtection extends MessageFilter
{

    /**
     * Invocation-scoped property key shared by both policies for their JSON error descriptions.
     */
    public static final String THREAT_VIOLATION_MESSAGE_PROPERTY_NAME = "_threatViolationMessage";

    private ThreatProtectionPolicy threatProtectionPolicy;

    @Override
    protected MuleException filterUnacceptedException(MuleEvent event)
    {
        // Reads the description the rejecting policy set in the invocation scope just before it
        // returned false.
        String message = event.getMessage().getProperty(THREAT_VIOLATION_MESSAGE_PROPERTY_NAME, PropertyScope.INVOCATION);
        return new ThreatPolicyViolationException(CoreMessages.createStaticMessage(message), event, filter, this);
    }

    public void setThreatProtectionPolicy(ThreatProtectionPolicy threatProtectionPolicy)
    {
        // The policy becomes the filter that MessageFilter consults for each event.
        setFilter(threatProtectionPolicy);
    }
}
