// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.http.api.listener;

import org.mule.api.source.MessageSource;

public interface HttpListener extends MessageSource
{
    HttpListenerConfig getConfig();

    String getPath();
}
