// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.endpoint;

import java.net.URI;

/** An endpoint's address. */
public class EndpointURI
{
    private final URI uri;

    public EndpointURI(URI uri)
    {
        this.uri = uri;
    }

    public URI getUri()
    {
        return uri;
    }
}
