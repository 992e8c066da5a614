// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.processor;

import org.mule.api.MuleEvent;

/** The core {@code set-variable}. */
public class AddFlowVariableProcessor extends AbstractExpressionProcessor
{
    private String variableName;
    private String value;

    @Override
    public MuleEvent process(MuleEvent event)
    {
        event.setFlowVariable(variableName, resolve(value, event));
        return event;
    }

    public void setVariableName(String variableName)
    {
        this.variableName = variableName;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
