/*
 * Extends the pooling HTTP connection manager so that a connection whose connect or protocol
 * upgrade fails goes back to the pool before the error propagates. Requesting and leasing keep the
 * parent's behaviour.
 */
package com.garletia.mule.runtime.gw.client.httpclient.connection;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpClientConnection;
import org.apache.http.config.Registry;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.ConnectionRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public class CatcheableConnectionManager extends PoolingHttpClientConnectionManager {

    /**
     * The registry supplies the socket factory for each route scheme, such as http or https.
     */
    public CatcheableConnectionManager(Registry<ConnectionSocketFactory> socketFactoryRegistry) {
        super(socketFactoryRegistry);
    }

    public CatcheableConnectionManager() {
        super();
    }

    /**
     * Delegates unchanged to the pooling parent, as leaseConnection below does.
     */
    @Override
    public ConnectionRequest requestConnection(HttpRoute route, Object state) {
        return super.requestConnection(route, state);
    }

    @Override
    protected HttpClientConnection leaseConnection(Future poolEntryFuture, long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, ConnectionPoolTimeoutException {
        return super.leaseConnection(poolEntryFuture, timeout, timeUnit);
    }

    // Returns the connection to the pool when connecting fails, so it is not leaked
    @Override
    public void connect(HttpClientConnection conn, HttpRoute route, int connectTimeout, HttpContext context) throws IOException {
        try {
            super.connect(conn, route, connectTimeout, context);
        } catch (Throwable e) {
            // Null state and a zero keep-alive mean the released entry carries no user state and
            // gets no reuse window.
            releaseConnection(conn, null, 0, TimeUnit.MILLISECONDS);
            // Rethrows the original error after release; Java's precise rethrow lets this caught
            // Throwable pass through the IOException signature.
            throw e;
        }
    }

    @Override
    public void upgrade(HttpClientConnection conn, HttpRoute route, HttpContext context) throws IOException {
        try {
            super.upgrade(conn, route, context);
        } catch (Throwable e) {
            // Same release-then-rethrow as connect, for a failed upgrade of an already connected
            // route.
            releaseConnection(conn, null, 0, TimeUnit.MILLISECONDS);
            throw e;
        }
    }
}
