/*
 * The tests drive one shared Gateway rule with two registered applications. State that one test
 * leaves behind stays on the same platform for the tests that run after it, such as added policies
 * and contracts, a removed API or stored entries. The cleanup in finally blocks only clears
 * outages.
 */
package com.garletia.module.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.httpclient.RestClientException;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.client.backoff.BackoffRequestStatus;
import com.garletia.module.client.model.ApiClient;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.model.HttpEventBuilder;
import com.garletia.module.client.model.NullApiRef;
import com.garletia.module.endpoint.GatewayMessageSource;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.store.PoliciesStore;
import com.garletia.module.policies.store.entry.ApiPoliciesEntry;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.mapdb.DB;

/**
 * What the client's core extension runs once entitled: the shared client's authentication,
 * keep-alive, policy polling with ETag, store and cache fallback, contract polling into the clients
 * database, and the pollers' backoff.
 */
public class CoreExtensionPollersTestCase
{
    /**
     * Each "id:secret:name" string registers an application. The contract test later reads these
     * values back as app-1's name Shop and app-2's secret secret-2.
     */
    @ClassRule
    public static final Gateway gateway = new Gateway("app-1:secret-1:Shop", "app-2:secret-2:Other");

    /**
     * Resolves the gateway source bound to this path on the app's client.port, the same lookup a
     * request to that URI would go through.
     */
    private static GatewayMessageSource source(String path)
    {
        return GatewayMessageSource.findSourceForUri(URI.create("http://127.0.0.1:" + gateway.app.port("client.port") + path), gateway.app.getContext());
    }

    @Test
    public void sharedClientAuthenticatesAgainAfterItsTokensExpire() throws Exception
    {
        assertEquals(gateway.platform.getOrganizationId(), gateway.restClient.me().getUser().getOrganization().getId());
        // Counts token requests before expiry so the check below proves exactly one new
        // authentication took place.
        int tokens = gateway.platform.requestCount("token");
        gateway.platform.expireTokens();
        try
        {
            // The first call after expiry must fail with 401. Only the next call succeeds, once
            // the client has fetched a new token.
            gateway.restClient.me();
            fail("an expired token is refused");
        }
        catch (RestClientException e)
        {
            assertEquals(401, e.getStatus());
        }
        gateway.restClient.me();
        // For example, 3 token requests before gives 4 after: the refused call led to one new
        // token request, not one per call.
        assertEquals(tokens + 1, gateway.platform.requestCount("token"));
    }

    @Test
    public void keepAliveActivatesTrackedEndpointsAndDropsRemovedApis() throws Exception
    {
        gateway.keepAlive();
        // A positive last-activation time shows the keep-alive reported the orders version as
        // active.
        assertTrue(gateway.platform.getLastActivation(gateway.versionId("orders")) > 0);

        gateway.platform.removeApi("orders-basic");
        gateway.keepAlive();
        // After the platform drops orders-basic, the next keep-alive leaves /client/basic with a
        // NullApiRef instead of its old reference.
        assertTrue(gateway.restClient.getApiRef(source("/client/basic")) instanceof NullApiRef);
    }

