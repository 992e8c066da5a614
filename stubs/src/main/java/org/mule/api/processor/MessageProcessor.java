// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.processor;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;

public interface MessageProcessor
{
    MuleEvent process(MuleEvent event) throws MuleException;
}
