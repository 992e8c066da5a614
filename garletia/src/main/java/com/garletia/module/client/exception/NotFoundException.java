/*
 * Carries HTTP 404 as a RestClientException with the not-found status code attached.
 */
package com.garletia.module.client.exception;

import com.garletia.httpclient.RestClientException;

import org.mule.module.http.api.HttpConstants;

public class NotFoundException extends RestClientException {

    public NotFoundException(final String msg) {
        super(msg, HttpConstants.HttpStatus.NOT_FOUND.getStatusCode());
    }

}
