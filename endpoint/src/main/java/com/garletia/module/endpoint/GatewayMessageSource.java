/*
 * Describes one API message source, either an inbound endpoint or an HTTP listener, by its URI,
 * flow, processors and properties, and answers which aliases it has through a shared
 * EndpointAliasCache. A static per-context cache maps request URIs to sources. initUriCache must
 * be called for a context before findSourceForUri can return anything for it, and removeFromCache
 * discards that cache. findSourceForEvent and findSourceForFlowConstruct derive a URI from a
 * flow's source, falling back to the APIkit parent flow or to a default URI, and then resolve it
 * through that cache.
 */
package com.garletia.module.endpoint;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garletia.gateway.apikit.raml.APIKitConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.source.MessageSource;
import org.mule.construct.Flow;
import org.mule.endpoint.DefaultInboundEndpoint;
import org.mule.module.apikit.AbstractConfiguration;
import org.mule.module.http.api.listener.HttpListener;

/**
 * An API message source (inbound endpoint or HTTP listener) registered for auto-discovery, together with its aliases.
 */
public class GatewayMessageSource
{
    /**
     * This one shared instance is returned whenever no aliases can be obtained.
     */
    private final static List<String> EMPTY_ALIASES = new ArrayList<String>();
    public static final String GATEWAY_MESSAGE_SOURCE_KEY = "gateway-message-source:";
    private URI sourceUri;
    private Map properties = new HashMap();
    private MuleContext muleContext;
    private FlowConstruct flowConstruct;
    private List<MessageProcessor> messageProcessors;
    private EndpointAliasCache endpointAliasCache;
    /**
     * Holds one cache per Mule context. The outer map is synchronized, and initUriCache and
     * removeFromCache are also synchronized on the class.
     */
    private static Map<MuleContext,Cache<URI,GatewayMessageSourceWrapper>> uriCache = Collections.synchronizedMap(new HashMap<MuleContext,Cache<URI,GatewayMessageSourceWrapper>>());
    protected static Log logger = LogFactory.getLog(GatewayMessageSource.class);

    public GatewayMessageSource(DefaultInboundEndpoint endpoint, EndpointAliasCache endpointAliasCache)
    {
        this.properties = endpoint.getProperties();
        this.muleContext = endpoint.getMuleContext();
        this.flowConstruct = endpoint.getFlowConstruct();
        this.sourceUri = endpoint.getEndpointURI() != null ? endpoint.getEndpointURI().getUri() : null;
        this.messageProcessors = endpoint.getMessageProcessors();
        this.endpointAliasCache = endpointAliasCache;
    }

    public GatewayMessageSource(HttpListener listener, MuleContext context, FlowConstruct construct, List<MessageProcessor> processors, EndpointAliasCache endpointAliasCache)
    {
        // A listener-based source has no endpoint properties, so properties stays an empty map.
        this.sourceUri = buildListenerUri(listener);
        this.flowConstruct = construct;
        this.messageProcessors = processors;
        this.muleContext = context;
        this.endpointAliasCache = endpointAliasCache;
    }

    public static URI buildListenerUri(HttpListener listener)
    {
        String scheme = listener.getConfig().getTlsContext() != null ? "https" : "http";
        try
        {
            return new URI(scheme, null, listener.getConfig().getHost(), listener.getConfig().getPort(), listener.getPath(), null, null);
        }
        catch (URISyntaxException e)
        {
            // When the URI cannot be built, the result is null, which getAliases and
            // getPreferredSource treat as having no source URI.
            return null;
        }
    }

    public URI getSourceURI()
    {
        return sourceUri;
    }

    public Map getProperties()
    {
        return properties;
    }

    public Object getProperty(Object key)
    {
        return properties.get(key);
    }

    public MuleContext getMuleContext()
    {
        return muleContext;
    }

    public FlowConstruct getFlowConstruct()
    {
        return flowConstruct;
    }

    public String getFlowName()
    {
        if(flowConstruct instanceof Flow)
        {
            Flow flow = (Flow)flowConstruct;
            return flow.getName();
        }
        return null;
    }

    public List<MessageProcessor> getMessageProcessors()
    {
        return messageProcessors;
    }

    public List<String> getAliases()
    {
        if(getSourceURI() == null)
        {
            return EMPTY_ALIASES;
        }

        try
        {
            // Aliases come from the cache, keyed by the URI string; a failed load gives the empty
            // list.
            return endpointAliasCache.get(sourceUri.toString());
        }
        catch (ExecutionException e)
        {
            return EMPTY_ALIASES;
        }
    }

