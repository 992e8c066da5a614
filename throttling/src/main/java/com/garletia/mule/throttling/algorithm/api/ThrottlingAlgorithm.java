package com.garletia.mule.throttling.algorithm.api;

/**
 * Counts requests against rate limits.
 */
public interface ThrottlingAlgorithm
{
    /**
     * Counts one request when every limit has room for it; a request that finds no room is not
     * counted.
     */
    Quota acquire();

    /**
     * Forgets the requests counted so far.
     */
    void dispose();
}
