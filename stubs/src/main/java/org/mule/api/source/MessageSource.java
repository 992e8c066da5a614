// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.source;

import org.mule.api.processor.MessageProcessor;

public interface MessageSource
{
    void setListener(MessageProcessor listener);
}
