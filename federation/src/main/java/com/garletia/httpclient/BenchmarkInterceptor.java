/*
 * Times each request through the shared HttpContext. The request side stores a nanosecond start
 * time and the request line under keys qualified by the class name. The response side reads them
 * back to log the elapsed milliseconds. Both process methods must run on the same context, request
 * first, or nothing is logged.
 */
package com.garletia.httpclient;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.Logger;

/**
 * Debug-logs how long each request took, from sending it to receiving its response.
 */
public class BenchmarkInterceptor implements HttpRequestResponseInterceptor
{
    /**
     * Prefixing the class name keeps these keys from clashing with other attributes stored in the
     * same context.
     */
    private static final String START = BenchmarkInterceptor.class.getName() + ".start";
    private static final String REQUEST = BenchmarkInterceptor.class.getName() + ".request";

    private final Logger logger;

    public BenchmarkInterceptor(Logger logger)
    {
        this.logger = logger;
    }

    @Override
    public void process(HttpRequest request, HttpContext context)
    {
        context.setAttribute(START, System.nanoTime());
        context.setAttribute(REQUEST, request.getRequestLine());
    }

    @Override
    public void process(HttpResponse response, HttpContext context)
    {
        Object start = context.getAttribute(START);
        // Without a start time on this context nothing is logged, and the debug check avoids
        // building the message when it would be dropped.
        if (start != null && logger.isDebugEnabled())
        {
            // Dividing nanoseconds by 1,000,000 truncates to whole milliseconds, so 2,500,000 ns
            // logs as 2 ms.
            logger.debug(context.getAttribute(REQUEST) + " answered " + response.getStatusLine().getStatusCode() + " in "
                         + (System.nanoTime() - (Long) start) / 1000000 + " ms");
        }
    }
}
