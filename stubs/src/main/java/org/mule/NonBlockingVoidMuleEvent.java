// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule;

import java.util.Collections;
import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.transport.ReplyToHandler;

/**
 * What a processor returns when it answers later through the event's reply handler: the caller
 * then writes no response itself.
 */
public final class NonBlockingVoidMuleEvent implements MuleEvent
{
    private static final NonBlockingVoidMuleEvent INSTANCE = new NonBlockingVoidMuleEvent();

    private NonBlockingVoidMuleEvent()
    {
    }

    public static NonBlockingVoidMuleEvent getInstance()
    {
        return INSTANCE;
    }

    @Override
    public String getId()
    {
        // Every getter in this stub gives null or an empty set, and every setter does nothing; in
        // Mule, a void event throws when these calls reach it.
        return null;
    }

    @Override
    public MuleMessage getMessage()
    {
        return null;
    }

    @Override
    public void setMessage(MuleMessage message)
    {
    }

    @Override
    public MuleContext getMuleContext()
    {
        return null;
    }

    @Override
    public FlowConstruct getFlowConstruct()
    {
        return null;
    }

    @Override
    public <T> T getFlowVariable(String name)
    {
        return null;
    }

    @Override
    public void setFlowVariable(String name, Object value)
    {
    }

    @Override
    public void removeFlowVariable(String name)
    {
    }

    @Override
    public Set<String> getFlowVariableNames()
    {
        return Collections.emptySet();
    }

    @Override
    public <T> T getSessionVariable(String name)
    {
        return null;
    }

    @Override
    public void setSessionVariable(String name, Object value)
    {
    }

    @Override
    public ReplyToHandler getReplyToHandler()
    {
        return null;
    }
}
