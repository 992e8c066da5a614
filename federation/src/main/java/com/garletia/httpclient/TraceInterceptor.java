package com.garletia.httpclient;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.Logger;

/**
 * Trace-logs the request line of each request a client sends and the status line of each response.
 */
public class TraceInterceptor implements HttpRequestResponseInterceptor
{
    private final Logger logger;

    public TraceInterceptor(Logger logger)
    {
        this.logger = logger;
    }

    @Override
    public void process(HttpRequest request, HttpContext context)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Request: " + request.getRequestLine());
        }
    }

    @Override
    public void process(HttpResponse response, HttpContext context)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Response: " + response.getStatusLine());
        }
    }
}
