// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.expression;

import org.mule.api.MuleMessage;

/** An evaluator of expressions of one kind, known by its name. */
public abstract class AbstractExpressionEvaluator
{
    public abstract Object evaluate(String expression, MuleMessage message);

    public abstract String getName();
}
