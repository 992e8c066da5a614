// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule;

/** Whether the sender of an event waits for a response. */
public enum MessageExchangePattern
{
    ONE_WAY, REQUEST_RESPONSE
}
