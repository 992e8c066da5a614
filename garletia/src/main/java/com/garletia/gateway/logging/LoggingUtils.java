package com.garletia.gateway.logging;

/**
 * Log message helpers.
 */
public final class LoggingUtils
{
    private LoggingUtils()
    {
    }

    /** The message followed by the failure's reason, e.g. "Could not poll. Reason: timeout". */
    public static String getMessageWithReason(String message, Throwable cause)
    {
        String reason = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        return message + " Reason: " + reason;
    }
}
