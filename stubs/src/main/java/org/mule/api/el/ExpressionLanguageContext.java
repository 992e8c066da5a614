// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.el;

/** What an expression sees; extensions add aliases and functions to it. */
public interface ExpressionLanguageContext
{
    void addAlias(String alias, String expression);

    void declareFunction(String name, ExpressionLanguageFunction function);

    <T> T getVariable(String name);
}
