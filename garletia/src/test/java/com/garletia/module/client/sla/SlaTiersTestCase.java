package com.garletia.module.client.sla;

import static org.junit.Assert.assertEquals;

import com.garletia.module.client.Gateway;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The app's own SLA tiers: the policies extension hands the app's policy database to the
 * tiers and to the algorithm nested in the throttling policy, which then limits each client to the
 * rate of the declared tier its contract names (not the platform's tier rate).
 */
public class SlaTiersTestCase
{
    @ClassRule
    public static final Gateway gateway = new Gateway("gold-app:gold-secret:Gold", "silver-app:silver-secret:Silver").deploying("src/test/resources/sla-tiers.xml");

    static
    {
        int tiers = gateway.platform.createApiVersion("tiers", "v1");
        int gold = gateway.platform.addTier(tiers, 100, 60000);
        int silver = gateway.platform.addTier(tiers, 100, 60000);
        gateway.platform.addContract(tiers, "gold-app", gold);
        gateway.platform.addContract(tiers, "silver-app", silver);
        System.setProperty("tier.gold", String.valueOf(gold));
        System.setProperty("tier.silver", String.valueOf(silver));
    }

    private static int tiered(String client, String secret) throws Exception
    {
        return gateway.app.get("/tiers", "client_id", client, "client_secret", secret).status;
    }

    @Test
    public void eachClientGetsTheRateOfItsDeclaredTier() throws Exception
    {
        assertEquals(200, tiered("silver-app", "silver-secret"));
        assertEquals(429, tiered("silver-app", "silver-secret"));
        assertEquals(200, tiered("gold-app", "gold-secret"));
        assertEquals(200, tiered("gold-app", "gold-secret"));
        assertEquals(429, tiered("gold-app", "gold-secret"));
    }
}
