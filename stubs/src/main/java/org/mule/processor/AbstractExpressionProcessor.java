// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.processor;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.processor.MessageProcessor;

/** Base of the core processors that take a literal or an expression attribute. */
public abstract class AbstractExpressionProcessor implements MessageProcessor, MuleContextAware
{
    protected MuleContext muleContext;

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    /** The value of an attribute: an expression alone keeps its type, text with expressions is parsed into a String. */
    protected Object resolve(String value, MuleEvent event)
    {
        return new org.mule.util.AttributeEvaluator(value).initialize(muleContext.getExpressionManager()).resolveValue(event);
    }
}
