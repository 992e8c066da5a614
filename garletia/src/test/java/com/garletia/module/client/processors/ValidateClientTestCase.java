/*
 * Sends HTTP requests to the shared app's validate-client flows and compares status and exact JSON
 * body; it also drives the filter and validation key directly. Only app-1 gets contracts, so app-2
 * with its correct secret stands for a known client without a contract. Offline checks first add a
 * contract-requiring policy and run both polls, then switch on a full outage and end it in
 * finally.
 */
package com.garletia.module.client.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garletia.module.client.Gateway;
import com.garletia.module.client.model.ApiRef;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;
import org.mule.tck.AppRunner.Response;
import org.mule.util.AttributeEvaluator;

/**
 * validate-client over HTTP, online against the platform (blocking and non-blocking flows, basic
 * authentication) and offline from the clients database that contract polling filled.
 */
public class ValidateClientTestCase
{
    @ClassRule
    public static final Gateway gateway = new Gateway("app-1:secret-1:Shop", "app-2:secret-2:Other");

    @BeforeClass
    public static void contracts()
    {
        for (String api : new String[] {"orders", "orders-non-blocking", "orders-basic"})
        {
            gateway.platform.addContract(gateway.versionId(api), "app-1", null);
        }
    }

    private static String error(String error, String description)
    {
        // Builds the error body exactly, spaces included: ("missing_client", "client_id is
        // missing") gives { "error": "missing_client", "description": "client_id is missing" }.
        return "{ \"error\": \"" + error + "\", \"description\": \"" + description + "\" }";
    }

    @Test
    public void validatesOnlineThenOfflineFromTheClientsDatabase() throws Exception
    {
        // Counting authorize requests before and after shows that one valid request makes exactly
        // one call to the platform.
        int authorizations = gateway.platform.requestCount("authorize");
        Response valid = gateway.app.get("/client/validated?client_id=app-1&client_secret=secret-1");
        assertEquals(valid.body, 200, valid.status);
        assertTrue(valid.body, valid.body.endsWith("(app-1)"));
        assertEquals(authorizations + 1, gateway.platform.requestCount("authorize"));

        assertRefused(gateway.app.get("/client/validated?client_secret=secret-1"), error("missing_client", "client_id is missing"));
        assertRefused(gateway.app.get("/client/validated?client_id=app-1&client_secret=wrong"), error("invalid_client", "wrong client_id or client_secret"));
        // app-2 passes its own secret but has no contract for orders, and gets the same refusal as
        // a wrong secret.
        assertRefused(gateway.app.get("/client/validated?client_id=app-2&client_secret=secret-2"), error("invalid_client", "wrong client_id or client_secret"));

        gateway.platform.addPolicy(gateway.versionId("orders"), "client-id-enforcement", "<policy requiresContracts=\"true\"/>");
        gateway.pollPolicies();
        gateway.pollContracts();
        gateway.platform.outage(503, 60000, null);
        try
        {
            // Offline the reply carries the client name Shop from the clients database; online it
            // ended with only (app-1).
            assertEquals("hello Shop (app-1)", gateway.app.get("/client/validated?client_id=app-1&client_secret=secret-1").body);
            assertRefused(gateway.app.get("/client/validated?client_id=app-1&client_secret=wrong"), error("invalid_client", "wrong client_id or client_secret"));
            assertRefused(gateway.app.get("/client/validated?client_id=app-2&client_secret=secret-2"), error("invalid_client", "wrong client_id or client_secret"));
        }
        finally
        {
            gateway.platform.outage(0, 0, null);
        }
    }

    @Test
    public void validatesOnlineInANonBlockingFlow() throws Exception
    {
        // The non-blocking flow replies without the client name.
        assertEquals("hello app-1", gateway.app.get("/client/validated/non-blocking?client_id=app-1&client_secret=secret-1").body);
        assertRefused(gateway.app.get("/client/validated/non-blocking?client_id=app-1&client_secret=wrong"), error("invalid_client", "wrong client_id or client_secret"));
    }

    @Test
    public void takesBasicCredentialsAndAsksForThem() throws Exception
    {
        assertEquals("hello app-1", gateway.app.get("/client/basic", "Authorization", basic("app-1:secret-1")).body);

        Response wrong = gateway.app.get("/client/basic", "Authorization", basic("app-1:wrong"));
        assertRefused(wrong, error("invalid_client", "wrong client_id or client_secret"));
        assertEquals("Basic realm=\"orders\"", wrong.header("WWW-Authenticate"));

        // With no Authorization header at all, the reply is still 401 and still carries the
        // challenge.
        Response missing = gateway.app.get("/client/basic");
        assertEquals(401, missing.status);
        assertEquals("Basic realm=\"orders\"", missing.header("WWW-Authenticate"));
    }

    /** An online validation names the client from the clients database when the app has one. */
    @Test
    public void onlineValidationNamesTheClientFromTheDatabase() throws Exception
    {
        gateway.platform.addPolicy(gateway.versionId("orders-basic"), "client-id-enforcement", "<policy requiresContracts=\"true\"/>");
        gateway.pollPolicies();
        gateway.pollContracts();
        MuleContext context = gateway.app.getContext();
        Flow flow = context.getRegistry().lookupObject("validated-basic");
        MuleEvent event = new DefaultMuleEvent(new DefaultMuleMessage("", context), flow);
        ApiRef apiRef = ApiRef.getApiRefFromEvent(event);
        // Built with a client id, no secret, and the fixture's REST client.
        APIPlatformValidateClientFilter filter = new APIPlatformValidateClientFilter(new AttributeEvaluator("app-1"), null, gateway.restClient);
        APIPlatformValidateClientValidationKey key = new APIPlatformValidateClientValidationKey(apiRef, "app-1", null);
        // The database exists only because the contract-requiring policy and both polls above have
        // run for orders-basic.
        assertTrue(filter.isDatabaseInContext(event, key));

        assertTrue(filter.validate(event, key, true));
        // The name is read from the invocation property that validation set on the event.
        assertEquals("Shop", event.getMessage().getInvocationProperty("_clientName"));
    }

    /** A key without a secret and one with a secret for the same client are told apart both ways. */
    @Test
    public void validationKeysWithAndWithoutSecretDiffer() throws Exception
    {
        ApiRef apiRef = new ApiRef(1, 2, "org");
        APIPlatformValidateClientValidationKey withSecret = new APIPlatformValidateClientValidationKey(apiRef, "app-1", "secret-1");
        APIPlatformValidateClientValidationKey withoutSecret = new APIPlatformValidateClientValidationKey(apiRef, "app-1", null);
        assertFalse(withSecret.equals(withoutSecret));
        assertFalse(withoutSecret.equals(withSecret));
    }

    private static void assertRefused(Response response, String message)
    {
        assertEquals(response.body, 401, response.status);
        assertEquals(message, response.body);
    }

    private static String basic(String credentials)
    {
        // getBytes uses the platform default charset, which is enough for these ASCII credentials;
        // "app-1:secret-1" becomes "Basic " plus its Base64 form.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }
}
