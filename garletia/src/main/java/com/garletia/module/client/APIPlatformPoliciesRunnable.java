/*
 * Polls the platform for the policy definitions of each API tracked by the deployed applications
 * and keeps the PoliciesStore in step with them. run covers every source in one pass, while
 * singleApiPoll wraps runSingleApi to poll only the source whose auto-discovery metadata carries a
 * given ApiKey. Both switch the thread context class loader to the policy definition loader and
 * restore it in finally. Both go through retrievePolicies, which reuses stored definitions whose
 * template is unchanged, parses the rest, upserts the API's entry, and sets the _requiresContracts
 * flag read by the clients poller. A full pass with no failed request also removes stored APIs
 * that no source visited.
 */
package com.garletia.module.client;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.garletia.gateway.logging.ArtifactAwareLogger;
import com.garletia.httpclient.RestClientException;
import com.garletia.module.autodiscovery.AutoDiscoverySourceMetadata;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.client.backoff.BackoffRequestStatus;
import com.garletia.module.client.backoff.scheduler.AbstractBackoffRunnable;
import com.garletia.module.client.backoff.scheduler.BackoffRunnable;
import com.garletia.module.client.exception.NotFoundException;
import com.garletia.module.client.exception.UnauthorizedException;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.model.PolicyDefinitionsResponse;
import com.garletia.module.endpoint.GatewayMessageSource;
import com.garletia.module.policies.PoliciesCoreExtension;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.PolicyDefinitionClassLoaderHolder;
import com.garletia.module.policies.store.PoliciesStore;
import com.garletia.module.policies.store.entry.ApiPoliciesEntry;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.module.launcher.DeploymentService;

public class APIPlatformPoliciesRunnable extends APIPlatformRunnable {

    private static final Logger LOGGER = LogManager.getLogger(APIPlatformPoliciesRunnable.class);

    private final PolicyDefinitionClassLoaderHolder policyDefinitionClassLoaderHolder;
    private final PoliciesStore policiesStore;

    /**
     * Context class loader captured when the instance is built. Both poll paths restore it in
     * finally. It is separate from the inherited coreExtensionClassLoader, which is the one passed
     * to the logging calls.
     */
    private ClassLoader coreExtensionClassloader;

    public APIPlatformPoliciesRunnable(DeploymentService deploymentService,
                                       APIPlatformRestClient restClient,
                                       PoliciesCoreExtension policiesCoreExtension) {
        super(deploymentService, restClient);
        this.policyDefinitionClassLoaderHolder = policiesCoreExtension.getPolicyDefinitionClassLoaderHolder();
        this.policiesStore = policiesCoreExtension.getPoliciesStore();
        this.coreExtensionClassloader = Thread.currentThread().getContextClassLoader();
    }

    /**
     * Returns a task that polls only apiKey through runSingleApi each time it runs; its toString
     * labels it as a startup poll for that key.
     */
    public BackoffRunnable singleApiPoll(final ApiKey apiKey) {
        return new AbstractBackoffRunnable() {
            @Override
            public void run(BackoffRequestStatus backoffRequestStatus) {
                runSingleApi(backoffRequestStatus, apiKey);
            }

            @Override
            public String toString() {
                return "Startup API policies poll for " + apiKey;
            }
        };
    }

