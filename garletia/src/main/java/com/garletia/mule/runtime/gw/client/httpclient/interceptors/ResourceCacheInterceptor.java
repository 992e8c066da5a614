/*
 * Rewrites requests bound for a resource cache so the cache can tell which upstream resource is
 * wanted. The request hook first checks whether the request targets the configured cache host and
 * port. If it does, the hook sets the original platform host, a Cache-Control value and a resource
 * identifier prefixed with the caching key. Responses pass through unchanged.
 */
package com.garletia.mule.runtime.gw.client.httpclient.interceptors;

import com.garletia.httpclient.HttpRequestResponseInterceptor;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

public class ResourceCacheInterceptor implements HttpRequestResponseInterceptor {

    private static final String X_ORIG_HOST = "X-Orig-Host";
    private static final String X_RESOURCE_IDENTIFIER = "X-Resource-Identifier";

    private static final String CACHE_CONTROL = "Cache-Control";
    private static final String CACHE_CONTROL_UPSTREAM_FIRST = "no-cache, stale-if-error=86400";

    private final String resourceCacheHost;
    private final int resourceCachePort;
    private final String platformBaseUri;
    private final String cachingKey;

    /**
     * URI.create throws IllegalArgumentException on a malformed cache URI. A URI without an
     * explicit port gives -1, which later matches any port.
     */
    public ResourceCacheInterceptor(String resourceCacheBaseUri, String platformBaseUri, String cachingKey) {
        URI cacheUri = URI.create(resourceCacheBaseUri);
        this.resourceCacheHost = cacheUri.getHost();
        this.resourceCachePort = cacheUri.getPort();
        this.platformBaseUri = platformBaseUri;
        this.cachingKey = cachingKey;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        if (!isCacheRouted(request, context)) {
            return;
        }

        // An X-Orig-Host already set by the caller is kept.
        if (request.getFirstHeader(X_ORIG_HOST) == null) {
            request.setHeader(X_ORIG_HOST, platformBaseUri);
        }

        // Always overwritten, so any Cache-Control the caller set is replaced on cache-routed
        // requests.
        request.setHeader(CACHE_CONTROL, CACHE_CONTROL_UPSTREAM_FIRST);

        // An identifier the caller supplied takes precedence over the request path. For example,
        // caching key "k1" and path /apis/7 give "/k1/apis/7".
        String identifier = request.getFirstHeader(X_RESOURCE_IDENTIFIER) != null ?
                request.getFirstHeader(X_RESOURCE_IDENTIFIER).getValue() :
                extractUri(request).getPath();

        request.setHeader(X_RESOURCE_IDENTIFIER, "/" + cachingKey + identifier);
    }

    @Override
    public void process(HttpResponse response, HttpContext context) {
        // Nothing to process on the response.
    }

    /**
     * The request URI decides when it is absolute. For a relative URI the target host in the
     * context decides, and with neither the request is not routed. Hosts are compared by exact
     * string equality.
     */
    private boolean isCacheRouted(HttpRequest request, HttpContext context) {
        URI uri = extractUri(request);
        if (uri != null && uri.getHost() != null) {
            return resourceCacheHost.equals(uri.getHost()) && (resourceCachePort == -1 || resourceCachePort == uri.getPort());
        }

        HttpHost targetHost = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
        if (targetHost != null) {
            return resourceCacheHost.equals(targetHost.getHostName()) && (resourceCachePort == -1 || resourceCachePort == targetHost.getPort());
        }
        return false;
    }

    /**
     * Returns null for a request that exposes no URI object.
     */
    private URI extractUri(HttpRequest request) {
        if (request instanceof HttpUriRequest) {
            return ((HttpUriRequest) request).getURI();
        }
        if (request instanceof HttpRequestWrapper) {
            return ((HttpRequestWrapper) request).getURI();
        }
        return null;
    }
}
