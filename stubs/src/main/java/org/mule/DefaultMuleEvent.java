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
import org.mule.util.store.DeserializationPostInitialisable;

/**
 * An event: a message on its way through a flow. Flow variables and session variables live on the
 * message (invocation and session scopes), so both views agree.
 */
public class DefaultMuleEvent implements MuleEvent, DeserializationPostInitialisable
{
    private final String id;
    private MuleMessage message;
    private transient FlowConstruct flowConstruct;
    private String flowConstructName;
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
        this.flowConstructName = this.flowConstruct == null ? null : this.flowConstruct.getName();
        this.muleContext = flowConstruct != null ? flowConstruct.getMuleContext() : message.getMuleContext();
        this.replyToHandler = replyToHandler;
    }

    public DefaultMuleEvent(MuleMessage message, MessageExchangePattern exchangePattern, org.mule.api.MuleSession session)
    {
        // The exchange pattern is ignored and only the session's flow construct is kept, unlike
        // Mule's DefaultMuleEvent, which keeps both the exchange pattern and the session.
        this(message, session.getFlowConstruct());
    }

    /** The same event with another message. */
    public DefaultMuleEvent(MuleMessage message, MuleEvent rewriteEvent)
    {
        this.id = rewriteEvent.getId();
        this.message = message;
        this.flowConstruct = rewriteEvent.getFlowConstruct();
        this.flowConstructName = this.flowConstruct == null ? null : this.flowConstruct.getName();
        this.muleContext = rewriteEvent.getMuleContext();
        this.replyToHandler = rewriteEvent.getReplyToHandler();
        if (message instanceof DefaultMuleMessage && rewriteEvent.getMessage() instanceof DefaultMuleMessage && message != rewriteEvent.getMessage())
        {
            ((DefaultMuleMessage) message).shareVariablesWith((DefaultMuleMessage) rewriteEvent.getMessage());
        }
    }

    /** The same event (same id and message) bound to another flow construct. */
    public DefaultMuleEvent(MuleEvent rewriteEvent, FlowConstruct flowConstruct, ReplyToHandler replyToHandler, Object replyToDestination)
    {
        this.id = rewriteEvent.getId();
        this.message = rewriteEvent.getMessage();
        this.flowConstruct = flowConstruct;
        this.flowConstructName = this.flowConstruct == null ? null : this.flowConstruct.getName();
        this.muleContext = flowConstruct != null ? flowConstruct.getMuleContext() : rewriteEvent.getMuleContext();
        this.replyToHandler = replyToHandler;
    }

    private DefaultMuleEvent(MuleEvent original, MuleMessage message)
    {
        this.id = original.getId();
        this.message = message;
        this.flowConstruct = original.getFlowConstruct();
        this.flowConstructName = this.flowConstruct == null ? null : this.flowConstruct.getName();
        this.muleContext = original.getMuleContext();
        this.replyToHandler = original.getReplyToHandler();
    }

    /** A copy of the event whose message is a copy too: its payload, properties and variables are its own. */
    public static MuleEvent copy(MuleEvent event)
    {
        DefaultMuleMessage message = new DefaultMuleMessage(event.getMessage().getPayload(), event.getMessage(), event.getMuleContext());
        message.setExceptionPayload(event.getMessage().getExceptionPayload());
        return new DefaultMuleEvent(event, message);
    }

    /** The context and flow construct of an event read back from storage. */
    protected void initAfterDeserialisation(MuleContext context) throws Exception
    {
        this.muleContext = context;
        if (flowConstruct == null && flowConstructName != null)
        {
            this.flowConstruct = context.getRegistry().lookupObject(flowConstructName);
        }
        DeserializationPostInitialisable.Implementation.init(message, context);
    }

    /** The same event (same id and message) answering through another reply handler. */
    public DefaultMuleEvent(MuleEvent event, ReplyToHandler replyToHandler)
    {
        this.id = event.getId();
        this.message = event.getMessage();
        this.flowConstruct = event.getFlowConstruct();
        this.flowConstructName = this.flowConstruct == null ? null : this.flowConstruct.getName();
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
