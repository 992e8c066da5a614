// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

import org.mule.DefaultMuleEvent;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;

/** An attribute value that is either a literal or an expression resolved per message. */
public class AttributeEvaluator
{
    private final String attributeValue;
    private ExpressionManager expressionManager;

    public AttributeEvaluator(String attributeValue)
    {
        this.attributeValue = attributeValue;
    }

    public AttributeEvaluator initialize(ExpressionManager expressionManager)
    {
        this.expressionManager = expressionManager;
        return this;
    }

    public boolean isExpression()
    {
        return expressionManager != null && expressionManager.isExpression(attributeValue);
    }

    public String getRawValue()
    {
        return attributeValue;
    }

    public Object resolveValue(MuleMessage message)
    {
        return resolveValue(new DefaultMuleEvent(message, (org.mule.api.construct.FlowConstruct) null));
    }

    public Object resolveValue(MuleEvent event)
    {
        if (attributeValue == null || !isExpression())
        {
            return attributeValue;
        }
        String trimmed = attributeValue.trim();
        if (trimmed.startsWith("#[") && trimmed.endsWith("]") && trimmed.indexOf("#[", 2) < 0)
        {
            return expressionManager.evaluate(trimmed, event);
        }
        return expressionManager.parse(attributeValue, event);
    }
}
