// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.endpoint;

import java.util.List;

import org.mule.api.processor.MessageProcessor;

public interface OutboundEndpoint extends ImmutableEndpoint, MessageProcessor
{
    /** The names of the properties taken back from a reply (a mutable list). */
    List<String> getResponseProperties();
}
