/*
 * Tries a direct registry lookup under the key GATEWAY_MESSAGE_SOURCE_KEY followed by the URI
 * text. On a miss, it scans every registered GatewayMessageSource for an equal source URI or a
 * matching alias. The result is always wrapped, even when it is null.
 */
package com.garletia.module.endpoint;

import java.net.URI;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.mule.api.MuleContext;
import org.mule.api.registry.Registry;

/**
 * Callable task (with MuleContext) that finds the internal Mule Message Source for the given
 * URI (analyzing real URI and aliases).
 */
public class RetrieveUriCallable implements Callable<GatewayMessageSourceWrapper>
{
    private URI uri;
    private MuleContext context;

    public RetrieveUriCallable(URI uri, MuleContext context)
    {
        this.uri = uri;
        this.context = context;
    }

    @Override
    public GatewayMessageSourceWrapper call() throws Exception
    {
        Registry registry = context.getRegistry();
        // uri.toString() is called here, so a null uri fails before the fallback scan.
        GatewayMessageSource source = registry.lookupObject(GatewayMessageSource.GATEWAY_MESSAGE_SOURCE_KEY + uri.toString());
        if (source == null)
        {
            Collection<GatewayMessageSource> gatewayMessageSources = registry.lookupObjects(GatewayMessageSource.class);
            // There is no break, so when several sources match, the last one in the collection is
            // kept.
            for (GatewayMessageSource item : gatewayMessageSources)
            {
                if ((item.getSourceURI() != null && uri != null && item.getSourceURI().equals(uri)) || item.matchesAlias(uri))
                    source = item;
            }
        }

        return new GatewayMessageSourceWrapper(source);
    }
}
