/*
 * Looks up the deployed app's client store and security provider from the registry, then builds
 * both components by hand for the offline case. All tests share one deployment and one platform,
 * so any outage a test switches on is switched off again in a finally block.
 */
package com.garletia.module.client.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.module.client.Gateway;

import org.junit.ClassRule;
import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.security.Authentication;
import org.mule.construct.Flow;
import org.mule.modules.oauth2.provider.client.Client;
import org.mule.modules.oauth2.provider.client.NoSuchClientException;
import org.mule.modules.oauth2.provider.processor.ClientSecretCredentials;
import org.mule.security.DefaultMuleAuthentication;
import org.mule.security.MuleCredentials;

/**
 * The app's client-store finds clients and its client-security-provider authenticates them,
 * online from the organization's clients, and offline for an API from the clients database.
 */
public class ClientStoreTestCase
{
    @ClassRule
    public static final Gateway gateway = new Gateway();
    /**
     * Runs after the gateway field is initialised but before the class rule deploys the app, so
     * app-1 with its redirect URI exists from the first request.
     */
    static
    {
        gateway.platform.addApplicationClient("app-1", "secret-1", "Shop", "http://127.0.0.1/callback");
    }

    private static Authentication authenticate(OAuth2ClientSecurityProvider provider, String clientId, String secret) throws Exception
    {
        // Each authentication is tied to an event on the validated flow with an empty payload; the
        // flow supplies only the event's context.
        Flow flow = gateway.app.getContext().getRegistry().lookupObject("validated");
        return provider.authenticate(new DefaultMuleAuthentication(new MuleCredentials(clientId, secret.toCharArray()),
                new DefaultMuleEvent(new DefaultMuleMessage("", gateway.app.getContext()), flow)));
    }

    @Test
    public void findsAndAuthenticatesClientsOnline() throws Exception
    {
        Client client = ((OAuth2ClientStore) gateway.app.getContext().getRegistry().lookupObject("clientStore")).getClientById("app-1");
        assertEquals("Shop", client.getClientName());
        assertTrue(client.isValidRedirectUri("http://127.0.0.1/callback"));
        assertTrue(client.isAuthenticatedBy(new ClientSecretCredentials("app-1", "secret-1")));
        try
        {
            ((OAuth2ClientStore) gateway.app.getContext().getRegistry().lookupObject("clientStore")).getClientById("nobody");
            // Reached only if getClientById returns instead of throwing NoSuchClientException.
            fail("an unknown client is not found");
        }
        catch (NoSuchClientException e)
        {
            // expected
        }

        OAuth2ClientSecurityProvider provider = gateway.app.getContext().getRegistry().lookupObject("clientSecurityProvider");
        assertTrue(authenticate(provider, "app-1", "secret-1").isAuthenticated());
        assertFalse(authenticate(provider, "app-1", "wrong").isAuthenticated());
    }

    /** A client registered without redirect URIs accepts none. */
    @Test
    public void aClientWithoutRedirectUrisAcceptsNone() throws Exception
    {
        // Added after deployment, yet the test expects the deployed store to find it at lookup
        // time.
        gateway.platform.addApplicationClient("app-3", "secret-3", "Kiosk");
        Client client = ((OAuth2ClientStore) gateway.app.getContext().getRegistry().lookupObject("clientStore")).getClientById("app-3");
        assertFalse(client.isValidRedirectUri("http://127.0.0.1/callback"));
    }

    /** For an API given by its ids, clients come from the map contract polling named after the API. */
    @Test
    public void findsAndAuthenticatesAnApisClientsOffline() throws Exception
    {
        int version = gateway.versionId("orders");
        // A contract with no tier; the contract-requiring policy added next is what makes the
        // contract poll store this API's clients.
        gateway.platform.addContract(version, "app-1", null);
        gateway.platform.addPolicy(version, "7", "<policy requiresContracts=\"true\"/>");
        gateway.pollPolicies();
        gateway.pollContracts();
        // With the null target every platform request answers 503, so from here the store and
        // provider have to work without the platform.
        gateway.platform.outage(503, 60000, null);
        try
        {
            // The API id comes from the REST client's reference for the validated flow's gateway
            // source, the orders API that the policy and contract were added to.
            Integer apiId = gateway.restClient.getApiRef(com.garletia.module.endpoint.GatewayMessageSource.findSourceForFlowConstruct(
                    (Flow) gateway.app.getContext().getRegistry().lookupObject("validated"), null, gateway.app.getContext())).getApiId();
            // Built outside the registry and given the API ids and context by setters, which is
            // how the test reaches the lookup by API.
            OAuth2ClientStore store = new OAuth2ClientStore();
            store.setApiId(apiId);
            store.setApiVersionId(version);
            store.setMuleContext(gateway.app.getContext());
            assertEquals("Shop", store.getClientById("app-1").getClientName());

            OAuth2ClientSecurityProvider provider = new OAuth2ClientSecurityProvider();
            provider.setApiId(apiId);
            provider.setApiVersionId(version);
            provider.setMuleContext(gateway.app.getContext());
            assertTrue(authenticate(provider, "app-1", "secret-1").isAuthenticated());
            assertFalse(authenticate(provider, "app-1", "wrong").isAuthenticated());
        }
        finally
        {
            gateway.platform.outage(0, 0, null);
        }
    }
}
