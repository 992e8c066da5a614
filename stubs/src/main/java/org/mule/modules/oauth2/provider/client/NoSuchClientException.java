// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.modules.oauth2.provider.client;

public class NoSuchClientException extends Exception
{
    public NoSuchClientException(String message)
    {
        super(message);
    }
}
