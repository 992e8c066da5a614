/*
 * Builds one shared REST client for the platform from system properties when the first
 * application's Mule context is created, registers it in each context, and starts three backoff
 * pollers: API keep-alive, policy polling and client fetching. The client is built lazily under a
 * double-checked lock on the volatile restClient field; when URIs or credentials are missing it
 * stays null, and each later context creation checks the settings again. In a cluster, keep-alive
 * and policy polling run only on the primary polling node, and onNotification schedules them when
 * this node becomes primary, while client fetching runs on every node that has a client. When a
 * Hazelcast manager is present, the policy cache copies its entries into a cluster-wide map, and
 * other nodes seed their local caches from it. stop clears the client secret property, stops the
 * three schedulers and shuts the client down.
 */
package com.garletia.module.client;

import com.hazelcast.core.IMap;
import com.garletia.gateway.extension.GatewayEntitlementValidationCoreExtension;
import com.garletia.gateway.logging.ArtifactAwareLogger;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.client.autodiscovery.AutoDiscoveryDeploymentListener;
import com.garletia.module.client.backoff.scheduler.BackoffRunnable;
import com.garletia.module.client.backoff.scheduler.BackoffScheduler;
import com.garletia.module.client.cache.PolicyCache;
import com.garletia.module.client.cache.PolicyCacheEventListener;
import com.garletia.module.client.cache.PolicyCacheMapEntryListener;
import com.garletia.module.client.exception.UnauthorizedException;
import com.garletia.module.client.model.PolicyDefinitionsResponse;
import com.garletia.module.client.utils.ApiPlatformPropertiesUtil;
import com.garletia.module.client.utils.GatewayPropertiesUtil;
import com.garletia.module.policies.ApiDeploymentListener;
import com.garletia.module.policies.PoliciesCoreExtension;
import com.garletia.mule.cluster.boot.ClusterCoreExtension;
import com.garletia.mule.cluster.boot.notification.PrimaryClusterNodeListener;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.mapdb.DB;
import org.mule.MuleCoreExtensionDependency;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.registry.RegistrationException;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.StartupListener;
import org.mule.util.concurrent.NamedThreadFactory;

