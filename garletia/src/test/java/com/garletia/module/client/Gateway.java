/*
 * Test fixture that starts a local platform service, builds a REST client logged in as the
 * organization, wires listeners into a launcher, and gives tests direct handles to both sides. The
 * constructor does the wiring and seeding but deploys nothing. The app deploys only in before(),
 * so deploying() and any platform seeding in a test class's static initializer apply to that
 * deployment. Each poll or keep-alive method runs a new runnable once on the caller's thread, so a
 * test chooses exactly when contracts, policies or API liveness are fetched.
 */
package com.garletia.module.client;

import com.garletia.module.client.autodiscovery.AutoDiscoveryDeploymentListener;
import com.garletia.module.client.cache.PolicyCache;
import com.garletia.module.endpoint.EndpointAliasCache;
import com.garletia.module.endpoint.GatewayMessageSource;
import com.garletia.module.endpoint.ManualAliasDiscoverer;
import com.garletia.module.policies.PoliciesCoreExtension;
import com.garletia.module.policies.store.PoliciesDirectoryUtil;

import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mule.api.MuleContext;
import org.mule.api.construct.FlowConstruct;
import org.mule.construct.Flow;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.module.launcher.AbstractDeploymentListener;
import org.mule.module.launcher.Launcher;
import org.junit.rules.ExternalResource;
import org.mule.tck.AppRunner;

import replacement.platform.ApiPlatformService;

/**
 * The example app deployed behind the entitlement check, with the platform replacement. The check
 * keeps the two gateway core extensions idle, so this does their gated registrations itself, as
 * they would once entitled: the shared REST client and the clients database when an app's context
 * is created, its HTTP sources as gateway message sources when it is configured, and auto-discovery
 * (the API references) when it is deployed. The pollers are run as the client's extension schedules them.
 * As a class rule it deploys before the tests and closes after them; the platform knows the given
 * application clients ("id:secret:name") from the start.
 */
public class Gateway extends ExternalResource
{
    public static final String ORG_CLIENT = "gateway";
    public static final String ORG_SECRET = "gateway-secret";

    public final ApiPlatformService platform;
    public final APIPlatformRestClient restClient;
    public final Launcher launcher = new Launcher();
    public final AutoDiscoveryDeploymentListener autoDiscovery;
    public final PoliciesCoreExtension policies = new PoliciesCoreExtension();
    public AppRunner app;
    private String config = "../examples/client.xml";

    public Gateway(String... clients)
    {
        try
        {
            // Each Gateway points the policies directory property at its own new temporary
            // directory, before policies.initialise() runs further down.
            System.setProperty(PoliciesDirectoryUtil.POLICIES_DIRECTORY, Files.createTempDirectory("policies").toString());
            platform = ApiPlatformService.start(0);
            Map<String, String> uris = platform.clientProperties();
            // platform and restClient are final and assigned only inside this try; the rethrow in
            // the catch lets the compiler treat them as definitely assigned afterwards.
            restClient = new APIPlatformRestClient(uris.get(APIPlatformClientProperties.PLATFORM_URI), uris.get(APIPlatformClientProperties.CORESERVICES_URI),
                    uris.get(APIPlatformClientProperties.ANALYTICS_URI), uris.get(APIPlatformClientProperties.CONTRACTS_URI), ORG_CLIENT, ORG_SECRET, null, -1, null, null,
                    APIPlatformClientProperties.DEFAULT_OUTAGE_STATUS_CODES, new PolicyCache());
        }
        catch (Exception e)
        {
            // The constructor declares no checked exceptions, so it can run in a static class-rule
            // initializer; startup failures surface as this unchecked exception.
            throw new IllegalStateException(e);
        }
        platform.addOrgClient(ORG_CLIENT, ORG_SECRET);
        for (String client : clients)
        {
            // The limit of 3 keeps any further colons in the name: "app-1:secret-1:Shop" gives id
            // app-1, secret secret-1, name Shop. An entry with fewer than two colons fails with
            // ArrayIndexOutOfBoundsException at parts[2].
            String[] parts = client.split(":", 3);
            platform.addApplicationClient(parts[0], parts[1], parts[2]);
        }
        policies.initialise();
        autoDiscovery = new AutoDiscoveryDeploymentListener(restClient, launcher);
        launcher.addDeploymentListener(new AbstractDeploymentListener()
        {
            @Override
            public void onMuleContextCreated(String artifactName, MuleContext context)
            {
                try
                {
                    // Every deployed app's registry gets the same restClient instance the tests
                    // use, so calls through the app and through the fixture share one client.
                    context.getRegistry().registerObject(APIPlatformClientCoreExtension.API_PLATFORM_REST_CLIENT_KEY, restClient);
                    ApiClientsLoader.loadDB(context);
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onMuleContextConfigured(String artifactName, MuleContext context)
            {
                // One alias cache is shared by every gateway source made for this context.
                EndpointAliasCache aliases = new EndpointAliasCache(new ManualAliasDiscoverer(), 2, TimeUnit.MINUTES);
                for (FlowConstruct construct : context.getRegistry().lookupFlowConstructs())
                {
                    // The cast assumes every flow construct is a Flow; any other kind throws
                    // ClassCastException here.
                    Flow flow = (Flow) construct;
                    if (flow.getMessageSource() instanceof HttpListener)
                    {
                        GatewayMessageSource source = new GatewayMessageSource((HttpListener) flow.getMessageSource(), context, flow, flow.getMessageProcessors(), aliases);
                        try
                        {
                            // The key ends with the source URI, giving one registry entry per
                            // listener URI.
                            context.getRegistry().registerObject(GatewayMessageSource.GATEWAY_MESSAGE_SOURCE_KEY + source.getSourceURI(), source);
                        }
                        catch (Exception e)
                        {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        });
        // Added after the anonymous listener; it is also kept in the autoDiscovery field so tests
        // can call its retry and deployment methods directly.
        launcher.addDeploymentListener(autoDiscovery);
    }

    /** Deploys this app config instead of the example. */
    public Gateway deploying(String config)
    {
        this.config = config;
        return this;
    }

    @Override
    protected void before() throws Exception
    {
        // Deployment happens here, after all listeners were added, so the callbacks above see this
        // app; config is whatever deploying() set beforehand.
        app = new AppRunner(launcher, config, "client.port");
    }

    public int versionId(String apiName)
    {
        return platform.findVersionId(apiName, "v1");
    }

    public void pollPolicies()
    {
        // Runs one policy poll now instead of waiting for a schedule.
        new APIPlatformPoliciesRunnable(launcher, restClient, policies).run();
    }

    public void pollContracts()
    {
        // Runs one contract poll now; the offline checks in the tests rely on it having run after
        // pollPolicies.
        new APIPlatformFetchClientsRunnable(launcher, restClient).run();
    }

    public void keepAlive()
    {
        new APIPlatformApiKeepAliveRunnable(launcher, restClient, autoDiscovery).run();
    }

    @Override
    protected void after()
    {
        // app stays null when before() never ran or failed, yet the REST client and platform are
        // still shut down.
        if (app != null)
        {
            app.close();
        }
        restClient.shutdown();
        platform.stop();
    }
}
