// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.processor;

import org.mule.api.MuleEvent;

/** The core {@code set-payload}. */
public class SetPayloadMessageProcessor extends AbstractExpressionProcessor
{
    private String value;

    @Override
    public MuleEvent process(MuleEvent event)
    {
        event.getMessage().setPayload(resolve(value, event));
        return event;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
