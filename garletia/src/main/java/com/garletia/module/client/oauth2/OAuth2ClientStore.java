/*
 * Serves the OAuth2 provider's client lookups read-only: if an API id or version id is set,
 * clients come from a per-API map in the registry's "_clientsDatabase" MapDB DB; if neither is
 * set, they come from the platform REST client. Adding, updating and removing clients always throw
 * UnsupportedOperationException. setMuleContext must run first, since it stores the registry that
 * getApiClients reads and looks up the REST client. Both lookup paths return an
 * OAuth2OfflineClient filled with the fetched data.
 */
package com.garletia.module.client.oauth2;

import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.model.ApiClient;
import com.garletia.module.client.model.ApiRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.mapdb.DB;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.registry.MuleRegistry;
import org.mule.modules.oauth2.provider.client.Client;
import org.mule.modules.oauth2.provider.client.ClientStore;
import org.mule.modules.oauth2.provider.client.NoSuchClientException;

public class OAuth2ClientStore implements ClientStore, MuleContextAware {

  private Integer apiId;
  private Integer apiVersionId;
  private APIPlatformRestClient restClient;
  private MuleRegistry registry;
  private Map<String,ApiClient> apiClientsDatabase;

  public OAuth2ClientStore() {
  }

  @Override
  public Client getClientById(String clientId) throws NoSuchClientException {
    //Offline mode
    final Map<String, ApiClient> clients = getApiClients();
    if(clients != null) {
      try {
        // An unknown id and a stored client with a null secret both end in NoSuchClientException,
        // so callers see only one exception type.
        if(!clients.containsKey(clientId)) {
          throw new NoSuchClientException("No client found with that id");
        }
        final ApiClient client = clients.get(clientId);
        if(client.getSecret() == null) {
          throw new NoSuchClientException(String.format("Client with id %s does not have client_secret.", clientId));
        }
        final List<String> redirectUris = new ArrayList<String>();
        redirectUris.addAll(client.getRedirectUris());
        // The offline client copies the redirect URIs itself, so later changes to the stored entry
        // do not reach it.
        return new OAuth2OfflineClient(client.getId(), client.getName(), client.getRedirectUris(), client.getSecret());
      } catch (NoSuchElementException e) {
        throw new NoSuchClientException("No client found with that id");
      } 
    } else if (clients == null && (apiId != null || apiVersionId != null)) {
      throw new NoSuchClientException("OAuth2ClientStore online mode is not supported. ");
    }else {
      //Online Mode
      com.garletia.module.client.model.Client client;
      try {
        // restClient stays null when the registry had no object under the REST client key.
        if (restClient == null) {
          throw new NoSuchClientException("Can't retrieve clients in offline mode");
        }
        // IO and REST failures are rethrown as NoSuchClientException carrying only the original
        // message.
        client = restClient.getClient(clientId);
      } catch (IOException e) {
        throw new NoSuchClientException(e.getMessage());
      } catch (RestClientException e) {
        throw new NoSuchClientException(e.getMessage());
      }
      // Remote data is also wrapped as an OAuth2OfflineClient, so the secret is later checked by
      // local equality, not by another platform call.
      return new OAuth2OfflineClient(client.getClientId(), client.getName(), client.getRedirectUris(), client.getClientSecret());

    }
  }

  private Map<String, ApiClient> getApiClients() {
    // Both ids unset means online mode: null here sends getClientById to the REST client branch.
    if (apiId == null && apiVersionId == null) {
      return null;
    }
    if (apiClientsDatabase != null) {
      return apiClientsDatabase;
    }
    // registry is set only by setMuleContext, so this line needs that call to have happened.
    final DB clientsDatabase = registry.get("_clientsDatabase");
    if (clientsDatabase != null) {
      // A missing entry leaves the field null, and the next call looks it up again.
      apiClientsDatabase = clientsDatabase.get(ApiRef.keyFor(registry, apiId, apiVersionId));
    }
    return apiClientsDatabase;
  }

  /**
   * Mutations are rejected because clients are only read from the stored map or the platform.
   */
  @Override
  public void addClient(Client client) {
    throw new UnsupportedOperationException("This store cannot create clients.");
  }

  @Override
  public void updateClientSecret(String clientId, String clientSecret) throws NoSuchClientException {
    throw new UnsupportedOperationException("This store cannot update clients.");

  }

  @Override
  public void removeClient(String clientId) throws NoSuchClientException {
    throw new UnsupportedOperationException("This store cannot remove clients.");
  }

  @Override
  public void setMuleContext(MuleContext muleContext) {
    registry = muleContext.getRegistry();
    restClient = registry.lookupObject(APIPlatformClientCoreExtension.API_PLATFORM_REST_CLIENT_KEY);
  }

  public void setApiVersionId(Integer apiVersionId) {
    this.apiVersionId = apiVersionId;
  }

  public void setApiId(Integer apiId) {
    this.apiId = apiId;
  }
}
