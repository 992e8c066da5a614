// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.source;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

/**
 * An object in the application's registry that sees each event a flow's message source receives
 * before the flow runs: it lets the flow run by calling next, or answers in its place.
 */
public interface MessageSourceInterceptor
{
    MuleEvent intercept(MessageSource source, MuleEvent event, MessageProcessor next) throws MuleException;
}
