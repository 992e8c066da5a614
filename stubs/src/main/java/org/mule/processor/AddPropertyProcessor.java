// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.processor;

import org.mule.api.MuleEvent;

/** The core {@code set-property}: sets an outbound property (a response header, or {@code http.status}). */
public class AddPropertyProcessor extends AbstractExpressionProcessor
{
    private String propertyName;
    private String value;

    @Override
    public MuleEvent process(MuleEvent event)
    {
        event.getMessage().setOutboundProperty(propertyName, resolve(value, event));
        return event;
    }

    public void setPropertyName(String propertyName)
    {
        this.propertyName = propertyName;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
