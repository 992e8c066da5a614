// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.expression;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;

public interface ExpressionManager
{
    Object evaluate(String expression, MuleMessage message);

    Object evaluate(String expression, MuleEvent event);

    boolean isExpression(String value);

    boolean isValidExpression(String expression);

    /** Replaces each #[...] in the text with its value; text without expressions comes back unchanged. */
    String parse(String text, MuleEvent event);
}
