// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.modules.oauth2.provider.client;

/** Where the OAuth2 provider finds its clients. */
public interface ClientStore
{
    Client getClientById(String clientId) throws NoSuchClientException;

    void addClient(Client client);

    void updateClientSecret(String clientId, String clientSecret) throws NoSuchClientException;

    void removeClient(String clientId) throws NoSuchClientException;
}
