/*
 * Runs one recurring keep-alive pass over every Mule context returned by the inherited
 * getMuleContexts. Within each context it skips gateway message sources that have no URI or whose
 * own context has not started, and it asks the REST client to activate each tracked API reference.
 * For untracked references it calls the auto-discovery listener's retryFailedAPIs once for that
 * context, after the source loop. A 404 from activation deletes the source's local app id and
 * version record, and an UnauthorizedException abandons the whole pass. Any other failure outside
 * the per-source handlers is logged and also ends the pass.
 */
package com.garletia.module.client;

import com.garletia.gateway.logging.ArtifactAwareLogger;
import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.autodiscovery.AutoDiscoveryDeploymentListener;
import com.garletia.module.client.backoff.BackoffRequestStatus;
import com.garletia.module.client.exception.UnauthorizedException;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.endpoint.GatewayMessageSource;

import java.util.Collection;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.module.http.api.HttpConstants;
import org.mule.module.launcher.DeploymentService;

public class APIPlatformApiKeepAliveRunnable extends APIPlatformRunnable
{
    private static final Logger LOGGER = LogManager.getLogger(APIPlatformApiKeepAliveRunnable.class);

    /**
     * Receives the retry call for any context that holds at least one started source whose API
     * reference is not tracked.
     */
    private AutoDiscoveryDeploymentListener autoDiscoveryListener;

    public APIPlatformApiKeepAliveRunnable(DeploymentService deploymentService, APIPlatformRestClient restClient,
                                           AutoDiscoveryDeploymentListener autoDiscoveryListener)
    {
        super(deploymentService, restClient);
        this.autoDiscoveryListener = autoDiscoveryListener;
    }

    @Override
    public void run(BackoffRequestStatus backoffRequestStatus)
    {
        ArtifactAwareLogger.logInContext("Collecting sources across all applications", Level.DEBUG, LOGGER,
                coreExtensionClassLoader);

        // Connections are cleaned at the start of every pass, before any platform call made in
        // this pass.
        restClient.cleanConnections();

        try
        {
            for(MuleContext muleContext : getMuleContexts())
            {
                // Reset for each context, so a retry is requested only for contexts that really
                // had an untracked source; several untracked sources still lead to a single retry
                // call.
                boolean retryFailedApis = false;
                final Collection<GatewayMessageSource> sources = getMessageSources(muleContext);

                for (GatewayMessageSource source : sources)
                {
                    // Skip sources for which no URI is known
                    if (source.getSourceURI() == null)
                    {
                        continue;
                    }

                    ApiRef apiRef = restClient.getApiRef(source);
                    // Sources whose context has not started are neither activated nor counted
                    // toward the retry.
                    if (source.getMuleContext().isStarted())
                    {
                        if (ApiRef.isTracked(apiRef))
                        {
                            ArtifactAwareLogger.logInContext("Activating source for " + apiRef, Level.DEBUG, LOGGER,
                                    coreExtensionClassLoader);
                            try
                            {
                                restClient.activateEndpoint(apiRef, backoffRequestStatus);
                            }
                            catch (RestClientException e)
                            {
                                if (e.getStatus() == HttpConstants.HttpStatus.NOT_FOUND.getStatusCode())
                                {
                                    // If the endpoint is not found in the API Platform,
                                    // delete the local record of it
                                    restClient.deleteAppIdVersion(source);
                                }
                            } catch (UnauthorizedException e)
                            {
                                // Ends the whole run in the outer catch.
                                throw e;
                            } catch (Exception e)
                            {
                                // Any other exception is logged and the loop moves on to the next
                                // source, so one failing API does not stop activation of the rest.
                                ArtifactAwareLogger.logInContext(e, Level.ERROR, LOGGER, coreExtensionClassLoader);
                            }
                        }
                        else
                        {
                            // Untracked means ApiRef.isTracked returned false; such an API is
                            // handed to auto-discovery instead of being activated.
                            retryFailedApis = true;
                        }
                    }
                }

                if (retryFailedApis)
                {
                    autoDiscoveryListener.retryFailedAPIs(muleContext, backoffRequestStatus);
                }
            }
        }
        catch (UnauthorizedException e)
        {
            // Reached from the rethrow above or from an UnauthorizedException raised anywhere else
            // in the pass; contexts not yet visited wait for the next scheduled run.
            ArtifactAwareLogger.logInContext("Cannot get authorization to retrieve API information. Reason: " + e.getMessage(),
                    Level.ERROR, LOGGER, coreExtensionClassLoader);
        }
        catch (Exception e)
        {
            // Also catches failures from getMuleContexts, getMessageSources, getApiRef and
            // retryFailedAPIs, each of which ends the pass here.
            ArtifactAwareLogger.logInContext("Unexpected error occurred. Reason: " + e.getMessage(),
                    Level.ERROR, LOGGER, coreExtensionClassLoader);
        }
    }

    @Override
    public String toString()
    {
        return "Recurring API keep alive poll";
    }

}
