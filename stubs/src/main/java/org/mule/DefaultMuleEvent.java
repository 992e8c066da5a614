// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule;

import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.transport.PropertyScope;
import org.mule.api.transport.ReplyToHandler;
import org.mule.util.UUID;

/**
 * An event: a message on its way through a flow. Flow variables and session variables live on the
 * message (invocation and session scopes), so both views agree.
 */
public class DefaultMuleEvent implements MuleEvent
{
    private final String id;
    private MuleMessage message;
    private transient FlowConstruct flowConstruct;
    private transient MuleContext muleContext;
    private transient ReplyToHandler replyToHandler;

    public DefaultMuleEvent(MuleMessage message, FlowConstruct flowConstruct)
    {
        this(message, flowConstruct, null);
    }

    public DefaultMuleEvent(MuleMessage message, FlowConstruct flowConstruct, ReplyToHandler replyToHandler)
    {
        this.id = UUID.getUUID();
        this.message = message;
        this.flowConstruct = flowConstruct;
        this.muleContext = flowConstruct != null ? flowConstruct.getMuleContext() : message.getMuleContext();
        this.replyToHandler = replyToHandler;
    }

    public DefaultMuleEvent(MuleMessage message, MessageExchangePattern exchangePattern, org.mule.api.MuleSession session)
    {
        this(message, session.getFlowConstruct());
    }

    /** The same event with another message. */
    public DefaultMuleEvent(MuleMessage message, MuleEvent rewriteEvent)
    {
        this.id = rewriteEvent.getId();
        this.message = message;
        this.flowConstruct = rewriteEvent.getFlowConstruct();
        this.muleContext = rewriteEvent.getMuleContext();
        this.replyToHandler = rewriteEvent.getReplyToHandler();
        if (message instanceof DefaultMuleMessage && rewriteEvent.getMessage() instanceof DefaultMuleMessage && message != rewriteEvent.getMessage())
        {
            ((DefaultMuleMessage) message).shareVariablesWith((DefaultMuleMessage) rewriteEvent.getMessage());
        }
    }

    /** The same event (same id and message) answering through another reply handler. */
    public DefaultMuleEvent(MuleEvent event, ReplyToHandler replyToHandler)
    {
        this.id = event.getId();
        this.message = event.getMessage();
        this.flowConstruct = event.getFlowConstruct();
        this.muleContext = event.getMuleContext();
        this.replyToHandler = replyToHandler;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public MuleMessage getMessage()
    {
        return message;
    }

    @Override
    public void setMessage(MuleMessage message)
    {
        this.message = message;
    }

    @Override
    public MuleContext getMuleContext()
    {
        return muleContext;
    }

    @Override
    public FlowConstruct getFlowConstruct()
    {
        return flowConstruct;
    }

    @Override
    public <T> T getFlowVariable(String name)
    {
        return message.getInvocationProperty(name);
    }

    @Override
    public void setFlowVariable(String name, Object value)
    {
        message.setInvocationProperty(name, value);
    }

    @Override
    public void removeFlowVariable(String name)
    {
        message.removeProperty(name, PropertyScope.INVOCATION);
    }

    @Override
    public Set<String> getFlowVariableNames()
    {
        return message.getPropertyNames(PropertyScope.INVOCATION);
    }

    @Override
    public <T> T getSessionVariable(String name)
    {
        return message.getSessionProperty(name);
    }

    @Override
    public void setSessionVariable(String name, Object value)
    {
        message.setSessionProperty(name, value);
    }

    @Override
    public ReplyToHandler getReplyToHandler()
    {
        return replyToHandler;
    }
}
