/*
 * Represents an OAuth2 client backed by a Contract: id, name, description and redirect URI are
 * read from the contract's app on each call, while secret checks call the platform REST client for
 * the API id and version id given at construction. It is always confidential, requires a secret
 * and accepts every grant type.
 */
package com.garletia.module.client.oauth2;

import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.exception.UnauthorizedException;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.model.Contract;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.mule.modules.oauth2.provider.Constants;
import org.mule.modules.oauth2.provider.client.Client;
import org.mule.modules.oauth2.provider.client.ClientType;
import org.mule.modules.oauth2.provider.processor.ClientSecretCredentials;

public class OAuth2OnlineClient extends Client {

  /**
   * Every getter dereferences contract.getApp(), so the contract and its app must be non-null.
   */
  private final Contract contract;
  private final APIPlatformRestClient restClient;
  private final Integer apiId;
  private final Integer apiVersionId;

  public OAuth2OnlineClient(Contract contract, APIPlatformRestClient restClient, Integer apiId, Integer apiVersionId) {
    this.contract = contract;
    this.restClient = restClient;
    this.apiId = apiId;
    this.apiVersionId = apiVersionId;
  }

  @Override
  public String getClientId() {
    return contract.getApp().getClientId();
  }

  @Override
  public boolean isSecretRequired() {
    return true;
  }

  @Override
  public String getClientName() {
    return contract.getApp().getName();
  }

  @Override
  public String getDescription() {
    return contract.getApp().getDescription();
  }

  @Override
  public ClientType getType() {
    return ClientType.CONFIDENTIAL;
  }

  @Override
  public boolean isValidRedirectUri(String testedRedirectUri) {
    // Only one redirect URI is allowed; an empty or null URI rejects every request, otherwise the
    // match must be exact.
    return StringUtils.isNotEmpty(contract.getApp().getRedirectUri()) && contract.getApp().getRedirectUri().equals(testedRedirectUri);
  }

  @Override
  public boolean isGrantTypeAuthorized(Constants.RequestGrantType grantType) {
    return true;
  }

  @Override
  public boolean isAuthenticatedBy(ClientSecretCredentials clientSecretCredentials) {
    try {
      // Each check is a remote call and uses the client id from the credentials rather than the
      // contract's.
      return restClient.validateClient(new ApiRef(apiId, apiVersionId), clientSecretCredentials.getClientId(), clientSecretCredentials.getClientSecret());
    } catch (IOException e) {
      return false;
    } catch (UnauthorizedException e) {
      return false;
    } catch (RestClientException e) {
      return false;
    }
  }
}
