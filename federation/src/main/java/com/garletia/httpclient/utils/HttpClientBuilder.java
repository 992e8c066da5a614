package com.garletia.httpclient.utils;

import com.garletia.httpclient.HttpRequestResponseInterceptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Builds a {@link GatewayHttpClient}. Each setting returns the builder.
 */
public class HttpClientBuilder
{
    private final List<HttpRequestResponseInterceptor> interceptors = new ArrayList<HttpRequestResponseInterceptor>();
    private String proxyHost;
    private int proxyPort = -1;
    private String proxyUsername;
    private String proxyPassword;
    private int connectTimeout = -1;
    private int readTimeout = -1;

    /**
     * Each sees the requests in the order added, and then the responses in the same order.
     */
    public HttpClientBuilder addRequestResponseInterceptors(HttpRequestResponseInterceptor... interceptors)
    {
        for (HttpRequestResponseInterceptor interceptor : interceptors)
        {
            this.interceptors.add(interceptor);
        }
        return this;
    }

    /**
     * A null host or a negative port means no proxy; a null username means no proxy credentials.
     */
    public HttpClientBuilder proxy(String host, int port, String username, String password)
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
    public HttpClientBuilder timeouts(int connectTimeout, int readTimeout)
    {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        return this;
    }

    public GatewayHttpClient build()
    {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        org.apache.http.impl.client.HttpClientBuilder builder = HttpClients.custom().setConnectionManager(connectionManager);
        for (HttpRequestResponseInterceptor interceptor : interceptors)
        {
            builder.addInterceptorLast((org.apache.http.HttpRequestInterceptor) interceptor);
            builder.addInterceptorLast((org.apache.http.HttpResponseInterceptor) interceptor);
        }
        if (proxyHost != null && proxyPort >= 0)
        {
            builder.setProxy(new HttpHost(proxyHost, proxyPort));
            builder.setDefaultCredentialsProvider(proxyCredentials(proxyHost, proxyPort, proxyUsername, proxyPassword));
        }
        builder.setDefaultRequestConfig(requestConfig(connectTimeout, readTimeout));
        return new GatewayHttpClient(builder.build(), connectionManager);
    }

    /**
     * The request settings of both builders: a negative timeout keeps the library's default.
     */
    static RequestConfig requestConfig(int connectTimeout, int readTimeout)
    {
        RequestConfig.Builder config = RequestConfig.custom();
        if (connectTimeout >= 0)
        {
            config.setConnectTimeout(connectTimeout);
        }
        if (readTimeout >= 0)
        {
            config.setSocketTimeout(readTimeout);
        }
        return config.build();
    }

    /**
     * The proxy credentials of both builders; null (the library's default provider) without a user name.
     */
    static CredentialsProvider proxyCredentials(String host, int port, String username, String password)
    {
        if (username == null)
        {
            return null;
        }
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
        return credentials;
    }
}