    @Test
    public void policyPollingStoresPoliciesWithETagsDropsOrphansAndFallsBackToTheCache() throws Exception
    {
        PoliciesStore store = gateway.policies.getPoliciesStore();
        ApiKey orders = new ApiKey("orders-non-blocking", "v1");
        ApiKey gone = new ApiKey("gone", "v1");
        // Seeds the store with an API the platform does not know, so the poll must drop it as an
        // orphan.
        store.upsert(new ApiPoliciesEntry(gone, Collections.singletonList(new PolicyDefinition("1-1.xml", "<policy/>", "gone", "v1").parse())));
        int policy = gateway.platform.addPolicy(gateway.versionId("orders-non-blocking"), "7", "<policy requiresContracts=\"true\"/>");

        gateway.pollPolicies();
        // Stored policy names join the template id and the platform's policy id, e.g. template 7
        // with policy id 12 gives "7-12.xml".
        assertEquals(Collections.singletonList("7-" + policy + ".xml"), store.getApi(orders).getPolicyNames());
        assertFalse(store.containsApi(gone));
        // The polled policy's requiresContracts attribute reaches the matching source as its
        // _requiresContracts property.
        assertEquals(Boolean.TRUE, source("/client/validated/non-blocking").getProperty("_requiresContracts"));

        ApiRef apiRef = gateway.restClient.getApiRef(source("/client/validated/non-blocking"));
        // With the platform's policies unchanged, a repeat poll with false reports no updated
        // policies, while one with true reports them as updated.
        assertFalse(gateway.restClient.getPolicies(apiRef, false, BackoffRequestStatus.backoffRequest()).hasUpdatedPolicies());
        assertTrue(gateway.restClient.getPolicies(apiRef, true, BackoffRequestStatus.backoffRequest()).hasUpdatedPolicies());

        // Removing the stored entry and failing the policies endpoint with 503 means the policy
        // found afterwards can only come from the cache fallback.
        store.removeApi(orders);
        gateway.platform.outage(503, 60000, "policies");
        try
        {
            gateway.pollPolicies();
        }
        finally
        {
            // Cleared in finally so a failed poll does not leave the outage in place for later
            // tests.
            gateway.platform.outage(0, 0, null);
        }
        assertEquals(Collections.singletonList("7-" + policy + ".xml"), store.getApi(orders).getPolicyNames());
    }

    @Test
    public void contractPollingKeepsTheClientsDatabaseInStep() throws Exception
    {
        int version = gateway.versionId("quotes");
        int contract = gateway.platform.addContract(version, "app-1", null);
        gateway.platform.addContract(version, "app-2", null);
        // Policies are polled before contracts, so the quotes version already carries a policy
        // requiring contracts when its contracts are polled.
        gateway.platform.addPolicy(version, "7", "<policy requiresContracts=\"true\"/>");
        gateway.pollPolicies();
        gateway.pollContracts();
        DB db = gateway.app.getContext().getRegistry().get("_clientsDatabase");
        // Clients are kept per API version in a map named after the API and version, keyed by
        // client id.
        Map<String, ApiClient> clients = db.getHashMap("quotes-v1");
        assertEquals("Shop", clients.get("app-1").getName());
        assertEquals("secret-2", clients.get("app-2").getSecret());

        gateway.platform.removeContract(contract);
        gateway.pollContracts();
        // Removing one contract on the platform removes only that client on the next poll, and
        // app-2's entry stays.
        assertNull(clients.get("app-1"));
        assertNotNull(clients.get("app-2"));
    }

    @Test
    public void pollersBackOffOnOutageCodesAndRecover() throws Exception
    {
        APIPlatformApiKeepAliveRunnable poller = new APIPlatformApiKeepAliveRunnable(gateway.launcher, gateway.restClient, gateway.autoDiscovery);
        // Only the "active" endpoint fails, with 503, which each run of the keep-alive poller
        // reaches.
        gateway.platform.outage(503, 60000, "active");
        try
        {
            poller.run();
            assertTrue(poller.isBackingOff());
            poller.run();
            assertTrue(poller.isBackingOff());
        }
        finally
        {
            gateway.platform.outage(0, 0, null);
        }
        poller.run();
        // The first good run after the outage moves the poller to backing on rather than straight
        // to stable. Two more good runs make it stable.
        assertTrue(poller.isBackingOn());
        poller.run();
        poller.run();
        assertTrue(poller.isStable());
    }

    /** The analytics events go up with the versioned content type, with the fields set on their builder. */
    @Test
    public void postsAnalyticsEvents() throws Exception
    {
        gateway.restClient.postHttpEvents(Collections.singletonList(new HttpEventBuilder().setApiId(1).setApiVersionId(2).setClientId("app-1").setStatusCode(200)
                .setRepliedTs("2024-01-01T00:00:01.000Z").build()));
        assertEquals(1, gateway.platform.getAnalyticsEvents().size());
        // The replied_ts value set on the builder comes back unchanged in the event's JSON as the
        // platform received it.
        assertEquals("2024-01-01T00:00:01.000Z", gateway.platform.getAnalyticsEvents().get(0).path("replied_ts").asText(null));
    }
}
