/*
 * Authenticates a client id and secret taken from a Mule Authentication, either locally against a
 * per-API client map or remotely through the platform REST client. authenticate first marks the
 * request unauthenticated, then asks getClientsDatabase for the map stored in the registry's
 * "_clientsDatabase" MapDB DB. If a map is found, secrets are compared locally; otherwise
 * validateClient is called remotely. Both the map and the REST client are fetched lazily and
 * cached in fields. setMuleContext must run before authenticate, because the map lookup
 * dereferences the stored context.
 */
package com.garletia.module.client.oauth2;

import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.exception.UnauthorizedException;
import com.garletia.module.client.model.ApiClient;
import com.garletia.module.client.model.ApiRef;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mapdb.DB;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.security.Authentication;
import org.mule.security.AbstractSecurityProvider;

public class OAuth2ClientSecurityProvider extends AbstractSecurityProvider implements MuleContextAware {

  private static final Logger LOGGER = Logger.getLogger(OAuth2ClientSecurityProvider.class);

  private Integer apiId;
  private Integer apiVersionId;
  private APIPlatformRestClient restClient;
  private Map<String, ApiClient> clientsDatabase;
  private MuleContext appContext;

  public OAuth2ClientSecurityProvider() {
    super("API Platform Client Security Provider");
  }

  public Authentication authenticate(final Authentication authentication) throws org.mule.api.security.SecurityException {
    // Starting from false lets every failing path, whether an unknown client or a caught
    // exception, return the object without resetting the flag.
    authentication.setAuthenticated(false);
    // Principal and credentials are cast to String, so any other type raises ClassCastException
    // here.
    final String clientId = (String) authentication.getPrincipal();
    final String clientSecret = (String) authentication.getCredentials();

    // getClientsDatabase also caches the map in clientsDatabase, which authenticateOffline then
    // reads instead of looking it up again.
    if (getClientsDatabase(appContext) == null) {
      return authenticateOnline(authentication, clientId, clientSecret);
    } else {
      return authenticateOffline(authentication, clientId, clientSecret);
    }
  }

  private Authentication authenticateOnline(final Authentication authentication, final String clientId, final String clientSecret) {
    Boolean validates;
    // The rest client is looked up lazily from the registry of the event's context.
    initialiseRestClient(authentication);
    try {
      // If either id is missing, the check is not scoped to an API; the ApiRef form is used only
      // when both are set.
      if(apiId==null || apiVersionId==null){
        validates = restClient.validateClient(clientId, clientSecret);
      }else{
        final ApiRef api = new ApiRef(apiId, apiVersionId);
        validates = restClient.validateClient(api, clientId, clientSecret);
      }
      authentication.setAuthenticated(validates);
      return authentication;
    } catch (IOException e) {
      LOGGER.warn("Client " + clientId + " could not be validated. Reason: " + e.getMessage());
      return authentication;
    } catch (UnauthorizedException e) {
      LOGGER.warn("Client " + clientId + " could not be validated. Reason: " + e.getMessage());
      return authentication;
    } catch (RestClientException e) {
      LOGGER.warn("Client " + clientId + " could not be validated. Reason: " + e.getMessage());
      return authentication;
    }
  }

  private Authentication authenticateOffline(Authentication authentication, String clientId, String clientSecret) {
    if (clientsDatabase == null) {
      authentication.setAuthenticated(false);
      return authentication;
    }
    if (!clientsDatabase.containsKey(clientId)) {
      // no such clientId
      authentication.setAuthenticated(false);
      return authentication;
    }

    // get runs only after containsKey has passed. An entry with a null secret never matches, so
    // such a client always fails.
    final String secret = clientsDatabase.get(clientId).getSecret();
    // equals is called on the stored secret, so a null supplied secret yields false instead of an
    // exception.
    if (secret != null && secret.equals(clientSecret)) {
      authentication.setAuthenticated(true);
      return authentication;
    } else {
      authentication.setAuthenticated(false);
      return authentication;
    }
  }

  private void initialiseRestClient(final Authentication authentication) {
    if (restClient == null) {
      // The client comes from the registry of the event's own context and is kept, so later calls
      // reuse it without another lookup.
      restClient = authentication.getEvent().getMuleContext().getRegistry().lookupObject(APIPlatformClientCoreExtension.API_PLATFORM_REST_CLIENT_KEY);
    }
  }

  public void setApiId(Integer apiId) {
    this.apiId = apiId;
  }

  public void setApiVersionId(Integer apiVersionId) {
    this.apiVersionId = apiVersionId;
  }

  public Map<String, ApiClient> getClientsDatabase(final MuleContext context) {
    // The DB is read from the registry on every call, while the map inside it is fetched by the
    // key ApiRef.keyFor builds from the registry and both ids.
    final DB dbInRegistry = context.getRegistry().get("_clientsDatabase");
    // Once a map is cached it is kept; while the DB is absent or the key yields null, each call
    // tries again.
    if(clientsDatabase == null && dbInRegistry != null) {
      clientsDatabase = dbInRegistry.get(ApiRef.keyFor(context.getRegistry(), apiId, apiVersionId));
    }
    return clientsDatabase;
  }

  public void setMuleContext(final MuleContext muleContext) {
    this.appContext = muleContext;
  }
}
