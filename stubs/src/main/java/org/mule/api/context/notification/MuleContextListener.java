// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.context.notification;

import org.mule.api.MuleContext;

/** Told of each step of a context's creation. */
public interface MuleContextListener
{
    void onCreation(MuleContext context);

    void onInitialization(MuleContext context);

    void onConfiguration(MuleContext context);
}
