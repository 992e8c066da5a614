// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.http.api.listener;

public interface HttpListenerConfig
{
    String getHost();

    int getPort();

    /** No TLS in the stand-in: always null. */
    Object getTlsContext();
}
