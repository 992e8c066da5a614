/*
 * An immutable value that says what to do with a request over the limit, made only through the
 * static factories. Each factory fixes the kind and fills only the fields that kind uses. Process
 * carries zeros and nulls, discard carries a status, message and content type, and delay carries
 * an attempt count and a pause, plus the 429 answer used once the attempts run out.
 */
package com.garletia.mule.throttling.policy.api;

/**
 * What happens to a request over the limit: it is processed anyway, refused (status, message and
 * content type of the answer), or delayed and tried again before it is refused.
 */
public class ThrottlingResponse
{
    /**
     * HTTP status 429, Too Many Requests, used by the default discard and by delay.
     */
    public static final int TOO_MANY_REQUESTS = 429;
    public static final String EXCEEDED_MESSAGE = "Too many requests: the rate limit is exceeded.";

    public enum Kind
    {
        PROCESS, DISCARD, DELAY
    }

    private final Kind kind;
    private final int delayAttempts;
    private final int delayTimeInMillis;
    private final int status;
    private final String message;
    private final String contentType;

    /**
     * The constructor is private, so every instance comes from a factory and its fields agree with
     * its kind.
     */
    private ThrottlingResponse(Kind kind, int delayAttempts, int delayTimeInMillis, int status, String message, String contentType)
    {
        this.kind = kind;
        this.delayAttempts = delayAttempts;
        this.delayTimeInMillis = delayTimeInMillis;
        this.status = status;
        this.message = message;
        this.contentType = contentType;
    }

    public static ThrottlingResponse processResponse()
    {
        // Status 0 and a null message and content type, because a processing response never writes
        // a refusal.
        return new ThrottlingResponse(Kind.PROCESS, 0, 0, 0, null, null);
    }

    public static ThrottlingResponse discardResponse()
    {
        // The default refusal: status 429, EXCEEDED_MESSAGE and text/plain.
        return discardResponse(EXCEEDED_MESSAGE, TOO_MANY_REQUESTS, "text/plain");
    }

    public static ThrottlingResponse discardResponse(String message, int status, String contentType)
    {
        return new ThrottlingResponse(Kind.DISCARD, 0, 0, status, message, contentType);
    }

    /**
     * The values are stored without a check; in the responses test, two attempts of 50 ms delay
     * the refusal by at least 100 ms.
     */
    public static ThrottlingResponse delayResponse(int delayAttempts, int delayTimeInMillis)
    {
        return new ThrottlingResponse(Kind.DELAY, delayAttempts, delayTimeInMillis, TOO_MANY_REQUESTS, EXCEEDED_MESSAGE, "text/plain");
    }

    public Kind getKind()
    {
        return kind;
    }

    public int getDelayAttempts()
    {
        return delayAttempts;
    }

    public int getDelayTimeInMillis()
    {
        return delayTimeInMillis;
    }

    public int getStatus()
    {
        return status;
    }

    public String getMessage()
    {
        return message;
    }

    public String getContentType()
    {
        return contentType;
    }
}
