/*
 * Polls the platform REST client for the clients of each tracked API whose gateway source needs
 * them, and mirrors the result into a per-application MapDB file. run walks each application
 * context and each message source in it, resolves the source's ApiRef, fetches the client list,
 * and reconciles it against a hash map stored under the ApiRef key in that application's clients
 * database. The database is taken from the context registry or opened through ApiClientsLoader. It
 * is committed only when something changed, and the REST client is then told its local backup
 * files were updated. Any failure ends the whole pass and is logged according to its type.
 */
package com.garletia.module.client;

import com.google.common.base.Function;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.garletia.gateway.logging.ArtifactAwareLogger;
import com.garletia.gateway.logging.LoggingUtils;
import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.backoff.BackoffRequestStatus;
import com.garletia.module.client.exception.UnauthorizedException;
import com.garletia.module.client.model.ApiClient;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.utils.ApiPlatformPropertiesUtil;
import com.garletia.module.endpoint.GatewayMessageSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mapdb.DB;
import org.mule.api.MuleContext;
import org.mule.module.launcher.DeploymentService;

public class APIPlatformFetchClientsRunnable extends APIPlatformRunnable {

    private static final Logger LOGGER = LogManager.getLogger(APIPlatformFetchClientsRunnable.class);

    public APIPlatformFetchClientsRunnable(DeploymentService deploymentService, APIPlatformRestClient restClient) {
        super(deploymentService, restClient);
    }

