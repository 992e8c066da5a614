/*
 * Tallies one polling run: the poller counts each request it makes and each response status code
 * it gets back. hasEnoughFailures then compares the share of responses carrying the configured
 * outage codes against the configured percentage. AbstractBackoffRunnable makes a fresh instance
 * per run, so counts never carry over between runs.
 */
package com.garletia.module.client.backoff;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackoffRequestStatus
{
    private static final Logger LOGGER = LogManager.getLogger(BackoffRequestStatus.class);

    private int requests;
    private Map<Integer, Integer> responses = new HashMap<Integer, Integer>();

    public void request()
    {
        requests++;
    }

    /**
     * Counts per status code; a code seen twice is stored as 2.
     */
    public void response(int statusCode)
    {
        if (!responses.containsKey(statusCode))
        {
            responses.put(statusCode, 1);
        }
        else
        {
            responses.put(statusCode, responses.get(statusCode) + 1);
        }
    }

    public boolean hasEnoughFailures(BackoffConfiguration configuration)
    {
        // A run that made no requests never counts as failing, which also keeps the division below
        // from dividing by zero.
        if (requests == 0)
        {
            return false;
        }
        else
        {
            int failures = getFailureCount(configuration.backoffStatusCodes());

            // Example: 3 outage responses out of 4 requests gives 0.75, below the default
            // threshold of 100% (1.0), so false; 4 of 4 gives true.
            boolean result = ((double) failures / (double) requests) >= (configuration.getFailurePercentage() / 100D);

            LOGGER.debug("Request failures {}% ({}/{}) {} threshold of {}%", 
                (int) ((double) failures / (double) requests * 100D), 
                failures,
                requests, 
                (result == true) ? "above or equal to" : "below",
                (int) configuration.getFailurePercentage());

            return result;
        }
    }

    private int getFailureCount(int[] backoffStatusCodes)
    {
        int failures = 0;

        for(int backoffStatusCode : backoffStatusCodes)
        {
            Integer value = responses.get(backoffStatusCode);
            if (value != null)
            {
                failures += value;
            }
        }
        return failures;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackoffRequestStatus that = (BackoffRequestStatus) o;

        if (requests != that.requests) return false;
        return responses.equals(that.responses);

    }

    @Override
    public int hashCode()
    {
        int result = requests;
        result = 31 * result + responses.hashCode();
        return result;
    }

    public static BackoffRequestStatus backoffRequest()
    {
        return new BackoffRequestStatus();
    }
}
