// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.http.api;

public interface HttpConstants
{
    enum HttpStatus
    {
        NOT_FOUND(404);

        private final int statusCode;

        HttpStatus(int statusCode)
        {
            this.statusCode = statusCode;
        }

        public int getStatusCode()
        {
            return statusCode;
        }
    }
}
