/*
 * Settings are only recorded in fields until build uses them. build creates a new pooling NIO
 * connection manager, configures the library's async builder with it and with the recorded
 * settings, then hands the built client and the manager to GatewayHttpAsyncClient, whose
 * constructor starts it. The timeout and proxy-credential rules are shared with the blocking
 * HttpClientBuilder through its package-private static helpers. Each build call makes a fresh
 * manager and client from the settings current at that moment.
 */
package com.garletia.httpclient.utils;

import com.garletia.httpclient.HttpRequestResponseInterceptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;

/**
 * Builds a started {@link GatewayHttpAsyncClient}. Each setting returns the builder.
 */
public class HttpAsyncClientBuilder
{
    /**
     * Request and response interceptors are held apart; a combined interceptor is entered in both
     * lists.
     */
    private final List<HttpRequestInterceptor> requestInterceptors = new ArrayList<HttpRequestInterceptor>();
    private final List<HttpResponseInterceptor> responseInterceptors = new ArrayList<HttpResponseInterceptor>();
    private String proxyHost;
    /**
     * The -1 defaults mean no proxy, and library timeouts, until a setter changes them.
     */
    private int proxyPort = -1;
    private String proxyUsername;
    private String proxyPassword;
    private int connectTimeout = -1;
    private int readTimeout = -1;

    /**
     * The built client keeps no HTTP response cache, so there is nothing to turn off.
     */
    public HttpAsyncClientBuilder disableCache()
    {
        return this;
    }

    /**
     * Entries are appended in array order and duplicates are kept; a null array throws
     * NullPointerException.
     */
    public HttpAsyncClientBuilder addRequestInterceptors(HttpRequestInterceptor[] interceptors)
    {
        for (HttpRequestInterceptor interceptor : interceptors)
        {
            requestInterceptors.add(interceptor);
        }
        return this;
    }

    public HttpAsyncClientBuilder addResponseInterceptors(HttpResponseInterceptor[] interceptors)
    {
        for (HttpResponseInterceptor interceptor : interceptors)
        {
            responseInterceptors.add(interceptor);
        }
        return this;
    }

    /**
     * Thanks to array covariance the same varargs array serves as both parameter types, so each
     * interceptor lands in both lists.
     */
    public HttpAsyncClientBuilder addRequestResponseInterceptors(HttpRequestResponseInterceptor... interceptors)
    {
        addRequestInterceptors(interceptors);
        return addResponseInterceptors(interceptors);
    }

    /**
     * A null host or a negative port means no proxy; a null username means no proxy credentials.
     */
    public HttpAsyncClientBuilder proxy(String host, int port, String username, String password)
    {
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyUsername = username;
        this.proxyPassword = password;
        return this;
    }

    /**
     * Milliseconds; a negative value keeps the library's default.
     */
    public HttpAsyncClientBuilder timeouts(int connectTimeout, int readTimeout)
    {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        return this;
    }

    public GatewayHttpAsyncClient build()
    {
        PoolingNHttpClientConnectionManager connectionManager;
        try
        {
            // The checked IOReactorException from creating the reactor is wrapped in an unchecked
            // exception, so build declares none.
            connectionManager = new PoolingNHttpClientConnectionManager(new DefaultConnectingIOReactor());
        }
        catch (IOReactorException e)
        {
            throw new IllegalStateException("Could not start the HTTP client: " + e.getMessage(), e);
        }
        // Fully qualified because the library's builder shares this class's simple name.
        org.apache.http.impl.nio.client.HttpAsyncClientBuilder builder = HttpAsyncClients.custom().setConnectionManager(connectionManager);
        for (HttpRequestInterceptor interceptor : requestInterceptors)
        {
            // addInterceptorLast keeps the order of addition for requests and, separately, for
            // responses.
            builder.addInterceptorLast(interceptor);
        }
        for (HttpResponseInterceptor interceptor : responseInterceptors)
        {
            builder.addInterceptorLast(interceptor);
        }
        // Both a host and a non-negative port are needed: host "proxy" with port -1 gives no
        // proxy. With no username the credentials helper returns null.
        if (proxyHost != null && proxyPort >= 0)
        {
            builder.setProxy(new HttpHost(proxyHost, proxyPort));
            builder.setDefaultCredentialsProvider(HttpClientBuilder.proxyCredentials(proxyHost, proxyPort, proxyUsername, proxyPassword));
        }
        // Always set; a negative timeout leaves that field at the library's default.
        builder.setDefaultRequestConfig(HttpClientBuilder.requestConfig(connectTimeout, readTimeout));
        return new GatewayHttpAsyncClient(builder.build(), connectionManager);
    }
}
