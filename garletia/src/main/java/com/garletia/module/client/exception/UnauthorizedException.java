/*
 * Unchecked exception with a message only, thrown when a token request is refused.
 */
package com.garletia.module.client.exception;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(final String msg) {
        super(msg);
    }

}
