// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.endpoint;

import org.mule.api.endpoint.OutboundEndpoint;

/** An outbound endpoint whose address is worked out per event; the stand-in builds none. */
public abstract class DynamicOutboundEndpoint implements OutboundEndpoint
{
}
