/*
 * Sends requests to the SLA flow as different clients and counts how many get through before a
 * 429, first with the platform answering and then behind an outage on authorize requests only.
 */
package com.garletia.module.client.sla;

import static org.junit.Assert.assertEquals;

import com.garletia.module.client.Gateway;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.tck.AppRunner.Response;

/**
 * The SLA-based algorithm in a throttling policy limits each client to the rate of its
 * contract's tier; the client is known online from the platform, or offline from the clients
 * database once contract polling filled it.
 */
public class SlaThrottlingTestCase
{
    /**
     * stranger gets no contract, and late-app is not used online, so its whole allowance is left
     * for the offline check.
     */
    @ClassRule
    public static final Gateway gateway = new Gateway("gold-app:gold-secret:Gold", "silver-app:silver-secret:Silver", "late-app:late-secret:Late", "stranger:stranger-secret:Stranger");

    @BeforeClass
    public static void contracts()
    {
        int quotes = gateway.versionId("quotes");
        // The test expects the tier created with 2 to let two requests through and the one created
        // with 1 to let one through before 429.
        int gold = gateway.platform.addTier(quotes, 2, 60000);
        int silver = gateway.platform.addTier(quotes, 1, 60000);
        gateway.platform.addContract(quotes, "gold-app", gold);
        gateway.platform.addContract(quotes, "silver-app", silver);
        gateway.platform.addContract(quotes, "late-app", silver);
    }

    private static Response quote(String client, String secret) throws Exception
    {
        return gateway.app.get("/client/sla", "client_id", client, "client_secret", secret);
    }

    @Test
    public void limitsEachClientToItsTierOnlineThenFromTheClientsDatabase() throws Exception
    {
        assertEquals("quote for silver-app", quote("silver-app", "silver-secret").body);
        assertEquals(429, quote("silver-app", "silver-secret").status);
        assertEquals("quote for gold-app", quote("gold-app", "gold-secret").body);
        assertEquals("quote for gold-app", quote("gold-app", "gold-secret").body);
        assertEquals(429, quote("gold-app", "gold-secret").status);

        gateway.platform.addPolicy(gateway.versionId("quotes"), "sla-based-rate-limiting", "<policy requiresContracts=\"true\"/>");
        gateway.pollPolicies();
        gateway.pollContracts();
        // Only authorize requests fail, so late-app has to be recognised from the clients database
        // that the poll above filled.
        gateway.platform.outage(503, 60000, "authorize");
        try
        {
            assertEquals("quote for late-app", quote("late-app", "late-secret").body);
            assertEquals(429, quote("late-app", "late-secret").status);
            // Offline, a wrong secret is refused with the same message as online.
            assertUnauthorized(quote("late-app", "wrong"), "Invalid client_id or client_secret");
        }
        finally
        {
            gateway.platform.outage(0, 0, null);
        }
    }

    @Test
    public void refusesAClientWithoutContractAsUnauthorised() throws Exception
    {
        assertUnauthorized(quote("stranger", "stranger-secret"), "Invalid client_id or client_secret");
        // With no client_id at all, the refusal names the missing id instead.
        assertUnauthorized(gateway.app.get("/client/sla"), "Unable to retrieve client_id from message");
    }

    private static void assertUnauthorized(Response response, String message)
    {
        assertEquals(response.body, 401, response.status);
        assertEquals(message, response.body);
    }
}
