/*
 * Signals an HTTP 403 response, passing the message and status code 403 to the
 * HttpResponseException base.
 */
package com.garletia.mule.runtime.gw.client.exception;

import org.mule.runtime.http.api.HttpConstants;

public class ForbiddenException extends HttpResponseException {

    private static final long serialVersionUID = -2747370135312548317L;

    public ForbiddenException(String msg)
    {
        super(msg, HttpConstants.HttpStatus.FORBIDDEN.getStatusCode());
    }

}
