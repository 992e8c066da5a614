// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule;

import java.io.Serializable;

/** Whether the sender of an event waits for a response. */
public class MessageExchangePattern implements Serializable
{
    public static final MessageExchangePattern ONE_WAY = new MessageExchangePattern(false);
    public static final MessageExchangePattern REQUEST_RESPONSE = new MessageExchangePattern(true);

    private final boolean response;

    protected MessageExchangePattern(boolean response)
    {
        this.response = response;
    }

    public boolean hasResponse()
    {
        return response;
    }

    @Override
    public String toString()
    {
        return response ? "REQUEST_RESPONSE" : "ONE_WAY";
    }
}
