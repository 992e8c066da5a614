package com.garletia.httpclient;

/**
 * An interceptor that holds state (such as tokens) which can be dropped, to be built afresh.
 */
public interface ResettableInterceptor
{
    void reset();
}
