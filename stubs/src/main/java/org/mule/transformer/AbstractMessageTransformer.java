// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.transformer;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transformer.TransformerException;

/**
 * A transformer that sees the whole message. In a flow it transforms the event's message: a
 * message as result replaces it, any other result becomes its payload.
 */
public abstract class AbstractMessageTransformer extends AbstractTransformer implements MessageProcessor
{
    public abstract Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException;

    @Override
    protected Object doTransform(Object src, String encoding) throws TransformerException
    {
        return transformMessage(src instanceof MuleMessage ? (MuleMessage) src : new DefaultMuleMessage(src, muleContext), encoding);
    }

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        Object result = transformMessage(event.getMessage(), null);
        if (result instanceof MuleMessage)
        {
            event.setMessage((MuleMessage) result);
        }
        else
        {
            event.getMessage().setPayload(result);
        }
        return event;
    }
}
