/*
 * Builds and caches a per-client throttling algorithm for each request, after checking the
 * client's credentials. build makes two separate choices: client validation runs offline against a
 * clients map loaded from a MapDB database in the Mule registry, or online through the API
 * Platform REST client; the algorithm is built offline from SLA tiers in the injected database, or
 * online from the tier of the client's contract. Both build paths share one ConcurrentHashMap
 * keyed by client ID, filled under a lock with a second check inside it, and destroy disposes
 * every cached algorithm. setClientIdExpression and setClientSecretExpression must run before
 * setMuleContext, which initialises their evaluators.
 */
package com.garletia.module.client.sla;

import com.garletia.gateway.UnauthorizedException;
import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.APIPlatformSla;
import com.garletia.module.client.model.ApiClient;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.model.Client;
import com.garletia.module.client.model.Contract;
import com.garletia.module.endpoint.GatewayMessageSource;
import com.garletia.module.policies.data.DataAware;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.FixedTimeFrameAlgorithmBuilder;
import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingAlgorithmBuilder;
import com.garletia.mule.throttling.builder.RateLimit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jersey.repackaged.com.google.common.collect.Sets;

import org.apache.log4j.Logger;
import org.mapdb.DB;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.util.AttributeEvaluator;
import org.springframework.beans.factory.DisposableBean;

public class SLABasedAlgorithmBuilder implements PersistenceAwareThrottlingAlgorithmBuilder, MuleContextAware, DataAware, DisposableBean
{

    private static final Logger LOGGER = Logger.getLogger(SLABasedAlgorithmBuilder.class);

    /**
     * Filled from the event on the first build if either id is unset; organizationId is
     * overwritten by getContractOnline whenever the platform reports the API as tracked.
     */
    protected Integer apiId;
    protected Integer apiVersionId;
    protected String organizationId;
    private AttributeEvaluator clientId;
    private AttributeEvaluator clientSecret;
    protected APIPlatformRestClient restClient;
    /**
     * Set through setDatabase; when non-null, build takes the offline algorithm path, which reads
     * SLA tiers from this database.
     */
    private DB slasDatabase;
    /**
     * Loaded lazily by getClientsDatabase and then kept; once it is non-null, client validation
     * switches to offline mode.
     */
    protected Map<String,ApiClient> clientsDatabase;
    //This the local cache that is keeping the algorithms
    private Map<String, ThrottlingAlgorithmWrapper> cache = new ConcurrentHashMap<String, ThrottlingAlgorithmWrapper>();
    /**
     * Used when the platform answers that the credentials are invalid; the Ping Federate subclass
     * replaces this text in its constructor.
     */
    protected String invalidClientErrorMessage = "Invalid client_id or client_secret";

    /**
     * Looks up the shared REST client in the registry and initialises both expression evaluators,
     * so a NullPointerException follows if either expression setter has not been called first.
     */
    public void setMuleContext(MuleContext muleContext)
    {
        this.restClient = muleContext.getRegistry().lookupObject(APIPlatformClientCoreExtension.API_PLATFORM_REST_CLIENT_KEY);
        this.clientId.initialize(muleContext.getExpressionManager());
        this.clientSecret.initialize(muleContext.getExpressionManager());

    }

    public void setApiId(Integer apiId)
    {
        this.apiId = apiId;
    }

    public void setApiVersionId(Integer apiVersionId)
    {
        this.apiVersionId = apiVersionId;
    }

    public void setClientIdExpression(String clientId)
    {
        this.clientId = new AttributeEvaluator(clientId);
    }

    public void setClientSecretExpression(String clientSecret)
    {
        this.clientSecret = new AttributeEvaluator(clientSecret);
    }

