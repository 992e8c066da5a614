package com.garletia.gateway.throttling;

import com.garletia.gateway.UnauthorizedException;
import com.garletia.mule.throttling.policy.api.AlwaysDiscardThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

/**
 * Refuses every request with its message, status and content type (by default those of
 * {@link UnauthorizedException}).
 */
public class UnauthorizedThrottlingPolicy extends AlwaysDiscardThrottlingPolicy
{
    public UnauthorizedThrottlingPolicy(String message)
    {
        this(message, UnauthorizedException.DEFAULT_STATUS_CODE, UnauthorizedException.DEFAULT_CONTENT_TYPE);
    }

    public UnauthorizedThrottlingPolicy(String message, int statusCode, String contentType)
    {
        super(ThrottlingResponse.discardResponse(message, statusCode, contentType));
    }
}
