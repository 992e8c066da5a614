/*
 * Wraps an Apache async client and the pooling connection manager it was built with. The
 * constructor starts the client, so an instance can execute as soon as it exists. Every execute
 * overload ends in the three-argument form, which turns the library's callback into a BasicFuture
 * for the caller and relays the outcome to an optional GatewayFutureCallback. notifyFailed is the
 * single route by which a callback hears of failure, and a runtime exception thrown there is
 * logged instead of propagated. cleanConnections and shutdown act on the pool and the client
 * handed in.
 */
package com.garletia.httpclient.utils;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.BasicFuture;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An HTTP client whose requests run asynchronously. A response can be turned into a value by a
 * {@link ResponseTransformer}; the returned future then holds that value, or fails with an
 * ExecutionException whose cause is the transformer's own exception. A callback, when given, is
 * told the outcome on the client's thread; an exception thrown by its {@code completed} is handed
 * to its {@code failed}, so the caller always hears of the outcome.
 */
public class GatewayHttpAsyncClient
{
    private static final Logger LOGGER = LogManager.getLogger(GatewayHttpAsyncClient.class);
    /**
     * cleanConnections closes pooled connections that have been idle longer than this many
     * seconds.
     */
    private static final long IDLE_CONNECTION_SECONDS = 30;

    private final CloseableHttpAsyncClient client;
    private final PoolingNHttpClientConnectionManager connectionManager;

    public interface GatewayFutureCallback<T>
    {
        void completed(T result) throws Exception;

        void failed(Exception e);
    }

    public interface ResponseTransformer<T>
    {
        T transform(HttpResponse response) throws Exception;
    }

    /**
     * Identity transformer, so the overload that takes no transformer yields the raw response.
     */
    private static final ResponseTransformer<HttpResponse> AS_IS = new ResponseTransformer<HttpResponse>()
    {
        @Override
        public HttpResponse transform(HttpResponse response)
        {
            return response;
        }
    };

    /**
     * Package-private, so instances come from the builder with a matching manager; the client is
     * started here so execute can be called right away.
     */
    GatewayHttpAsyncClient(CloseableHttpAsyncClient client, PoolingNHttpClientConnectionManager connectionManager)
    {
        this.client = client;
        this.connectionManager = connectionManager;
        client.start();
    }

    public Future<HttpResponse> execute(HttpUriRequest request, GatewayFutureCallback<HttpResponse> callback)
    {
        return execute(request, AS_IS, callback);
    }

    public <T> Future<T> execute(HttpUriRequest request, ResponseTransformer<T> transformer)
    {
        // With no callback, the outcome is seen only through the returned future.
        return execute(request, transformer, null);
    }

    public <T> Future<T> execute(HttpUriRequest request, final ResponseTransformer<T> transformer, final GatewayFutureCallback<T> callback)
    {
        // The future gets no callback of its own; the caller's callback is driven separately in
        // the adapter below so its exceptions can be handled.
        final BasicFuture<T> future = new BasicFuture<T>(null);
        client.execute(request, new FutureCallback<HttpResponse>()
        {
            @Override
            public void completed(HttpResponse response)
            {
                T value;
                try
                {
                    // A transformer exception goes to failed(e), which fails the future with that
                    // exception and tells the callback; the return keeps the future from also
                    // being completed.
                    value = transformer.transform(response);
                }
                catch (Exception e)
                {
                    failed(e);
                    return;
                }
                // The future is completed before the callback runs, so get() returns the value
                // even if the callback later throws.
                future.completed(value);
                if (callback != null)
                {
                    try
                    {
                        callback.completed(value);
                    }
                    catch (Exception e)
                    {
                        // A callback whose completed throws is told through failed, while the
                        // future stays completed with the value.
                        notifyFailed(callback, e);
                    }
                }
            }

            @Override
            public void failed(Exception e)
            {
                future.failed(e);
                notifyFailed(callback, e);
            }

            @Override
            public void cancelled()
            {
                // The callback interface has no cancelled method, so cancellation reaches it as a
                // CancellationException through failed.
                future.cancel();
                notifyFailed(callback, new CancellationException("The request was cancelled"));
            }
        });
        return future;
    }

    /**
     * A null callback makes this a no-op; a RuntimeException from the callback's failed is logged
     * and swallowed so it does not escape into the client's callback.
     */
    private static void notifyFailed(GatewayFutureCallback<?> callback, Exception e)
    {
        if (callback != null)
        {
            try
            {
                callback.failed(e);
            }
            catch (RuntimeException unexpected)
            {
                LOGGER.error("A request callback failed", unexpected);
            }
        }
    }

    /**
     * Closes the pooled connections that have expired or stood idle.
     */
    public void cleanConnections()
    {
        connectionManager.closeExpiredConnections();
        // Expired connections are closed first, then those idle for more than 30 seconds.
        connectionManager.closeIdleConnections(IDLE_CONNECTION_SECONDS, TimeUnit.SECONDS);
    }

    public void shutdown()
    {
        try
        {
            // An IOException from closing is logged at warn level and not rethrown, so shutdown
            // throws no IOException.
            client.close();
        }
        catch (IOException e)
        {
            LOGGER.warn("Could not shut the HTTP client down: " + e.getMessage());
        }
    }
}