    @Override
    public void run(BackoffRequestStatus backoffRequestStatus) {
        ArtifactAwareLogger.logInContext("Collecting clients across all APIS", Level.DEBUG, LOGGER, coreExtensionClassLoader);

        restClient.cleanConnections();

        try {
            for (MuleContext muleContext : getMuleContexts()) {
                for (GatewayMessageSource source : getMessageSources(muleContext)) {
                    // Sources without a URI are skipped, as are ApiRefs that ApiRef.isTracked
                    // rejects.
                    if (source.getSourceURI() == null) {
                        continue;
                    }

                    ApiRef apiRef = restClient.getApiRef(source);
                    if (!ApiRef.isTracked(apiRef)) {
                        continue;
                    }

                    if (LOGGER.isDebugEnabled()) {
                        ArtifactAwareLogger.logInContext("Fetching clients for " + apiRef, Level.DEBUG, LOGGER, coreExtensionClassLoader);
                    }

                    // The fetch happens only if clients are required globally or the policies
                    // poller flagged this source through _requiresContracts; otherwise the stored
                    // database is left untouched.
                    if (anyPolicyNeedsContracts(source)) {
                        // toMap indexes the fetched list by client id. Duplicate ids make
                        // Maps.uniqueIndex throw IllegalArgumentException, which the generic catch
                        // logs, and the rest of the pass is skipped.
                        Map<String, ApiClient> retrievedClients = toMap(restClient.getApiClients(apiRef, backoffRequestStatus));
                        if (LOGGER.isDebugEnabled()) {
                            ArtifactAwareLogger.logInContext("Retrieved " + retrievedClients.size() + "clients for  " + apiRef, Level.DEBUG, LOGGER, coreExtensionClassLoader);
                        }

                        // Reuses the database registered under _clientsDatabase; loadOrCreateDB
                        // opens the file and registers it under that name, so later sources of the
                        // same context find it in the registry.
                        DB appClientsDB = muleContext.getRegistry().get("_clientsDatabase");
                        if (appClientsDB == null) {
                            appClientsDB = ApiClientsLoader.loadOrCreateDB(muleContext);
                        }

                        boolean dbUpdated = false;
                        // On first sight of this API the whole fetched map is stored and counts as
                        // a change, even when it is empty.
                        if (!appClientsDB.exists(apiRef.asKey())) {
                            Map<String, ApiClient> clientsMap = appClientsDB.createHashMap(apiRef.asKey()).makeOrGet();
                            clientsMap.putAll(retrievedClients);
                            dbUpdated = true;
                        } else {
                            Map<String, ApiClient> clientsMap = appClientsDB.getHashMap(apiRef.asKey());
                            // retrievedClients is the left side and the stored map the right, so
                            // entriesOnlyOnRight are clients gone from the platform and
                            // entriesOnlyOnLeft are new ones. For example, stored {a,b} and
                            // fetched {b',c} removes a, inserts c, and overwrites b with b' if the
                            // two differ.
                            MapDifference<String, ApiClient> difference = Maps.difference(retrievedClients, clientsMap);

                            // Equality is read from the difference taken before the map is edited,
                            // so it reflects the state before this reconciliation.
                            if (!difference.areEqual()) {
                                dbUpdated = true;
                            }

                            // remove keys not present anymore
                            for (String objectKey : difference.entriesOnlyOnRight().keySet()) {
                                clientsMap.remove(objectKey);
                            }

                            // insert new keys
                            clientsMap.putAll(difference.entriesOnlyOnLeft());

                            // update differing keys
                            for (String objectKey : difference.entriesDiffering().keySet()) {
                                clientsMap.put(objectKey, retrievedClients.get(objectKey));
                            }

                            if (LOGGER.isDebugEnabled()) {
                                ArtifactAwareLogger.logInContext("Retrieved " + retrievedClients.size() + "clients for  " + apiRef, Level.DEBUG, LOGGER, coreExtensionClassLoader);
                            }
                        }

                        // Commit makes this source's edits durable; when the maps already matched,
                        // nothing is committed and localBackupFilesUpdated is not called.
                        if (dbUpdated) {
                            appClientsDB.commit();
                            restClient.localBackupFilesUpdated();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Each catch ends the pass, so contexts and sources not yet visited are not polled
            // this time; REST failures are logged at WARN, the others at ERROR.
            ArtifactAwareLogger.logInContext(LoggingUtils.getMessageWithReason("An I/O error occurred communicating with API Manager.", e), Level.ERROR, LOGGER, coreExtensionClassLoader);
        } catch (UnauthorizedException e) {
            ArtifactAwareLogger.logInContext(LoggingUtils.getMessageWithReason("Cannot get authorization to retrieve API information.", e), Level.ERROR, LOGGER, coreExtensionClassLoader);
        } catch (RestClientException rce) {
            ArtifactAwareLogger.logInContext(LoggingUtils.getMessageWithReason("There was an error retrieving contracts.", rce), Level.WARN, LOGGER, coreExtensionClassLoader);
        } catch (Exception e) {
            ArtifactAwareLogger.logInContext(LoggingUtils.getMessageWithReason("Unexpected error occurred.", e), Level.ERROR, LOGGER, coreExtensionClassLoader);
        }
    }

    /**
     * Builds an immutable map keyed by ApiClient.getId, in list order; an empty list gives an
     * empty map.
     */
    private Map<String, ApiClient> toMap(List<ApiClient> clients) {
        return Maps.uniqueIndex(clients, new Function<ApiClient, String>() {
            @Override
            public String apply(ApiClient input) {
                return input.getId();
            }
        });
    }

    /**
     * Contracts are needed when ApiPlatformPropertiesUtil.isClientsRequired is true or the
     * source's _requiresContracts property is Boolean.TRUE; a missing property counts as false.
     * setContractsFetchFlag in the policies poller writes that property.
     */
    private boolean anyPolicyNeedsContracts(GatewayMessageSource source) {
        Boolean somePolicyRequiresContracts = (Boolean) source.getProperties().get("_requiresContracts");
        return ApiPlatformPropertiesUtil.isClientsRequired() || (somePolicyRequiresContracts != null ? somePolicyRequiresContracts : false);
    }

    @Override
    public String toString() {
        return "Recurring API clients poll";
    }

}
