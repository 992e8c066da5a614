/*
 * Registers the APIs that a deployed Mule application declares with the API platform, and keeps a
 * list per application of the ones that failed so they can be retried. On deployment, every
 * AutoDiscoveryMetadata in the application's registry goes through tryToTrackApi. That method
 * looks the API up by name, reuses or creates the API and its version, then registers the source
 * endpoint and the root RAML. The resulting ApiRef is stored in the matching GatewayMessageSource
 * properties under ApiRef.APIREF_KEY. Failures are queued in failedAPIsMap under the artifact
 * name. retryFailedAPIs re-runs them with the caller's backoff status, and undeployment discards
 * the queue.
 */
package com.garletia.module.client.autodiscovery;

import com.garletia.gateway.logging.ArtifactAwareLogger;
import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.autodiscovery.AutoDiscoveryMetadata;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.backoff.BackoffRequestStatus;
import com.garletia.module.client.exception.NotFoundException;
import com.garletia.module.client.model.Api;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.model.ApiVersion;
import com.garletia.module.client.model.NullApiRef;
import com.garletia.module.endpoint.GatewayMessageSource;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.mule.api.MuleContext;
import org.mule.module.launcher.AbstractDeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;

public class AutoDiscoveryDeploymentListener extends AbstractDeploymentListener
{
    /**
     * Platform client; when it is null, tryToTrackApi skips the lookup and any creation and keeps
     * the untracked ref it started with.
     */
    private APIPlatformRestClient restClient;
    private DeploymentService deploymentService;
    /**
     * Maps an artifact name to the metadata whose tracking failed. An entry is made on each
     * deployment of a found application, even when nothing fails. It is removed on undeployment,
     * or in retryFailedAPIs once its list is empty.
     */
    private Map<String, List<AutoDiscoveryMetadata>> failedAPIsMap;
    private ArtifactAwareLogger contextAwareLogger;

    public AutoDiscoveryDeploymentListener(APIPlatformRestClient restClient, DeploymentService deploymentService)
    {
        this.restClient = restClient;
        this.deploymentService = deploymentService;
        this.failedAPIsMap = new HashMap<String, List<AutoDiscoveryMetadata>>();
        // The logger is built with the class loader of the deployment service's class.
        contextAwareLogger = new ArtifactAwareLogger(AutoDiscoveryDeploymentListener.class, deploymentService.getClass().getClassLoader());
    }

    @Override
    public void onDeploymentSuccess(String artifactName)
    {
        // When no application is found under this name, nothing is tracked and no queue entry is
        // made.
        Application application = deploymentService.findApplication(artifactName);
        if (application != null)
        {
            MuleContext muleContext = application.getMuleContext();
            // On redeployment the existing list is reused, so failures still queued from before
            // are kept.
            if (!failedAPIsMap.containsKey(artifactName))
            {
                failedAPIsMap.put(artifactName, new LinkedList<AutoDiscoveryMetadata>());
            }
            List<AutoDiscoveryMetadata> failedAPIsForContext = failedAPIsMap.get(artifactName);
            // A null result from the registry is treated as no metadata to track.
            Collection<AutoDiscoveryMetadata> autoDiscovery = muleContext.getRegistry().lookupObjects(AutoDiscoveryMetadata.class);
            if (autoDiscovery != null)
            {
                for (AutoDiscoveryMetadata autoDiscoveryMetadata : autoDiscovery)
                {
                    // Each deployment starts a fresh backoff status. The contains check relies on
                    // AutoDiscoveryMetadata equality to queue a given metadata at most once.
                    if (!tryToTrackApi(muleContext, autoDiscoveryMetadata, BackoffRequestStatus.backoffRequest()) && !failedAPIsForContext.contains(autoDiscoveryMetadata))
                    {
                        failedAPIsForContext.add(autoDiscoveryMetadata);
                    }
                }
            }
        }

    }

    @Override
    public void onUndeploymentSuccess(String artifactName)
    {
        // Drops the pending retries of the undeployed application; a name with no entry is
        // ignored.
        if (failedAPIsMap.containsKey(artifactName))
        {
            failedAPIsMap.remove(artifactName);
        }
    }

