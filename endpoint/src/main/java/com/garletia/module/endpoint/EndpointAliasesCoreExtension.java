/*
 * Hooks endpoint alias support into the Mule deployment lifecycle. start builds the composite
 * discoverer from the local and manual discoverers, adding the CloudHub discoverer when the
 * CloudHub probe succeeds. Each new Mule context gets an endpoint factory registered and a URI
 * cache created, and is recorded under its artifact name. Once the context is configured, every
 * flow whose source is an UnregistrableEndpoint or an HttpListener is wrapped in a
 * GatewayMessageSource and registered for discovery. A successful undeployment drops that
 * artifact's URI cache, and the remaining callbacks do nothing.
 */
package com.garletia.module.endpoint;

import com.google.common.collect.Maps;
import com.garletia.gateway.extension.GatewayEntitlementValidationCoreExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.registry.RegistrationException;
import org.mule.api.source.MessageSource;
import org.mule.construct.Flow;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentService;

/**
 * A CoreExtension that registers an unregistrable endpoint factory in each artifact, as well as registering the API
 * message sources automatically for auto-discovery, backed by a cache of their aliases.
 */
public class EndpointAliasesCoreExtension extends GatewayEntitlementValidationCoreExtension implements DeploymentListener
{
    private static final Logger LOGGER = Logger.getLogger(EndpointAliasesCoreExtension.class);
    /**
     * Maps each artifact name to its Mule context, so that the context's URI cache can be found
     * and removed on undeployment.
     */
    private Map<String, MuleContext> contextByArtifact = Maps.newHashMap();
    /**
     * This field is set by start and stays null until start has run.
     */
    private EndpointAliasDiscoverer discoverer;

    public void dispose()
    {

    }

    public void initialiseCoreExtension() throws InitialisationException
    {

    }

    public String getName()
    {
        return "API Gateway Endpoint Aliases";
    }

    public void start() throws MuleException
    {
        List<WeightedEndpointAliasDiscoverer> endpointAliasDiscoverers = new ArrayList<WeightedEndpointAliasDiscoverer>();
        endpointAliasDiscoverers.add(new LocalEndpointAliasDiscoverer());
        endpointAliasDiscoverers.add(new ManualAliasDiscoverer());
        // This call makes an HTTP request that can block for up to a 3-second connect timeout plus
        // a 3-second read timeout before start returns.
        if (CloudhubEndpointAliasDiscoverer.isCloudhubInstance())
        {
            endpointAliasDiscoverers.add(new CloudhubEndpointAliasDiscoverer());
        }
        discoverer = new CompositeEndpointAliasDiscoverer(endpointAliasDiscoverers);
    }

    public void stop() throws MuleException
    {

    }

    public void setDeploymentService(DeploymentService deploymentService)
    {

    }

    public void onDeploymentStart(String artifactName)
    {

    }

    public void onDeploymentSuccess(String artifactName)
    {

    }

    public void onDeploymentFailure(String artifactName, Throwable cause)
    {

    }

    public void onUndeploymentStart(String artifactName)
    {

    }

    public void onUndeploymentSuccess(String artifactName)
    {
        // If the artifact was never recorded, remove yields null, and that null is passed on as
        // the context key.
        GatewayMessageSource.removeFromCache(contextByArtifact.remove(artifactName));
    }

    public void onUndeploymentFailure(String artifactName, Throwable cause)
    {

    }

    public void onMuleContextCreated(String artifactName, MuleContext context)
    {
        UnregistrableEndpointFactory factory = new UnregistrableEndpointFactory();
        try
        {
            // The factory is registered under "_muleEndpointFactory". A registration failure is
            // only logged, and the artifact is still recorded and given a URI cache.
            context.getRegistry().registerObject("_muleEndpointFactory", factory);
        } catch (RegistrationException e)
        {
            LOGGER.error("Unable to register alias aware endpoint factory. Error: " + e.getMessage());
        }
        contextByArtifact.put(artifactName, context);
        // This must run before any lookup through GatewayMessageSource.findSourceForUri, which
        // returns null for a context that has no cache.
        GatewayMessageSource.initUriCache(context);
    }

    public void onMuleContextInitialised(String artifactName, MuleContext context)
    {

    }

    public void onMuleContextConfigured(String artifactName, MuleContext context)
    {
        // extensionLoaded comes from the superclass. When it is false, no sources are registered
        // for this context.
        if (extensionLoaded)
        {
            // Each context gets one alias cache whose entries expire 2 minutes after they are
            // loaded. The cache wraps the discoverer built in start, so start must have run first.
            EndpointAliasCache endpointAliasCache = new EndpointAliasCache(discoverer, 2, TimeUnit.MINUTES);
            GatewayMessageSource gwSource = null;
            Collection<FlowConstruct> flows = context.getRegistry().lookupFlowConstructs();
            for (FlowConstruct flowConstruct : flows)
            {
                try
                {
                    if (flowConstruct instanceof Flow)
                    {
                        Flow flow = (Flow) flowConstruct;
                        MessageSource source = flow.getMessageSource();
                        if (source instanceof UnregistrableEndpoint)
                        {
                            gwSource = new GatewayMessageSource((UnregistrableEndpoint) source, endpointAliasCache);
                            context.getRegistry().registerObject(GatewayMessageSource.GATEWAY_MESSAGE_SOURCE_KEY + gwSource.getSourceURI().toString(), gwSource);
                        }
                        else if (source instanceof HttpListener)
                        {
                            HttpListener listener = (HttpListener) source;
                            gwSource = new GatewayMessageSource(listener, context, flowConstruct, flow.getMessageProcessors(), endpointAliasCache);
                            context.getRegistry().registerObject(GatewayMessageSource.GATEWAY_MESSAGE_SOURCE_KEY + gwSource.getSourceURI().toString(), gwSource);
                        }
                    }
                }
                catch (RegistrationException e)
                {
                    // A registration failure is logged and the loop continues with the next flow.
                    // The log message names the URI when one is available.
                    if(gwSource != null && gwSource.getSourceURI() != null)
                    {
                        LOGGER.error("Unable to register message source " + gwSource.getSourceURI().toString() + " for auto-discovery. Error: " + e.getMessage());
                    }
                    else
                    {
                        LOGGER.error("Unable to register API's URL for auto-discovery. Error: " + e.getMessage());
                    }
                }
            }
        }
    }
}
