/*
 * Declares the calls a platform session offers: reading session metadata, activating an endpoint
 * with keep-alive data, and fetching API clients, sharded contract updates and API descriptions.
 */
package com.garletia.mule.runtime.gw.client.session;

import com.garletia.anypoint.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.client.dto.keepalive.KeepAliveDto;
import com.garletia.mule.runtime.gw.client.model.ApiClientsResponse;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.contracts.ShardContractsUpdate;

import java.util.Map;

public interface ApiPlatformSession {

  SessionMetadata metadata();

  /**
   * Returns a session instead of void, so an implementation can hand back another session for
   * later calls.
   */
  ApiPlatformSession activateEndpoint(String enforcementId, String environmentId, Long baseUrlType, KeepAliveDto keepAliveDTO,
                                      String workerId);

  ApiClientsResponse getApiClients(String organizationId, String environmentId, Long apiId);

  /**
   * Same lookup as the three-argument form, with an extra cursor argument passed along.
   */
  ApiClientsResponse getApiClients(String organizationId, String environmentId, Long apiId, String cursor);

  /**
   * Unlike getApiClients, this form takes a shard id and extra request headers and returns a
   * ShardContractsUpdate.
   */
  ShardContractsUpdate getApiClientsWithSharding(String organizationId, String environmentId, Long apiId, String shardId,
                                                 Map<String, String> additionalHeaders);

  ApiResponse getApi(Api api);

  /**
   * An API can be looked up by an Api model, by its key, or by key plus version.
   */
  ApiResponse getApi(ApiKey apiKey);

  ApiResponse getApi(ApiKey apiKey, String version);


}
