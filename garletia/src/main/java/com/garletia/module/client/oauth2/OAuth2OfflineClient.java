/*
 * Represents an OAuth2 client built from fixed values: id, name, secret and a private copy of its
 * redirect URIs. It is always confidential, always requires a secret and authorizes every grant
 * type. Redirect checks are exact membership in the list, and secret checks compare against the
 * stored value.
 */
package com.garletia.module.client.oauth2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.modules.oauth2.provider.Constants;
import org.mule.modules.oauth2.provider.client.Client;
import org.mule.modules.oauth2.provider.client.ClientType;
import org.mule.modules.oauth2.provider.processor.ClientSecretCredentials;

public class OAuth2OfflineClient extends Client {

  private final String clientId;
  private final String clientName;
  /**
   * The list belongs to this object; the constructor and setRedirectUris copy into it, and a null
   * input leaves it empty.
   */
  private final List<String> redirectUris = new ArrayList<String>();
  private final String clientSecret;

  public OAuth2OfflineClient(String clientId, String clientName, Collection<String> redirectUris, String clientSecret) {
    this.clientId = clientId;
    this.clientName = clientName;
    if(redirectUris != null) {
      this.redirectUris.addAll(redirectUris);
    }
    this.clientSecret = clientSecret;
  }

  @Override
  public String getClientId() {
    return clientId;
  }

  @Override
  public boolean isSecretRequired() {
    return true;
  }

  @Override
  public String getClientName() {
    return clientName;
  }

  @Override
  public ClientType getType() {
    return ClientType.CONFIDENTIAL;
  }

  @Override
  public boolean isValidRedirectUri(String testedRedirectUri) {
    return redirectUris.contains(testedRedirectUri);
  }

  @Override
  public List<String> getRedirectUris() {
    // The internal list itself is returned, so changes made by a caller alter what
    // isValidRedirectUri accepts.
    return redirectUris;
  }

  @Override
  public void setRedirectUris(List<String> redirectUris) {
    // Clearing first makes this a full replacement; passing null leaves no URI valid.
    this.redirectUris.clear();
    if(redirectUris != null) {
      this.redirectUris.addAll(redirectUris);
    }
  }

  @Override
  public boolean isGrantTypeAuthorized(Constants.RequestGrantType grantType) {
    return true;
  }

  @Override
  public boolean isAuthenticatedBy(ClientSecretCredentials clientSecretCredentials) {
    // The supplied secret is the receiver of equals, so it must be non-null; a null stored secret
    // never matches.
    return clientSecretCredentials.getClientSecret().equals(clientSecret);
  }
}
