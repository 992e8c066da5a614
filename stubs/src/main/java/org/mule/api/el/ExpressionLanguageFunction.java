// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.el;

public interface ExpressionLanguageFunction
{
    Object call(Object[] params, ExpressionLanguageContext context);
}
