package com.garletia.mule.throttling.algorithm.api;

/**
 * What an algorithm answered for one request: whether it was counted, and for the tightest limit
 * its maximum, the requests that remain and the milliseconds until its window frees room.
 */
public class Quota
{
    private final boolean allowed;
    private final boolean firstExceeded;
    private final long limit;
    private final long remaining;
    private final long resetInMillis;

    public Quota(boolean allowed, boolean firstExceeded, long limit, long remaining, long resetInMillis)
    {
        this.allowed = allowed;
        this.firstExceeded = firstExceeded;
        this.limit = limit;
        this.remaining = remaining;
        this.resetInMillis = resetInMillis;
    }

    public boolean isAllowed()
    {
        return allowed;
    }

    /**
     * Whether this is the first request refused since the last one that was counted.
     */
    public boolean isFirstExceeded()
    {
        return firstExceeded;
    }

    public long getLimit()
    {
        return limit;
    }

    public long getRemaining()
    {
        return remaining;
    }

    public long getResetInMillis()
    {
        return resetInMillis;
    }
}