    /**
     * Returns false only when a retry makes sense: an I/O error while reading the API, a
     * RestClientException, or any other exception, including AutoDiscoveryException from the
     * create, endpoint or RAML steps. Returns true otherwise: no rest client, no source for the
     * URI, creation turned off, or a found or created version whose endpoint and RAML are
     * registered.
     */
    private boolean tryToTrackApi(MuleContext muleContext, final AutoDiscoveryMetadata autoDiscoveryMetadata, BackoffRequestStatus backoffRequestStatus)
    {
        // Starts as an untracked ref that carries the name and version. This is what the source
        // receives when no platform API is resolved, for example with no rest client or on an I/O
        // failure.
        ApiRef apiRef = ApiRef.createNotTrackedApiRef(autoDiscoveryMetadata.getName(), autoDiscoveryMetadata.getVersion());
        GatewayMessageSource sourceForURI = null;
        try
        {
            URI sourceUri = autoDiscoveryMetadata.getSourceURI();
            // The source may come back null. That case is checked only after the API lookup, so
            // the lookup still runs and its I/O failure still counts as retryable.
            sourceForURI = GatewayMessageSource.findSourceForUri(sourceUri, muleContext);
            // Clears any ApiRef left on the source by an earlier attempt.
            cleanSourceProperties(sourceForURI);
            if (restClient != null)
            {
                Api api;

                try
                {
                    api = getApi(muleContext, autoDiscoveryMetadata, sourceForURI, backoffRequestStatus);
                } catch (IOException e) {
                    // The I/O failure sends the metadata to the retry queue, and the finally block
                    // still writes the untracked ref to the source.
                    return false;
                }

                // A missing source is reported as success, so this metadata is never queued or
                // retried.
                if (sourceForURI == null)
                {
                    contextAwareLogger.info("Couldn't register API named " + autoDiscoveryMetadata.getName() + " with version " + autoDiscoveryMetadata.getVersion() +
                            ". Source not found for URI " + sourceUri);
                    // return here, not tracked ApiRef will be set in the finally block
                    return true;
                }

                if (api == null)
                {
                    // No API has this name, so createApi either creates one or returns NullApiRef
                    // when creation is disabled.
                    apiRef = createApi(autoDiscoveryMetadata, sourceForURI);
                }
                else
                {
                    //Check apiversion
                    Predicate condition = new Predicate()
                    {
                        @Override
                        public boolean evaluate(Object object)
                        {
                            return ((ApiVersion) object).getName().equals(autoDiscoveryMetadata.getVersion());
                        }
                    };
                    // Keeps the versions whose name equals the metadata version. For example,
                    // versions 1.0 and 2.0 with metadata version 2.0 leave one match, and its id
                    // goes into the ref below. With several matches, the first in array order is
                    // used.
                    Collection matchingVersion = CollectionUtils.select(api.getVersions(), condition);
                    if (!matchingVersion.isEmpty())
                    {

                        apiRef = new ApiRef(api.getId(), ((ApiVersion) matchingVersion.toArray()[0]).getId(), api.getOrganizationId());
                        apiRef.setApiName(autoDiscoveryMetadata.getName());
                        apiRef.setApiVersion(autoDiscoveryMetadata.getVersion());
                        // An existing version is reused as is. Its endpoint and root RAML are
                        // registered below, so a retry after a failed registration completes it.
                    }
                    else
                    {
                        // The API exists without this version, so a version is added under the
                        // same API id and organization, or NullApiRef comes back when creation is
                        // off.
                        apiRef = createVersion(api.getId(), autoDiscoveryMetadata, api.getOrganizationId(), sourceForURI);
                    }

                }
            }
            // The endpoint is registered first, then the RAML, and only for a tracked ref. An
            // AutoDiscoveryException from either step lands in the generic catch and makes the
            // call return false.
            if(ApiRef.isTracked(apiRef))
            {
                registerEndpoint(autoDiscoveryMetadata, apiRef, sourceForURI);
                addRootRaml(autoDiscoveryMetadata, apiRef, muleContext);
            }

        }catch(RestClientException re){
            contextAwareLogger.error("Unexpected error occurred trying to track API: " + autoDiscoveryMetadata.getName() + ". Reason: " + re);
            return false;
        } catch(Exception ex){
            contextAwareLogger.error(ex, ex.getCause());
            return false;
        } finally {
            // This runs on every exit, including failures after an API or version was created. The
            // source can therefore hold a tracked ref while the metadata stays queued for retry.
            if(sourceForURI != null){
                sourceForURI.getProperties().put(ApiRef.APIREF_KEY, apiRef);
            }
        }
        return true;
    }

