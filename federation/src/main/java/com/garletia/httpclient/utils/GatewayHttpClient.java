/*
 * Extends CloseableHttpClient but passes each execution to a wrapped client through doExecute, so
 * every inherited execute overload reaches that inner client. It also keeps the pooling connection
 * manager from the builder, so cleanConnections can prune stale connections. close and the
 * deprecated getters likewise forward to the wrapped client.
 */
package com.garletia.httpclient.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A blocking HTTP client over a pool of connections that can be cleaned of stale ones.
 */
public class GatewayHttpClient extends CloseableHttpClient
{
    private static final Logger LOGGER = LogManager.getLogger(GatewayHttpClient.class);
    private static final long IDLE_CONNECTION_SECONDS = 30;

    private final CloseableHttpClient client;
    private final PoolingHttpClientConnectionManager connectionManager;

    public GatewayHttpClient(CloseableHttpClient client, PoolingHttpClientConnectionManager connectionManager)
    {
        this.client = client;
        this.connectionManager = connectionManager;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException
    {
        // Every inherited execute variant funnels here, and target, request and context are passed
        // through unchanged.
        return client.execute(target, request, context);
    }

    /**
     * Closes the pooled connections that have expired or stood idle.
     */
    public void cleanConnections()
    {
        connectionManager.closeExpiredConnections();
        // Expired connections are closed first, then any that have stood idle for more than 30
        // seconds.
        connectionManager.closeIdleConnections(IDLE_CONNECTION_SECONDS, TimeUnit.SECONDS);
    }

    public void shutdown()
    {
        try
        {
            // Goes through this class's close, which closes the wrapped client; an IOException is
            // logged at warn level instead of being thrown.
            close();
        }
        catch (IOException e)
        {
            LOGGER.warn("Could not shut the HTTP client down: " + e.getMessage());
        }
    }

    @Override
    public void close() throws IOException
    {
        // Closes the wrapped client, the one that doExecute and the deprecated getters also use.
        client.close();
    }

    @Override
    @Deprecated
    public HttpParams getParams()
    {
        return client.getParams();
    }

    @Override
    @Deprecated
    public ClientConnectionManager getConnectionManager()
    {
        return client.getConnectionManager();
    }
}
