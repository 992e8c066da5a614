/*
 * Turns HTTP error responses into exceptions while letting requests pass untouched. Each response
 * status is checked: 404 raises NotFoundException, any other status of 400 or above raises
 * RestClientException carrying that code, and lower statuses return normally.
 */
package com.garletia.module.client.httpclient.interceptors;

import com.garletia.httpclient.HttpRequestResponseInterceptor;
import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.exception.NotFoundException;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public class HttpResponseStatusInterceptor implements HttpRequestResponseInterceptor {

    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        //no supported yet
    }

    public void process(HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        // 404 is tested first because the 400-or-above branch would also match it. For example,
        // 404 gives NotFoundException, 503 gives RestClientException with code 503, and 302
        // passes.
        if (statusCode == 404) {
            throw new NotFoundException("Resource not found. Details: " + httpResponse.getStatusLine().getReasonPhrase());
        } else if (statusCode >= 400) {
            final String message = "Server return wrong status code. Status code: " + statusCode + ". Details: " + httpResponse.getStatusLine().getReasonPhrase();
            throw new RestClientException(message, statusCode);
        }
    }
}
