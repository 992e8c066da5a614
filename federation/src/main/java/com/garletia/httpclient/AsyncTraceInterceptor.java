package com.garletia.httpclient;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.Logger;

/**
 * Trace-logs the requests and responses of an async client. These run on the client's own
 * threads, so the given class loader (the application's) is made the context class loader while
 * logging.
 */
public class AsyncTraceInterceptor implements HttpRequestResponseInterceptor
{
    private final Logger logger;
    private final ClassLoader classLoader;

    public AsyncTraceInterceptor(Logger logger)
    {
        this(logger, null);
    }

    public AsyncTraceInterceptor(Logger logger, ClassLoader classLoader)
    {
        this.logger = logger;
        this.classLoader = classLoader;
    }

    @Override
    public void process(HttpRequest request, HttpContext context)
    {
        trace("Request: " + request.getRequestLine());
    }

    @Override
    public void process(HttpResponse response, HttpContext context)
    {
        trace("Response: " + response.getStatusLine());
    }

    private void trace(String text)
    {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        if (classLoader != null)
        {
            thread.setContextClassLoader(classLoader);
        }
        try
        {
            if (logger.isTraceEnabled())
            {
                logger.trace(text);
            }
        }
        finally
        {
            thread.setContextClassLoader(previous);
        }
    }
}