    /**
     * Scans contexts in application order and sources in registry order. Returns the first source
     * with a URI whose flow has auto-discovery metadata with an ApiKey equal to apiKey, or null
     * when none matches.
     */
    private GatewayMessageSource getApiSource(ApiKey apiKey) {
        for (MuleContext muleContext : getMuleContexts()) {
            for (GatewayMessageSource source : getMessageSources(muleContext)) {
                if (source.getSourceURI() != null) {
                    AutoDiscoverySourceMetadata metadata = getAutoDiscoveryMetadata(muleContext, source);
                    if (metadata != null && apiKey.equals(metadata.getApiKey())) {
                        return source;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any Throwable is logged and not rethrown, so a failure here does not propagate out of the
     * backoff task.
     */
    private void runSingleApi(BackoffRequestStatus backoffRequestStatus, ApiKey apiKey) {
        try {

            restClient.cleanConnections();

            // Source lookup, store loads and policy parsing all run under the policy definition
            // class loader until finally restores coreExtensionClassloader.
            Thread.currentThread().setContextClassLoader(policyDefinitionClassLoaderHolder.getClassLoader());

            GatewayMessageSource source = getApiSource(apiKey);
            if (source != null) {
                ApiRef apiRef = restClient.getApiRef(source);
                // This path is gated by isValid only. An invalid ref is just logged, and the store
                // is left as it is.
                if (ApiRef.isValid(apiRef)) {
                    retrievePolicies(backoffRequestStatus, source, apiRef);
                } else {
                    ArtifactAwareLogger.logInContext("API does not exist in Platform: " + apiKey, Level.INFO, LOGGER, coreExtensionClassLoader);
                }
            } else {
                ArtifactAwareLogger.logInContext("API no longer available: " + apiKey, Level.INFO, LOGGER, coreExtensionClassLoader);
            }
        } catch (Throwable e) {
            ArtifactAwareLogger.logInContext("Unexpected error occurred polling API " + apiKey + ". Reason: " + e, Level.ERROR, LOGGER, coreExtensionClassLoader);
        } finally {
            Thread.currentThread().setContextClassLoader(coreExtensionClassloader);
        }
    }

    /**
     * Returns false only when getPolicies gave null or an exception escaped. True means a response
     * arrived, even if it held no updates. backoffRequestStatus may be null and is passed on to
     * the REST client.
     */
    private boolean retrievePolicies(@Nullable BackoffRequestStatus backoffRequestStatus, GatewayMessageSource source, ApiRef apiRef) {

        try {

            PolicyDefinitionsResponse policyDefinitionsResponse = getPolicies(apiRef, source, backoffRequestStatus);

            // Null covers a removed API as well as I/O, authorization and REST failures, each
            // already logged inside getPolicies.
            if (policyDefinitionsResponse == null) {
                return false;
            }

            if (LOGGER.isDebugEnabled()) {
                ArtifactAwareLogger.logInContext("Retrieved " + policyDefinitionsResponse.getPolicyDefinitions().size() + " policies for " + apiRef, Level.DEBUG, LOGGER, coreExtensionClassLoader);
            }
            // When the response reports no updated policies, the store and the contracts flag keep
            // their previous values.
            if (policyDefinitionsResponse.hasUpdatedPolicies()) {
                // Reuse stored policies whose template is unchanged, parse the new or updated ones
                List<PolicyDefinition> policies = new ArrayList<PolicyDefinition>();
                PolicyDefinition storedDefinition;
                for (com.garletia.module.client.model.PolicyDefinition fetchedPolicy: policyDefinitionsResponse.getPolicyDefinitions()) {
                    String policyFileName = getPolicyFileName(fetchedPolicy);
                    storedDefinition = policiesStore.load(policyFileName);
                    // A stored definition is reused only if its definition text equals the fetched
                    // template exactly. Otherwise a new one is built with the API name and version
                    // and parsed here. The lookup key comes from getPolicyFileName, so template id
                    // 12 and policy id 34 give 12-34.xml.
                    if (storedDefinition != null && storedDefinition.getDefinition().equals(fetchedPolicy.getTemplate())) {
                        policies.add(storedDefinition);
                    } else {
                        PolicyDefinition policy = new PolicyDefinition(policyFileName, fetchedPolicy.getTemplate(),
                                        apiRef.getApiName(), apiRef.getApiVersion());
                        policy.parse();
                        policies.add(policy);
                    }
                }

                // The entry is built from the full fetched list, reused and newly parsed
                // definitions alike, in response order.
                policiesStore.upsert(new ApiPoliciesEntry(apiRef.getApiKey(), policies));
                // Flag the source if any valid policy requires contracts, so the contract poller checks this API
                setContractsFetchFlag(source, policies);
            }
            return true;
        } catch (Exception e) {
            ArtifactAwareLogger.logInContext("Unexpected error occurred retrieving policies for " + apiRef + ". Reason: " + e, Level.ERROR, LOGGER, coreExtensionClassLoader);
            return false;
        }
    }

    /**
     * Each source with a URI and a valid ApiRef is polled, and its ApiKey is recorded.
     * anyRestRequestFailed turns true if a valid ref is untracked or if any retrievePolicies call
     * returns false. In that case orphan deletion is skipped, so stored policies are not removed
     * on the strength of an incomplete pass. Cache eviction with the visited set runs either way.
     */
    @Override
    public void run(BackoffRequestStatus backoffRequestStatus) {

        long startTime = System.currentTimeMillis();
        boolean anyRestRequestFailed = false;

        try {
            ArtifactAwareLogger.logInContext("Collecting sources across all applications", Level.DEBUG, LOGGER, coreExtensionClassLoader);

            restClient.cleanConnections();

            Thread.currentThread().setContextClassLoader(policyDefinitionClassLoaderHolder.getClassLoader());

            List<MuleContext> muleContexts = getMuleContexts();
            Set<ApiKey> visitedApis = new HashSet<>();

            for (MuleContext muleContext : muleContexts) {
                for (GatewayMessageSource source : getMessageSources(muleContext)) {
                    if (source.getSourceURI() == null) {
                        continue;
                    }

                    ApiRef apiRef = restClient.getApiRef(source);

                    if (!ApiRef.isValid(apiRef)) {
                        continue;
                    }

                    if (!ApiRef.isTracked(apiRef)) {
                        anyRestRequestFailed = true;
                    }

                    if (LOGGER.isTraceEnabled())
                        LOGGER.trace("Fetching policies for " + apiRef);

                    visitedApis.add(apiRef.getApiKey());
                    // The call comes first in the expression so it runs for every source even
                    // after an earlier failure; with the flag first, || would short-circuit and
                    // skip the poll.
                    anyRestRequestFailed = !retrievePolicies(backoffRequestStatus, source, apiRef) || anyRestRequestFailed;
                }
            }
            if (!anyRestRequestFailed) {
                // Remove stored policies of APIs no longer tracked by any application
                deleteOrphanPolicies(visitedApis);
            }

            restClient.evictPolicyCache(visitedApis);

        } catch (Throwable e) {
            ArtifactAwareLogger.logInContext("Unexpected error occurred. Reason: " + e.getMessage(), Level.ERROR, LOGGER, coreExtensionClassLoader);
        } finally {
            if (LOGGER.isDebugEnabled()) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                LOGGER.debug("-= Policy polling cycle complete (took " + elapsedTime + "ms)");
            }
            Thread.currentThread().setContextClassLoader(coreExtensionClassloader);
        }
    }

    /**
     * Matches metadata whose flow id equals the source's flow name. Metadata without a flow id is
     * skipped, and the first match wins.
     */
    private AutoDiscoverySourceMetadata getAutoDiscoveryMetadata(MuleContext muleContext, GatewayMessageSource source) {
        Collection<AutoDiscoverySourceMetadata> trackedApis = muleContext.getRegistry().lookupObjects(AutoDiscoverySourceMetadata.class);

        for (AutoDiscoverySourceMetadata metadata : trackedApis) {
            String flowId = metadata.getFlowId();
            if (flowId != null && flowId.equals(source.getFlowName())) {
                return metadata;
            }
        }
        return null;
    }

    private PolicyDefinitionsResponse getPolicies(ApiRef apiRef, GatewayMessageSource source, BackoffRequestStatus backoffRequestStatus) {
        try {
            // The second argument is true only when the store holds no entry yet for this API.
            return restClient.getPolicies(apiRef, !policiesStore.containsApi(apiRef.getApiKey()), backoffRequestStatus);
        } catch (NotFoundException nfe) {
            LOGGER.info(String.format("API %s %s removed from API Platform", apiRef.getApiName(), apiRef.getApiVersion()));
            restClient.deleteAppIdVersion(source);
            policiesStore.removeApi(apiRef.getApiKey());
        } catch (IOException e) {
            ArtifactAwareLogger.logInContext("An I/O error occurred communicating with API Manager (" + apiRef.getSafeApiKey() + "). Reason: " + e.getMessage(), Level.ERROR, LOGGER, coreExtensionClassLoader);
        } catch (UnauthorizedException e) {
            ArtifactAwareLogger.logInContext("Cannot get authorization to retrieve API information (" + apiRef.getSafeApiKey() + "). Reason: " + e.getMessage(), Level.ERROR, LOGGER, coreExtensionClassLoader);
        } catch (RestClientException rce) {
            ArtifactAwareLogger.logInContext("There was an error retrieving policies (" + apiRef.getSafeApiKey() + "). Reason: " + rce.getMessage(), Level.ERROR, LOGGER, coreExtensionClassLoader);
        } catch (Exception e) {
            ArtifactAwareLogger.logInContext("Unexpected error occurred retrieving policies (" + apiRef.getSafeApiKey() + "). Reason: " + e.getMessage(), Level.ERROR, LOGGER, coreExtensionClassLoader);
        }

        return null;
    }

    /**
     * Takes every API key in the store, each cast to ApiKey, minus those visited this pass. Each
     * remaining API is logged with its policy names and removed. For example, stored {A,B,C} and
     * visited {A,C} removes only B.
     */
    private void deleteOrphanPolicies(Set<ApiKey> visitedApis) {
        Set<ApiKey> notVisitedApis = Sets.newHashSet(Iterables.transform(policiesStore.loadApis(),
                new Function<PolicyDefinitionEntry, ApiKey>() {
                    @Nullable
                    @Override
                    public ApiKey apply(PolicyDefinitionEntry input) {
                        return (ApiKey) input.getKey();
                    }
                }));

        notVisitedApis.removeAll(visitedApis);

        for (ApiKey apiKey : notVisitedApis) {
            LOGGER.info(String.format("No more applications tracking API %s %s, removing policies: %s",
                    apiKey.getName(), apiKey.getVersion(), policiesStore.getApi(apiKey).getPolicyNames()));
            policiesStore.removeApi(apiKey);
        }
    }

    /**
     * Overwrites the flag on each call: true if at least one policy both requires contracts and is
     * valid; an empty list writes false.
     */
    private void setContractsFetchFlag(GatewayMessageSource source, List<PolicyDefinition> appliedPolicies) {
        source.getProperties().put("_requiresContracts", Iterables.any(appliedPolicies, new Predicate<PolicyDefinition>() {
            @Override
            public boolean apply(PolicyDefinition definition) {
                return definition.isRequiresContracts() && definition.isValid();
            }
        }));
    }

    private String getPolicyFileName(com.garletia.module.client.model.PolicyDefinition policyDef) {
        return policyDef.getPolicyTemplateId() + "-" + policyDef.getId() + ".xml";
    }

    @Override
    public String toString() {
        return "Recurring API policies poll";
    }

}
