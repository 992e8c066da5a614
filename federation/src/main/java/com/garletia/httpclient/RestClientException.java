package com.garletia.httpclient;

/**
 * Unchecked failure of a call to a remote service, carrying the status to answer with and,
 * when there is one, the body the service sent.
 */
public class RestClientException extends RuntimeException
{
    private final int status;
    private final String errorPayload;

    public RestClientException(String message, int status)
    {
        this(message, status, null);
    }

    public RestClientException(String message, int status, String errorPayload)
    {
        super(message);
        this.status = status;
        this.errorPayload = errorPayload;
    }

    public int getStatus()
    {
        return status;
    }

    public String getErrorPayload()
    {
        return errorPayload;
    }
}