    /**
     * The client ID is resolved first, so a request without one is rejected before any lookup.
     * Validation mode and algorithm mode are chosen independently, so online validation can be
     * combined with offline SLA tiers and the reverse.
     */
    public ThrottlingAlgorithm build(String id, MuleEvent event)
    {
        // The event is consulted only while an id is missing, and only a tracked ApiRef fills the
        // ids; otherwise they stay null.
        if (apiId == null || apiVersionId == null)
        {
            getApiIdAndVersionFromEvent(event);
        }

        MuleMessage message = event.getMessage();

        String clientId = resolveClientId(event);

        ApiClient client;
        if (getClientsDatabase(event)!=null) {
            //this means the policy is in offline mode
            client = validateClientOffline(event, clientId);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Validating client online.");
            }

            client = validateClientOnline(event, clientId);
        }

        if (slasDatabase!=null) {            
            return buildAlgorithmOffline(event, message, client);
        } else {            
            return buildAlgorithmOnline(event, client);
        }

    }

    /**
     * Checks the secret and the credentials with the platform, then fetches the contract and packs
     * the tier, application and contract IDs as strings into an ApiClient. The contract is
     * attached so that buildAlgorithmOnline need not fetch it again. Client name and redirect URIs
     * stay null when the platform returns no client.
     */
    private ApiClient validateClientOnline(MuleEvent event, String clientId) {
        MuleMessage message = event.getMessage();
        String clientSecret = validateClientSecret(message);
        Client client = validateClient(message, clientId, clientSecret);

        Contract contract = getContractOnline(event, clientId);

        String clientName = null;
        Set<String> redirectUris = null;
        if (client != null) {
            clientName = client.getName();
            redirectUris = Sets.newHashSet(client.getRedirectUris());
        }

        ApiClient apiClient = new ApiClient(clientId, clientSecret, clientName, organizationId, String.valueOf(contract.getTier().getId()), String.valueOf(contract.getApp().getId()), String.valueOf(contract.getId()), redirectUris);
        apiClient.setContract(contract);
        return apiClient;
    }

    /**
     * Each kind of failure in the remote check becomes an UnauthorizedException with its own
     * message, and a false answer uses invalidClientErrorMessage. After validation the client ID
     * is stored on the message before the name lookup, whose errors are swallowed, so a null
     * return only means that the name could not be fetched.
     */
    public Client validateClient(MuleMessage message, String clientId, String clientSecret) {
        boolean valid;
        try {
            valid = this.restClient.validateClient(new ApiRef(apiId, apiVersionId), clientId, clientSecret);
        } catch (IOException e) {
            throw new UnauthorizedException("An IO exception occurred when communicating with API Platform", e);
        } catch (RestClientException e) {
            throw new UnauthorizedException(e.getMessage(), e);
        } catch (UnauthorizedException e) {
            throw new UnauthorizedException("Client ID is not authorized to communicate with API Manager", e);
        } catch (Exception e) {
            throw new UnauthorizedException("An error occurred when validating the client credentials with API Platform", e);
        }
        if (!valid) {
            throw new UnauthorizedException(invalidClientErrorMessage);
        }
        Client client = null;
        message.setInvocationProperty("_clientId", clientId);
        try {
            client = this.restClient.getClient(clientId);
            if (client != null) {
                message.setInvocationProperty("_clientName", client.getName());
            }
        } catch (Exception e) {
            //suppress error as clientName could not be obtained from the API Manager server
        }
        return client;
    }

    /**
     * Asks the platform for the ApiRef of the event's source and, if it is tracked, updates the
     * shared organizationId before requesting the contract for this API, version and organisation.
     * A contract that is missing or has no tier is rejected.
     */
    private Contract getContractOnline(MuleEvent event, String clientId) {
        Contract contract;
        try
        {
            final GatewayMessageSource source = GatewayMessageSource.findSourceForEvent(event);
            final ApiRef apiRef = this.restClient.getApiRef(source);
            if (ApiRef.isTracked(apiRef)) {
                organizationId = apiRef.getOrganizationId();
            }

            contract = this.restClient.getContract(new ApiRef(apiId, apiVersionId, organizationId), clientId);
        }
        catch (IOException e)
        {
            throw new UnauthorizedException("An IO exception occurred when communicating with API Platform", e);
        }
        catch (RestClientException e)
        {
            throw new UnauthorizedException(e.getMessage(), e);
        }
        catch (UnauthorizedException e)
        {
            throw new UnauthorizedException("Client ID is not authorized to communicate with API Manager", e);
        }
        catch (Exception e)
        {
            throw new UnauthorizedException("An error occurred when retrieving the Contract from the API Platform", e);
        }
        if (contract == null || contract.getTier() == null)
        {
            throw new UnauthorizedException("No contract or tier for api " + apiId + " with version " + apiVersionId);
        }
        return contract;
    }

    /**
     * The evaluator returns the value of the configured expression for this message; a null result
     * rejects the request.
     */
    protected String resolveClientId(MuleEvent event)
    {
        MuleMessage message = event.getMessage();
        String clientId = (String) this.clientId.resolveValue(message);

        if (clientId == null)
        {
            throw new UnauthorizedException("Unable to retrieve client_id from message");
        }
        return clientId;
    }

    /**
     * fetchFromCache runs once without the lock and again inside it, so concurrent first requests
     * for one client build only one algorithm. fetchFromCache also drops an entry whose stored SLA
     * no longer equals the current one, so a tier change leads to a rebuild here.
     */
    protected ThrottlingAlgorithm buildAlgorithmOffline(MuleEvent event, MuleMessage message, ApiClient apiClient)
    {

        // If we can't get it from the cache, create a new object and store it (ONLY IF NOT ADDED YET).
        APIPlatformSla sla = getClientSla(apiClient.getSlaTierId());
        // Client ID and name are published to later processors on both the hit path and the miss
        // path.
        message.setInvocationProperty("_clientId", apiClient.getId());
        message.setInvocationProperty("_clientName", apiClient.getName());
        ThrottlingAlgorithm algorithm = fetchFromCache(apiClient.getId(), sla);
        if (algorithm != null)
        {
            return algorithm;
        }
        synchronized (this)
        {
            algorithm = fetchFromCache(apiClient.getId(), sla);
            if (algorithm != null)
            {
                return algorithm;
            }
            try
            {
                algorithm = getThrottlingAlgorithm(event, apiClient.getId(), sla);
                if(LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Cache MISS: Caching SLA-Based Throttling Algorithm for clientId: " + apiClient.getId());
                }

                cache.put(apiClient.getId(), new ThrottlingAlgorithmWrapper(algorithm, sla));
                return algorithm;
            }
            catch (Exception e)
            {
                throw new UnauthorizedException("An error occurred setting up SLA based policy for API  " + apiId + " with version " + apiVersionId, e);
            }
        }
    }

    /**
     * A missing SLA map raises NoSuchElementException, which leaves the empty map in place, so
     * every ID then falls back to the default SLA.
     */
    private APIPlatformSla getClientSla(String slaId) {
        Map<String, APIPlatformSla> slas = new HashMap<String, APIPlatformSla>();
        try{
            slas = slasDatabase.getHashMap(APIPlatformSla.SLAS_MAP);
        }catch(NoSuchElementException e){
        }
        APIPlatformSla sla = slas.get(slaId);
        if(sla == null){
            sla = getDefaultSLA();
        }
        return sla;
    }

    /**
     * The default allows zero requests in a period of Long.MAX_VALUE milliseconds, so a client
     * whose tier ID has no stored SLA gets a limit of zero.
     */
    private APIPlatformSla getDefaultSLA() {
        APIPlatformSla sla = new APIPlatformSla();
        sla.setId("__default_SLA__");
        List<RateLimit> rateLimits = new ArrayList<RateLimit>();
        RateLimit limit = new RateLimit();
        limit.setTimePeriodMillis(Long.MAX_VALUE);
        limit.setMaximumRequestsPerPeriod(0L);
        rateLimits.add(limit);
        sla.setRateLimits(rateLimits);
        return sla;
    }

    /**
     * Returns the cached algorithm only if its SLA equals the requested one. On a mismatch it
     * removes the entry only if the entry still maps to this very wrapper, disposes it, and
     * returns null so that the caller builds a new one.
     */
    private ThrottlingAlgorithm fetchFromCache(String clientId, APIPlatformSla sla) {
        ThrottlingAlgorithmWrapper wrapper = cache.get(clientId);
        if( wrapper != null) {

            if(sla.equals(wrapper.getSla())){
                if(LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Cache HIT for SLA-Based Throttling Algorithm -- clientId: " + clientId);
                }
                return wrapper.getAlgorithm();
            } else if (cache.remove(clientId, wrapper)) {
                // Only the thread that removes this very entry disposes it; an entry another
                // thread has just rebuilt stays in place.
                wrapper.getAlgorithm().dispose();
                if(LOGGER.isTraceEnabled()) {
                    LOGGER.trace("SLA changed, disposing algorithm for clientId: "+clientId);
                }
            }
        }
        return null;
    }

    /**
     * Delegates to a fresh FixedTimeFrameAlgorithmBuilder, using the client ID plus a dash as the
     * unique identifier and the SLA's ID as the build id. For example, client abc with SLA gold
     * gives identifier abc- and id gold.
     */
    private ThrottlingAlgorithm getThrottlingAlgorithm(MuleEvent event, String clientId, APIPlatformSla sla)
    {
        FixedTimeFrameAlgorithmBuilder fixedTimeFrameAlgorithmBuilder = new FixedTimeFrameAlgorithmBuilder();
        fixedTimeFrameAlgorithmBuilder.setMuleContext(event.getMuleContext());
        fixedTimeFrameAlgorithmBuilder.setAlgorithmUniqueIdentifier(clientId + "-");
        fixedTimeFrameAlgorithmBuilder.setRateLimits(sla.getRateLimits());
        return fixedTimeFrameAlgorithmBuilder.build(sla.getId(), event);
    }

    /**
     * An unknown ID and a wrong secret give different messages; a stored null secret always fails,
     * even when the resolved secret is also null.
     */
    protected ApiClient validateClientOffline(MuleEvent event, String clientId)
    {
        if(!clientsDatabase.containsKey(clientId)){
            throw new UnauthorizedException("Invalid client ID");
        }else{
            ApiClient client = clientsDatabase.get(clientId);
            String clientSecret = (String) this.clientSecret.resolveValue(event.getMessage());
            if (client.getSecret()==null || !client.getSecret().equals(clientSecret))
            {
                throw new UnauthorizedException("Invalid client_id or client_secret");
            } else{
                return client;
            }

        }
    }

    /**
     * The lookup here uses the client ID alone, and the stored SLA is not compared, so a cached
     * algorithm is returned as is.
     */
    protected ThrottlingAlgorithm buildAlgorithmOnline(MuleEvent event, ApiClient client)
    {
        // Clients validated offline may carry no contract, so in that case the contract is fetched
        // here.
        Contract contract = client.getContract();
        if (contract==null) {
            contract = getContractOnline(event, client.getId());
        }

        // If we can't get it from the cache, create a new object and store it (ONLY IF NOT ADDED YET).
        if (cache.containsKey(client.getId()) )
        {

            return cache.get(client.getId()).getAlgorithm();
        }
        else
        {
            synchronized (this)
            {
                if (cache.containsKey(client.getId()))
                {
                    return cache.get(client.getId()).getAlgorithm();
                }

                try
                {
                    // The contract tier becomes a single rate limit; for example, a tier of 100
                    // requests per 60000 ms gives one RateLimit of 100 requests per 60000 ms, and
                    // the SLA takes the client ID as its ID.
                    RateLimit rateLimit = new RateLimit();
                    rateLimit.setMaximumRequestsPerPeriod(contract.getTier().getMaximumRequests());
                    rateLimit.setTimePeriodMillis(contract.getTier().getTimePeriodInMilliseconds());

                    List<RateLimit> rateLimits = new ArrayList<RateLimit>();
                    rateLimits.add(rateLimit);

                    APIPlatformSla sla = new APIPlatformSla();
                    sla.setId(client.getId());
                    sla.setRateLimits(rateLimits);

                    ThrottlingAlgorithm algorithm = getThrottlingAlgorithm(event, client.getId(), sla);
                    cache.put(client.getId(), new ThrottlingAlgorithmWrapper(algorithm, sla));

                    return algorithm;
                }
                catch (Exception e)
                {
                    throw new UnauthorizedException("An error occurred setting up SLA based policy for API  " + apiId + " with version " + apiVersionId, e);
                }
            }
        }
    }

    /**
     * Overridable; the Ping Federate subclass returns null here instead of reading a secret.
     */
    protected String validateClientSecret(MuleMessage message) {
        String clientSecret = (String) this.clientSecret.resolveValue(message);

        if (clientSecret == null)
        {
            throw new UnauthorizedException("Unable to retrieve client_secret from message");
        }
        return clientSecret;
    }

    /**
     * Leaves both ids unchanged when the ApiRef from the event is not tracked.
     */
    private void getApiIdAndVersionFromEvent(MuleEvent event)
    {
        ApiRef apiRef = ApiRef.getApiRefFromEvent(event);
        if (ApiRef.isTracked(apiRef))
        {
            apiId = apiRef.getApiId();
            apiVersionId = apiRef.getVersionId();
        }
    }

    public void setDatabase(DB db)
    {
        this.slasDatabase = db;
    }

    public DB getDatabase()
    {
        return this.slasDatabase;
    }

    /**
     * Disposes every cached algorithm but leaves the entries in the map, so the logged count is
     * the full map size.
     */
    public void destroy() throws Exception
    {
        for (ThrottlingAlgorithmWrapper throttlingAlgorithmWrapper : cache.values())
        {
            throttlingAlgorithmWrapper.getAlgorithm().dispose();
        }
        if(LOGGER.isTraceEnabled()){
            LOGGER.trace("Policy disposed, disposing ("+cache.size()+") cached algorithms");
        }
    }

    /**
     * Loads the per-API map once from the registry's clients database, keyed by the ApiRef's key.
     * Until it loads, each call tries again. A missing map only logs a warning and keeps null, so
     * validation stays online.
     */
    public Map<String, ApiClient> getClientsDatabase(MuleEvent event) {
        MuleContext context = event.getMuleContext();
        DB dbInRegistry = context.getRegistry().get("_clientsDatabase");
        if (this.clientsDatabase==null && dbInRegistry!=null) {
            final ApiRef apiRef = ApiRef.getApiRefFromEvent(event);
            if (ApiRef.isValid(apiRef)) {
            try {
                this.clientsDatabase = dbInRegistry.getHashMap( apiRef.asKey());
            } catch (NoSuchElementException e) {
                LOGGER.warn("Cannot load the Clients Database for API "+apiRef.getApiName()+" and version "+apiRef.getApiVersion());
            }
            }
        }
        return clientsDatabase;
    }


    /**
     * Collects the cached algorithms that implement PersistenceAwareThrottlingAlgorithm and skips
     * all others; iterating the ConcurrentHashMap tolerates entries added or removed meanwhile.
     */
    public List<PersistenceAwareThrottlingAlgorithm> getCachedAlgorithms()
    {
        List<PersistenceAwareThrottlingAlgorithm>  algorithms = new ArrayList<PersistenceAwareThrottlingAlgorithm>();
        Iterator<Map.Entry<String, ThrottlingAlgorithmWrapper>> it = cache.entrySet().iterator();
        while(it.hasNext()){
            ThrottlingAlgorithmWrapper wrapper = it.next().getValue();
            if(PersistenceAwareThrottlingAlgorithm.class.isAssignableFrom(wrapper.getAlgorithm().getClass())){
                algorithms.add((PersistenceAwareThrottlingAlgorithm)wrapper.getAlgorithm());
            }
        }
        return algorithms;

    }

}
