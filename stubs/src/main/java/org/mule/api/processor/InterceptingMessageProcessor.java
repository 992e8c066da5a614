// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.processor;

/**
 * A processor that decides itself whether and how the rest of its chain (the listener) runs.
 */
public interface InterceptingMessageProcessor extends MessageProcessor
{
    void setListener(MessageProcessor next);
}
