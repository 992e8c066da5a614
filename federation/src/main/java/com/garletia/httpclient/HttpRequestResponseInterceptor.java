package com.garletia.httpclient;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;

/**
 * An interceptor that sees both the requests a client sends and the responses it receives.
 */
public interface HttpRequestResponseInterceptor extends HttpRequestInterceptor, HttpResponseInterceptor
{
}