    private void cleanSourceProperties(GatewayMessageSource sourceForURI)
    {
        if (sourceForURI != null)
        {
            sourceForURI.getProperties().remove(ApiRef.APIREF_KEY);
        }
    }

    /**
     * A NotFoundException becomes null, so the caller treats the API as absent. An IOException is
     * logged here and rethrown as a new IOException, which tryToTrackApi turns into a retryable
     * failure.
     */
    private Api getApi(MuleContext muleContext, final AutoDiscoveryMetadata autoDiscoveryMetadata, GatewayMessageSource sourceForURI, BackoffRequestStatus backoffRequestStatus) throws IOException
    {
        try
        {
            return restClient.getApiByName(autoDiscoveryMetadata.getName(), backoffRequestStatus);
        }
        catch (NotFoundException nf)
        {
            return null;
        }
        catch (IOException io)
        {
            contextAwareLogger.error("An I/O error occurred trying to track API: " + autoDiscoveryMetadata.getName() + ". Reason: " + io);
            throw new IOException();
        }
    }

    /**
     * Retries the failed entries of one application with the given backoff status.
     */
    public void retryFailedAPIs(MuleContext muleContext, BackoffRequestStatus backoffRequestStatus)
    {
        // The configuration id must equal the artifact name used as the key in
        // onDeploymentSuccess; otherwise the lookup finds nothing and no retry happens.
        String artifactName = muleContext.getConfiguration().getId();
        List<AutoDiscoveryMetadata> failedAPIs = failedAPIsMap.get(artifactName);
        if (failedAPIs == null)
        {
            return;
        }
        Iterator<AutoDiscoveryMetadata> it = failedAPIs.iterator();
        // Removing through the iterator drops entries that now track while the loop runs; entries
        // that still fail stay for the next call.
        while(it.hasNext())
        {
            AutoDiscoveryMetadata metadata = it.next();
            if (tryToTrackApi(muleContext, metadata, backoffRequestStatus))
            {
                it.remove();
            }
        }

        // clean the failed api map if there're no more pending apis for this app.
        if (failedAPIs.isEmpty())
        {
            failedAPIsMap.remove(artifactName);
        }
    }

    /**
     * Wraps the source for endpoint registration; a null source raises AutoDiscoveryException
     * naming the metadata's source URI.
     */
    private AutoDiscoverySource getAutoDiscoverySource(AutoDiscoveryMetadata autoDiscoveryMetadata, GatewayMessageSource source) throws AutoDiscoveryException
    {
        if (source != null)
        {
            return new AutoDiscoverySource(autoDiscoveryMetadata, source);
        }
        else
        {
            throw new AutoDiscoveryException("Unable to retrieve source from registry for source URL: " + autoDiscoveryMetadata.getSourceURI());
        }
    }

    /**
     * Creates the API with its name, version, description and tags in one call, then labels the
     * returned ref with the metadata name and version. Any failure from the client is wrapped in
     * AutoDiscoveryException.
     */
    private ApiRef createApi(AutoDiscoveryMetadata autoDiscoveryMetadata, GatewayMessageSource sourceForURI) throws AutoDiscoveryException
    {
        try
        {
            ApiRef apiRef;
            if (autoDiscoveryMetadata.isCreate())
            {
                apiRef = restClient.createApi(new Api(autoDiscoveryMetadata.getName(), autoDiscoveryMetadata.getVersion(), autoDiscoveryMetadata.getDescription(), autoDiscoveryMetadata.getTags()));
                apiRef.setApiName(autoDiscoveryMetadata.getName());
                apiRef.setApiVersion(autoDiscoveryMetadata.getVersion());
                contextAwareLogger.info("Successfully created API named " +
                        autoDiscoveryMetadata.getName() +
                        " with version " + autoDiscoveryMetadata.getVersion());
            }
            else
            {
                apiRef = NullApiRef.getInstance();
                contextAwareLogger.info("API named " +
                        autoDiscoveryMetadata.getName() +
                        " with version " + autoDiscoveryMetadata.getVersion() +
                        " was not created. " + "Automatic creation is disabled for it." +
                        " To enable it use 'create=\"true\"' in the autodiscovery element.");
            }
            return apiRef;
        }
        catch (Exception e)
        {
            throw new AutoDiscoveryException("Unable to create API " + autoDiscoveryMetadata.getName() + " with version " + autoDiscoveryMetadata.getVersion() + ". Error: " + e);
        }
    }

