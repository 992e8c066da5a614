// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.el.mvel;

import org.mule.api.MuleEvent;
import org.mule.api.el.ExpressionLanguage;
import org.mule.api.expression.ExpressionManager;

/** The expression language of the context's expression manager (MVEL). */
public class MVELExpressionLanguage implements ExpressionLanguage
{
    private final ExpressionManager expressionManager;

    public MVELExpressionLanguage(ExpressionManager expressionManager)
    {
        this.expressionManager = expressionManager;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T evaluate(String expression, MuleEvent event)
    {
        return (T) expressionManager.evaluate(expression, event);
    }

    @Override
    public boolean isValid(String expression)
    {
        return expressionManager.isValidExpression(expression);
    }
}
