// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.endpoint;

import org.mule.MessageExchangePattern;
import org.mule.api.source.MessageSource;

public interface InboundEndpoint extends ImmutableEndpoint, MessageSource
{
    @Override
    MessageExchangePattern getExchangePattern();
}