    /**
     * Adds the metadata version to an existing API in the given organization and labels the
     * returned ref. Client failures are wrapped in AutoDiscoveryException.
     */
    private ApiRef createVersion(Integer apiId, AutoDiscoveryMetadata autoDiscoveryMetadata, String organizationId, GatewayMessageSource source) throws AutoDiscoveryException
    {
        try
        {
            ApiRef apiRef;
            if (autoDiscoveryMetadata.isCreate())
            {
                apiRef = restClient.addVersionToApi(apiId, new ApiVersion(autoDiscoveryMetadata.getVersion(), autoDiscoveryMetadata.getDescription(), autoDiscoveryMetadata.getTags()), organizationId);
                apiRef.setApiName(autoDiscoveryMetadata.getName());
                apiRef.setApiVersion(autoDiscoveryMetadata.getVersion());
                contextAwareLogger.info("Successfully created version named " + autoDiscoveryMetadata.getVersion() +
                        " for API " + autoDiscoveryMetadata.getName());
            }
            else
            {
                apiRef = NullApiRef.getInstance();
                contextAwareLogger.info("Version "+ autoDiscoveryMetadata.getVersion() +" for Api"+ autoDiscoveryMetadata.getName() +" was not created. " +
                        "Automatic creation is disabled for it. To enable it use 'create=\"true\"' in the autodiscovery element.");
            }
            return apiRef;
        }
        catch (Exception e)
        {
            throw new AutoDiscoveryException("Unable to create version " + autoDiscoveryMetadata.getVersion() + " for API " + autoDiscoveryMetadata.getName() + "." + "Error: " + e);
        }
    }

    /**
     * Acts only on metadata flagged as a RAML API. With null RAML content nothing is uploaded,
     * though success is still logged. Only IOException is wrapped here.
     */
    private void addRootRaml(AutoDiscoveryMetadata autoDiscoveryMetadata, ApiRef apiRef, MuleContext muleContext) throws AutoDiscoveryException
    {
        if (autoDiscoveryMetadata.isRamlApi())
        {
            try
            {
                String ramlContent = autoDiscoveryMetadata.getRaml();
                if (ramlContent != null)
                {
                    restClient.addRootRaml(apiRef, autoDiscoveryMetadata.getVersion(), ramlContent, autoDiscoveryMetadata.getRamlFileName());
                }
                contextAwareLogger.info("Successfully added root RAML to " +
                        autoDiscoveryMetadata.getName() +
                        " with version " + autoDiscoveryMetadata.getVersion());
            }
            catch (IOException ioe)
            {
                throw new AutoDiscoveryException("Unable to add Root Raml to API " + autoDiscoveryMetadata.getName() + " version id " + autoDiscoveryMetadata.getVersion() + "." + "Error: " + ioe);
            }
        }
    }

    private void registerEndpoint(AutoDiscoveryMetadata autoDiscoveryMetadata, ApiRef apiRef, GatewayMessageSource gatewayMessageSource)  throws AutoDiscoveryException
    {
        // The source is resolved outside the try, so its AutoDiscoveryException propagates
        // unwrapped, while errors from the client call are wrapped with the source URI.
        AutoDiscoverySource autoDiscoverySource = getAutoDiscoverySource(autoDiscoveryMetadata, gatewayMessageSource);

        try
        {
            restClient.addEndpointToApi(apiRef, autoDiscoverySource.getType(), autoDiscoverySource.getSourceUri());
            contextAwareLogger.info("Successfully registered source " + autoDiscoverySource.getSourceUri() + " to "
                    + "API " + autoDiscoveryMetadata.getName() + " with version " + autoDiscoveryMetadata.getVersion());
        }
        catch (Exception e)
        {
            throw new AutoDiscoveryException("Unable to register source " + autoDiscoverySource.getSourceUri() + " to API " + autoDiscoveryMetadata.getName() + " version ID " + autoDiscoveryMetadata.getVersion() + ". " + "Error: " + e);
        }
    }
}
