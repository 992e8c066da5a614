// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.el;

/** Registered in an app's registry, it adds aliases and functions to every expression. */
public interface ExpressionLanguageExtension
{
    void configureContext(ExpressionLanguageContext context);
}
