// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.el;

import org.mule.api.MuleEvent;

public interface ExpressionLanguage
{
    <T> T evaluate(String expression, MuleEvent event);

    boolean isValid(String expression);
}