public class APIPlatformClientCoreExtension extends GatewayEntitlementValidationCoreExtension
        implements DeploymentListener, PrimaryClusterNodeListener, StartupListener
{
    private static final Log LOGGER = new ArtifactAwareLogger(APIPlatformClientCoreExtension.class,
            APIPlatformClientCoreExtension.class.getClassLoader());

    /**
     * Registry key under which onMuleContextCreated stores the shared client in each application's
     * Mule context.
     */
    public static final String API_PLATFORM_REST_CLIENT_KEY = "_apiPlatformRestClient";

    /**
     * Volatile so that the unlocked null check in initialiseRestClient sees a client published by
     * another thread; null means the client is disabled or not yet built.
     */
    private volatile APIPlatformRestClient restClient;
    private PoliciesCoreExtension policiesCoreExtension;
    private ClusterCoreExtension clusterCoreExtension;

    /**
     * Each scheduler runs on its own single-thread scheduled pool with a named thread.
     */
    private final BackoffScheduler schedulerKeepAlive =
            new BackoffScheduler(Executors.newScheduledThreadPool(1,new NamedThreadFactory("agw-api-keep-alive")));
    private final BackoffScheduler schedulerPoliciesPolling =
            new BackoffScheduler(Executors.newScheduledThreadPool(1,new NamedThreadFactory("agw-policy-polling")));
    private final BackoffScheduler schedulerFetchClients =
            new BackoffScheduler(Executors.newScheduledThreadPool(1,new NamedThreadFactory("agw-contract-polling")));

    /**
     * Poll periods in seconds, read in initialiseRestClient before the client is built; a
     * NumberFormatException during that step is reported as a non-numeric polling frequency.
     */
    private int policiesPollFrequency;
    private int apiKeepAliveFrequency;
    private int clientsPollFrequency;
    private DeploymentService deploymentService;
    private AutoDiscoveryDeploymentListener autoDiscoveryDeploymentListener;
    /**
     * Captured when the extension is constructed; onAfterStartup reports the time from here until
     * all applications have started.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Filled and cached on the first call to getOutageStatusCodes.
     */
    private int[] outageStatusCodes;

    @Override
    public void dispose()
    {
    }

    public APIPlatformRestClient getRestClient()
    {
        return restClient;
    }

    @Override
    public void initialiseCoreExtension() throws InitialisationException
    {
    }

    @Override
    public String getName()
    {
        return "API Manager Client";
    }

    @Override
    public void start() throws MuleException
    {
        // onAfterStartup is called back through this registration; the pollers are not scheduled
        // until a client is built when a Mule context is created.
        deploymentService.addStartupListener(this);
    }

    /**
     * Called after the client is built and again when this node becomes primary. The isInitialized
     * checks keep pollers from being scheduled twice; the lock keeps those two calls from running
     * them at once. First runs are staggered at 0, 2 and 4 seconds.
     */
    private synchronized void initialiseScheduler()
    {
        // A null Hazelcast manager means the node is standalone.
        final HazelcastManager hazelcastManager = clusterCoreExtension.getHazelcastManager();
        // Without a client, for example when credentials are missing, nothing is scheduled, and
        // that includes calls from onNotification.
        if (restClient != null)
        {
            if (isStandaloneOrPrimaryNode(hazelcastManager))
            {
                if (!this.schedulerKeepAlive.isInitialized())
                {
                    final BackoffRunnable poller = new APIPlatformApiKeepAliveRunnable(deploymentService, restClient, autoDiscoveryDeploymentListener);
                    this.schedulerKeepAlive.schedule(poller, 0, apiKeepAliveFrequency, TimeUnit.SECONDS);
                }

                if (!this.schedulerPoliciesPolling.isInitialized())
                {
                    final APIPlatformPoliciesRunnable poller = new APIPlatformPoliciesRunnable(deploymentService, restClient, this.policiesCoreExtension);
                    // With a frequency of 0 or less no recurring policy poll is scheduled, but the
                    // deployment listener below is still registered, so newly deployed APIs are
                    // still polled.
                    if (policiesPollFrequency > 0)
                        this.schedulerPoliciesPolling.schedule(poller, 2, policiesPollFrequency, TimeUnit.SECONDS);
                    // Each API deployment schedules a poll of just that API through singleApiPoll,
                    // after a one-second delay with a period of 0.
                    this.policiesCoreExtension.addApiDeploymentListener(new ApiDeploymentListener() {
                        @Override
                        public void onApiDeployment(ApiKey apiKey)
                        {
                            final BackoffRunnable singleApiPoll = poller.singleApiPoll(apiKey);
                            schedulerPoliciesPolling.schedule(singleApiPoll, 1, 0, TimeUnit.SECONDS);
                        }
                    });
                }
            }

            // Client fetching sits outside the primary-node check, so it is scheduled on every
            // node that has a client.
            if (!this.schedulerFetchClients.isInitialized())
            {
                BackoffRunnable poller = new APIPlatformFetchClientsRunnable(deploymentService, restClient);
                this.schedulerFetchClients.schedule(poller, 4, clientsPollFrequency, TimeUnit.SECONDS);
            }
        }
    }

    private boolean isStandaloneOrPrimaryNode(HazelcastManager hazelcastManager)
    {
        // Standalone when there is no Hazelcast manager; otherwise only the node that the manager
        // reports as the primary polling instance qualifies.
        return hazelcastManager == null || hazelcastManager.isPrimaryPollingInstance();
    }

    private void initialiseAutoDiscovery()
    {
        // Reads the restClient field, so when a client is being built this must run after the
        // field is set; on the disabled path the listener receives null.
        final AutoDiscoveryDeploymentListener deploymentListener = new AutoDiscoveryDeploymentListener(restClient, deploymentService);
        deploymentService.addDeploymentListener(deploymentListener);
        autoDiscoveryDeploymentListener = deploymentListener;
    }

    private void initialiseRestClient(String artifactName)
    {
        // Fast path without locking once a client exists; the check is repeated inside the lock so
        // that two applications created at the same moment build only one client.
        if (restClient != null)
        {
            return;
        }
        synchronized (this)
        {
            if (restClient == null)
            {
                try
                {
                    // Frequencies are read again on every attempt while the client remains null.
                    policiesPollFrequency = ApiPlatformPropertiesUtil.getPoliciesPollFrequency();
                    apiKeepAliveFrequency = ApiPlatformPropertiesUtil.getApiKeepAliveFrequency();
                    clientsPollFrequency = ApiPlatformPropertiesUtil.getClientsPollFrequency();
                    boolean offline = false;
                    String reason = "";
                    // Missing URIs disable the client; in on-prem mode the method instead returns
                    // at once, which also skips the auto-discovery setup below.
                    if (StringUtils.isBlank(ApiPlatformPropertiesUtil.getPlatformUri()) ||
                            StringUtils.isBlank(ApiPlatformPropertiesUtil.getCoreServicesUri()))
                    {
                        if (ApiPlatformPropertiesUtil.isOnPrem())
                        {
                            LOGGER.warn("On Prem mode is enabled but either anypoint.platform.platform_base_uri, " +
                                    "anypoint.platform.coreservice_base_uri or set.");
                            return;
                        }

                        reason = "Either anypoint.platform.platform_base_uri or anypoint.platform.coreservice_base_uri are not set.";
                        offline = true;
                    }

                    // getClientSecret trims the property to null, so a blank secret counts as
                    // missing.
                    if (ApiPlatformPropertiesUtil.getClientId() == null || getClientSecret() == null)
                    {
                        reason = "Client ID or Client Secret were not provided.";
                        offline = true;
                    }
                    // When disabled, restClient stays null, so the next Mule context creation runs
                    // this whole check again and logs the warning again.
                    if (offline)
                    {
                        LOGGER.warn(String.format("%s API Manager client is DISABLED for app %s", reason, artifactName));
                    }
                    else
                    {
                        HazelcastManager hazelcastManager = clusterCoreExtension.getHazelcastManager();
                        if (hazelcastManager != null)
                        {
                            LOGGER.info("Starting " + getName() + " in CLUSTERED mode");
                            // Registering here makes onNotification run initialiseScheduler when
                            // this node becomes primary.
                            hazelcastManager.registerPrimaryNodeListener(this);
                        }
                        else
                        {
                            LOGGER.info("Starting " + getName() + " in STANDALONE mode");
                        }
                        tryToInitializeRestClient(artifactName);
                    }
                    // After a successful build tryToInitializeRestClient has already set the
                    // listener, so this only adds one when no client was built, and never adds a
                    // second.
                    if (autoDiscoveryDeploymentListener == null) {
                        initialiseAutoDiscovery();
                    }
                }
                catch (NumberFormatException nfe)
                {
                    LOGGER.error(String.format("Polling frequency must be a number. API Manager client is DISABLED " +
                            "for app %s.", artifactName));
                }
                catch (Exception e)
                {
                    LOGGER.error(String.format("An unexpected error occurred. Error: %s. API Platform client is " +
                                    "DISABLED for app %s.",
                            e.getMessage() != null ? e.getMessage() : e, artifactName));
                }
            }
        }
    }

    private void tryToInitializeRestClient(String artifactName)
    {
        try
        {
            // The local variable shadows the field; the field is assigned only below, after the
            // connectivity check.
            final APIPlatformRestClient restClient = new APIPlatformRestClient(
                    ApiPlatformPropertiesUtil.getPlatformUri(),
                    ApiPlatformPropertiesUtil.getCoreServicesUri(),
                    ApiPlatformPropertiesUtil.getAnalyticsUri(),
                    ApiPlatformPropertiesUtil.getContractsUri(),
                    ApiPlatformPropertiesUtil.getClientId(),
                    getClientSecret(),
                    GatewayPropertiesUtil.getProxyHost(),
                    GatewayPropertiesUtil.getProxyPort(),
                    GatewayPropertiesUtil.getProxyUserName(),
                    GatewayPropertiesUtil.getProxyPassword(),
                    getOutageStatusCodes(), getPolicyCache());
            // The credential and connectivity check only logs its outcome; the client is kept and
            // the pollers start whatever the result.
            try
            {
                restClient.me();
            }
            catch (UnauthorizedException e)
            {
                LOGGER.error("Client ID and Client Secret could not be validated against API Manager.");
            }
            catch (Exception e)
            {
                LOGGER.error("Mule Runtime cannot connect with API Manager.");
            }
            // Must come before the two calls below, which read the field rather than the local
            // variable; without it auto-discovery would get null and initialiseScheduler would
            // schedule nothing.
            this.restClient = restClient;
            initialiseAutoDiscovery();
            initialiseScheduler();
        }
        catch (URISyntaxException e)
        {
            // A malformed URI leaves restClient null, so the build is tried again when the next
            // application's context is created.
            LOGGER.error(String.format("Invalid URL configured. Error: %s. API Platform client is DISABLED for app %s.", e.getMessage(), artifactName));
        }
    }

    @Override
    public void stop() throws MuleException
    {
        // Once the property is cleared, getClientSecret returns null, so any later initialisation
        // in this JVM would treat the secret as missing.
        removeClientSecretFromSystem();
        this.schedulerKeepAlive.stop();
        this.schedulerPoliciesPolling.stop();
        this.schedulerFetchClients.stop();
        // The client is null when it was never built.
        if (restClient != null)
        {
            restClient.shutdown();
        }
    }

    @MuleCoreExtensionDependency
    public void setPoliciesCoreExtension(PoliciesCoreExtension policiesCoreExtension)
    {
        this.policiesCoreExtension = policiesCoreExtension;
    }

    @MuleCoreExtensionDependency
    public void setClusterCoreExtension(ClusterCoreExtension clusterCoreExtension)
    {
        this.clusterCoreExtension = clusterCoreExtension;
    }

    public void setDeploymentService(DeploymentService deploymentService)
    {
        this.deploymentService = deploymentService;
    }

    @Override
    public void onNotification()
    {
        LOGGER.info("We have become the primary cluster node. Starting API Manager client...");
        // Only the keep-alive and policy pollers newly qualify here; the client fetch poller was
        // already scheduled when the client was built.
        initialiseScheduler();
    }

    @Override
    public void onMuleContextCreated(String artifactName, MuleContext context)
    {
        // extensionLoaded is inherited; when it is false the context gets neither the client nor
        // its clients database.
        if (this.extensionLoaded)
        {
            try
            {
                initialiseRestClient(artifactName);
                // A disabled client is not registered, but the context still gets its clients
                // database in the finally block.
                if (restClient != null)
                {
                    context.getRegistry().registerObject(API_PLATFORM_REST_CLIENT_KEY, restClient);
                }
            }
            catch (RegistrationException e)
            {
                LOGGER.error(String.format("Unable to register API Manager REST client in Mule Context for app %s", artifactName));
            }
            finally
            {
                // Runs even when registration fails or no client exists.
                loadAPIClientsDB(context);
            }
        }
    }

    private void loadAPIClientsDB(MuleContext context)
    {
        try
        {
            DB db = ApiClientsLoader.loadDB(context);
            // A null result is not logged.
            if (db != null)
            {
                LOGGER.info("Loaded API Clients DB for app " + context.getConfiguration().getId());
            }
        }
        catch (RegistrationException e)
        {
            LOGGER.warn("Could not load API Clients DB for app " + context.getConfiguration().getId());
        }
    }

    @Override
    public void onAfterStartup()
    {
        if (LOGGER.isDebugEnabled())
        {
            long elapsedTime = System.currentTimeMillis() - startTime;
            LOGGER.debug("-= All applications started (took " + elapsedTime + "ms)");
        }
    }

    private static String getClientSecret()
    {
        final String clientSecret =  System.getProperty(APIPlatformClientProperties.CLIENT_SECRET);
        return StringUtils.trimToNull(clientSecret);
    }

    private void removeClientSecretFromSystem()
    {
        System.clearProperty(APIPlatformClientProperties.CLIENT_SECRET);
    }

    @Override
    public void onUndeploymentSuccess(String artifactName)
    {
        LOGGER.debug("Undeploying and removing database for " + artifactName);
        // Deletes the clients database stored under the undeployed application's name.
        ApiClientsLoader.deleteDB(artifactName);
    }

    public int[] getOutageStatusCodes()
    {
        // Parsed once and cached; an unset or blank property, or one with a non-numeric entry,
        // falls back to the defaults. For example " 500 , 503 " becomes {500, 503}, while
        // "500,abc" gives the defaults.
        if (outageStatusCodes == null)
        {
            try
            {
                final String codes = StringUtils.trimToNull(System.getProperty(APIPlatformClientProperties.OUTAGE_STATUS_CODES));
                outageStatusCodes = (codes != null) ? parseStatusCodes(codes) : APIPlatformClientProperties.DEFAULT_OUTAGE_STATUS_CODES;
            }
            catch (final NumberFormatException e)
            {
                outageStatusCodes = APIPlatformClientProperties.DEFAULT_OUTAGE_STATUS_CODES;
            }
        }
        return outageStatusCodes;
    }

    private int[] parseStatusCodes(String outageCodes)
    {
        final String[] codesAsStrings = outageCodes.split("\\s*,\\s*");
        // Happens when the value holds only separators, for example ",", because split drops
        // trailing empty strings; the exception makes the caller fall back to the defaults.
        if (codesAsStrings.length == 0)
        {
            throw new NumberFormatException("No valid codes specified: " + outageCodes);
        }

        final int[] codes = new int[codesAsStrings.length];
        for (int i = 0; i < codes.length; ++i)
        {
            codes[i] = Integer.parseInt(codesAsStrings[i]);
        }

        return codes;
    }

    // Policy cache
    private PolicyCache getPolicyCache()
    {
        final PolicyCache policyCache = new PolicyCache();
        final HazelcastManager hazelcastManager = clusterCoreExtension.getHazelcastManager();

        if (hazelcastManager != null)
        {
            // The substring drops the trailing asterisk before "cache" is appended, so for a
            // cluster id of c1 the map is named c1_gateway-policies-map-cache.
            String mapId = hazelcastManager.getClusterId() + "_"
                    + "gateway-policies-map-*".substring(0, "gateway-policies-map-*".length() - 1) + "cache";
            IMap<ApiKey, PolicyDefinitionsResponse> imap = hazelcastManager.getHazelcastInstance().getMap(mapId);
            // The true argument asks Hazelcast to include entry values in the listener's events.
            imap.addEntryListener(new PolicyCacheMapEntryListener(hazelcastManager.isClientModeEnabled()), true);

            // Every add or remove on this local cache is copied to the cluster map, so policies
            // cached on one node reach the other nodes through it.
            policyCache.addEventListener(new PolicyCacheEventListener() {
                @Override
                public void entryAdded(PolicyDefinitionsResponse policyDefinitionsResponse, ApiKey apiKey) {
                    imap.put(apiKey, policyDefinitionsResponse);
                }
                @Override
                public void entryRemoved(ApiKey apiKey) {
                    imap.remove(apiKey);
                }
            });

            // seed local caches from existing distributed cache
            if (!hazelcastManager.isPrimaryPollingInstance()) {
                for (Map.Entry<ApiKey, PolicyDefinitionsResponse> entry : imap.entrySet()) {
                    policyCache.cachePoliciesResponse(entry.getValue(), entry.getKey());
                }
            }
        }

        // In standalone mode the cache is purely local and has no event listeners.
        return policyCache;
    }
}
