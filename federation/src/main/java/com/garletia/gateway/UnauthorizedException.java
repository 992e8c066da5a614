/*
 * Unchecked exception that carries the HTTP status and content type for its answer. Most
 * constructors chain down to the three-argument one. The one that takes a cause sets the defaults
 * itself, because it has to call super(message, cause).
 */
package com.garletia.gateway;

/**
 * Unchecked refusal of a request, carrying the status and content type of the answer.
 * Defaults to 401 and application/json.
 */
public class UnauthorizedException extends RuntimeException
{
    public static final int DEFAULT_STATUS_CODE = 401;
    public static final String DEFAULT_CONTENT_TYPE = "application/json";

    private final int statusCode;
    private final String contentType;

    public UnauthorizedException(String message)
    {
        this(message, DEFAULT_STATUS_CODE);
    }

    public UnauthorizedException(String message, int statusCode)
    {
        this(message, statusCode, DEFAULT_CONTENT_TYPE);
    }

    /**
     * The only constructor that keeps a cause. It always uses the default status and content type.
     */
    public UnauthorizedException(String message, Throwable cause)
    {
        super(message, cause);
        this.statusCode = DEFAULT_STATUS_CODE;
        this.contentType = DEFAULT_CONTENT_TYPE;
    }

    public UnauthorizedException(String message, int statusCode, String contentType)
    {
        super(message);
        this.statusCode = statusCode;
        this.contentType = contentType;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getContentType()
    {
        return contentType;
    }
}
