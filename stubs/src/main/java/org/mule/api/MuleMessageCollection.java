// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

/** A message that carries several messages. */
public interface MuleMessageCollection extends MuleMessage
{
    MuleMessage[] getMessagesAsArray();
}
