// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.el.context;

import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;

/** What {@code message} means in an expression. */
public class MessageContext
{
    private final MuleMessage message;

    public MessageContext(MuleMessage message)
    {
        this.message = message;
    }

    public String getId()
    {
        return message.getUniqueId();
    }

    public Object getPayload()
    {
        return message.getPayload();
    }

    public void setPayload(Object payload)
    {
        message.setPayload(payload);
    }

    public Map<String, Object> getInboundProperties()
    {
        return new ScopeMap(message, PropertyScope.INBOUND);
    }

    public Map<String, Object> getOutboundProperties()
    {
        return new ScopeMap(message, PropertyScope.OUTBOUND);
    }

    @Override
    public String toString()
    {
        return message.toString();
    }
}
