/*
 * Checks what auto-discovery left on the platform after the shared app deployed, replays a
 * deployment during a partial outage to exercise the retry, and matches pointcut criteria against
 * events built on the app's flows.
 */
package com.garletia.module.client.pointcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garletia.module.client.Gateway;
import com.garletia.module.client.backoff.BackoffRequestStatus;

import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;

/**
 * The APIs the app declares are auto-discovered on the platform (created, or given the new
 * version, with the flow's endpoint registered), and api-pointcut matches the requests of the
 * declared API by name and version.
 */
public class AutoDiscoveryTestCase
{
    @ClassRule
    public static final Gateway gateway = new Gateway();
    /**
     * Created during static initialisation, before the class rule deploys the app, so
     * auto-discovery meets an existing orders-basic at v0 and the test expects a different id for
     * v1.
     */
    private static final int OLD_VERSION = gateway.platform.createApiVersion("orders-basic", "v0");

    @Test
    public void declaredApisAreCreatedWithTheirEndpoints() throws Exception
    {
        String endpoint = gateway.platform.getEndpoint(gateway.versionId("orders"));
        assertTrue(endpoint, endpoint.contains("\"type\":\"http\""));
        assertTrue(endpoint, endpoint.contains("\"uri\":\"http://127.0.0.1:" + gateway.app.port("client.port") + "/client/validated\""));
        assertNotEquals(OLD_VERSION, gateway.versionId("orders-basic"));
        assertTrue(gateway.platform.getEndpoint(gateway.versionId("orders-basic")).contains("/client/basic"));
    }

    /** An API created by an attempt whose endpoint registration failed gets its endpoint on the retry. */
    @Test
    public void retryRegistersTheEndpointOfAnApiTheFailedAttemptCreated() throws Exception
    {
        MuleContext context = gateway.app.getContext();
        gateway.platform.removeApi("quotes");
        // Only requests to the endpoint target fail with 500, so replaying the deployment creates
        // quotes again but leaves it without an endpoint.
        gateway.platform.outage(500, 60000, "endpoint");
        try
        {
            // Calls the deployment callback directly with the running app's id, as if the app had
            // just been deployed again.
            gateway.autoDiscovery.onDeploymentSuccess(context.getConfiguration().getId());
        }
        finally
        {
            gateway.platform.outage(0, 0, null);
        }
        int version = gateway.versionId("quotes");
        assertNull(gateway.platform.getEndpoint(version));

        // The outage is already off, so this retry is expected to register the missing endpoint
        // for the version created above.
        gateway.autoDiscovery.retryFailedAPIs(context, BackoffRequestStatus.backoffRequest());
        String endpoint = gateway.platform.getEndpoint(version);
        // String.valueOf keeps the failure message readable while the endpoint is still null.
        assertTrue(String.valueOf(endpoint), endpoint != null && endpoint.contains("/client/sla"));
    }

    @Test
    public void pointcutMatchesTheDeclaredApisRequests() throws Exception
    {
        MuleContext context = gateway.app.getContext();
        APIPlatformCriteria criteria = new APIPlatformCriteria();
        criteria.setApiName("orders");
        criteria.setApiVersion("v1");
        Flow validated = context.getRegistry().lookupObject("validated");
        MuleEvent ordersRequest = new DefaultMuleEvent(new DefaultMuleMessage("", context), validated);
        // An event on validated-basic, which serves orders-basic, so the orders criteria must not
        // match it.
        MuleEvent basicRequest = new DefaultMuleEvent(new DefaultMuleMessage("", context), (Flow) context.getRegistry().lookupObject("validated-basic"));

        assertTrue(criteria.matches(ordersRequest));
        assertFalse(criteria.matches(basicRequest));
        assertEquals("orders/v1", criteria.getActiveIdentifier(ordersRequest));
        assertEquals(Collections.singleton(validated), criteria.getFlows(context));
        // The version change made after the earlier checks is seen by the next match.
        criteria.setApiVersion("v2");
        assertFalse(criteria.matches(ordersRequest));
    }
}