    public boolean matchesAlias(URI uri)
    {
        List<String> aliases = getAliases();
        for (String alias : aliases)
        {
            if (alias.endsWith("*")){
                alias = alias.replace("*", "");
            }
            // Aliases without '*' are also compared as prefixes, and the first alias that begins
            // the URI string returns true.
            if (uri.toString().startsWith(alias)){
                return true;
            }
        }
        return false;
    }

    public String getPreferredSource()
    {
        if(sourceUri == null)
        {
            return null;
        }
        // The discoverer is asked directly rather than through the cache, so the preferred alias
        // is recomputed on each call. When there is no preferred alias, the source URI itself is
        // returned.
        String preferredEndpoint = endpointAliasCache.getEndpointAliasDiscoverer().getPreferredAlias(sourceUri.toString());
        if (preferredEndpoint == null){
            preferredEndpoint = sourceUri.toString();
        }
        return preferredEndpoint;
    }

    public static GatewayMessageSource findSourceForUri(URI uri, MuleContext context)
    {
        if (uri == null)
        {
            return null;
        }
        // A context that never had initUriCache called, or whose cache was already removed, has no
        // map and gets null.
        Cache<URI, GatewayMessageSourceWrapper> uriMap = uriCache.get(context);
        if(uriMap == null)
        {
            return null;
        }
        GatewayMessageSourceWrapper source = uriMap.getIfPresent(uri);
        if (source != null)
        {
            logger.debug("Cache hit for URI: " + uri);
            return source.getValue();
        }
        try
        {
            logger.debug("Cache miss for URI: " + uri);
            // On a miss, RetrieveUriCallable computes the wrapper and the cache stores it under
            // uri. Guava caches do not accept null values, so the wrapper lets a stored entry
            // carry a null source.
            return uriMap.get(uri, new RetrieveUriCallable(uri, context)).getValue();
        }
        catch (ExecutionException e)
        {
            logger.error("there was an error while retrieving source for uri: " + uri, e);
        }
        return null;
    }

    public static synchronized void initUriCache(MuleContext context)
    {
        // The cache has no size bound and no expiry. Calling this again for the same context
        // replaces that context's existing cache.
        uriCache.put(context, CacheBuilder.newBuilder().build());
    }

    public static synchronized void removeFromCache(MuleContext context)
    {
        uriCache.remove(context);
    }

    public static GatewayMessageSource findSourceForEvent(MuleEvent event)
    {
        MuleContext context = event.getMuleContext();
        URI eventUri = getUriFromEvent(event);
        if (eventUri == null)
        {
            return null;
        }
        return findSourceForUri(eventUri, context);
    }

    private static FlowConstruct getRamlFlow(MuleEvent event)
    {
        // This lookup is used only when the event's own flow yields no URI. The first APIkit
        // configuration that reports a parent flow for the event decides the result.
        Collection<AbstractConfiguration> configurations = new APIKitConfiguration().getConfigurations(event.getMuleContext());
        for (AbstractConfiguration configuration : configurations)
        {
            FlowConstruct eventFlow = configuration.getParentFlow(event);
            if (eventFlow != null){
                return eventFlow;
            }
        }
        return null;
    }

    public static GatewayMessageSource findSourceForFlowConstruct(FlowConstruct flow, URI defaultUri, MuleContext context)
    {
        if(flow != null)
        {
            URI eventUri = getUriFromFlow(flow);
            if (eventUri == null)
            {
                // When the flow's source gives no URI, the caller's defaultUri is looked up
                // instead; a null defaultUri yields null.
                return findSourceForUri(defaultUri, context);
            }
            return findSourceForUri(eventUri, context);
        }
        return null;
    }

    private static URI getUriFromEvent(MuleEvent event)
    {
        URI uri = getUriFromFlow(event.getFlowConstruct());
        if(uri == null)
        {
            uri = getUriFromFlow(getRamlFlow(event));
        }
        return uri;
    }

    private static URI getUriFromFlow(FlowConstruct flowConstruct)
    {
        URI uri = null;
        if(flowConstruct instanceof Flow)
        {
            Flow flow = (Flow)flowConstruct;
            MessageSource source = flow.getMessageSource();
            // An endpoint source gives its endpoint URI, and a listener source gives a URI built
            // from host, port and path. Any other source, or a construct that is not a Flow, gives
            // null.
            if (source instanceof ImmutableEndpoint)
            {
                InboundEndpoint endpoint = (InboundEndpoint)source;
                uri = endpoint.getEndpointURI() != null ? endpoint.getEndpointURI().getUri() : null;
            }
            else if(source instanceof HttpListener)
            {
                uri = buildListenerUri((HttpListener) source);
            }
        }
        return uri;
    }
}
