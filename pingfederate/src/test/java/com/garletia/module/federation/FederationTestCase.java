/*
 * Starts the token service, registers a client with it, and puts its base URL in the tokens.url
 * system property before deploying examples/federation.xml. Each test loops over a blocking path
 * and its /non-blocking twin and issues tokens through issue(). It checks the status, body and X-
 * headers of the response, and how many validations the service counted. Teardown closes the app,
 * stops the service and clears the property.
 */
package com.garletia.module.federation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.tck.AppRunner;
import org.mule.tck.AppRunner.Response;

import replacement.tokens.TokenService;

/**
 * The example app's flows behind oauth2:validate, openam:validate and pingfederate:validate,
 * blocking and non-blocking, against the token service replacement.
 */
public class FederationTestCase
{
    /**
     * Appended to each policy path: the empty string selects the blocking flow, and the second
     * value selects its non-blocking variant.
     */
    private static final String[] MODES = {"", "/non-blocking"};
    /**
     * The WWW-Authenticate values expected on refusals, one per policy.
     */
    private static final String OAUTH2_REALM = "Bearer realm=\"OAuth2 Client Realm\"";
    private static final String OPENAM_REALM = "Bearer realm=\"OpenAM Client Realm\"";
    private static final String PING_FEDERATE_REALM = "Bearer realm=\"Ping Federate Client Realm\"";

    private static TokenService tokens;
    private static AppRunner app;

    @BeforeClass
    public static void deploy() throws Exception
    {
        tokens = TokenService.start(0);
        tokens.registerClient("gateway", "gateway-secret");
        // Set before the AppRunner is created, so the property already exists when the
        // configuration is loaded.
        System.setProperty("tokens.url", tokens.getBaseUrl());
        app = new AppRunner("../examples/federation.xml", "federation.port");
    }

    @AfterClass
    public static void undeploy()
    {
        app.close();
        tokens.stop();
        System.clearProperty("tokens.url");
    }

    /**
     * Issues a token for user bob with the given client, scope and expires_in, and returns only
     * its access_token field; expires_in 0 is used to get a token that is already expired.
     */
    private static String issue(String clientId, String scope, int expiresIn)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("client_id", clientId);
        params.put("scope", scope);
        params.put("username", "bob");
        params.put("expires_in", expiresIn);
        return (String) tokens.issueToken(params).get("access_token");
    }

    @Test
    public void oauth2ValidTokenRunsTheFlow() throws Exception
    {
        for (String mode : MODES)
        {
            Response response = app.get("/oauth2" + mode + "?access_token=" + issue("web", "read write", 3600));
            assertEquals(mode, "200 hello bob", response.toString());
            // The token's fields come back as X-AGW- headers, but expires_in must not.
            assertEquals("bob", response.header("X-AGW-username"));
            assertEquals("web", response.header("X-AGW-client_id"));
            assertEquals("read write", response.header("X-AGW-scope"));
            assertNull(response.header("X-AGW-expires_in"));
        }
    }

    @Test
    public void openAMValidTokenRunsTheFlow() throws Exception
    {
        for (String mode : MODES)
        {
            Response response = app.get("/openam" + mode, "Authorization", "Bearer " + issue("web", "write read", 3600));
            assertEquals(mode, "200 hello bob", response.toString());
            assertEquals("bob", response.header("X-AGW-username"));
            // Unlike the OAuth2 path, the OpenAM path must not return the scope as a header.
            assertNull(response.header("X-AGW-scope"));
        }
    }

    @Test
    public void pingFederateValidTokenRunsTheFlow() throws Exception
    {
        for (String mode : MODES)
        {
            Response response = app.get("/pingfederate" + mode, "Authorization", "Bearer " + issue("web", "read", 3600));
            // The body also names the client, and the subject appears under both the X-AGW- and
            // X-PingFederate- prefixes.
            assertEquals(mode, "200 hello bob of web", response.toString());
            assertEquals("bob", response.header("X-AGW-sub"));
            assertEquals("bob", response.header("X-PingFederate-sub"));
            assertEquals("web", response.header("X-PingFederate-client_id"));
        }
    }

    @Test
    public void refusalsCarryTheStatusErrorAndRealm() throws Exception
    {
        for (String mode : MODES)
        {
            Response missing = app.get("/oauth2" + mode);
            assertEquals(400, missing.status);
            assertTrue(missing.body, missing.body.contains("The required parameter access token is missing."));
            assertEquals(OAUTH2_REALM, missing.header("WWW-Authenticate"));

            // A token sent both as a query parameter and in the Authorization header is refused
            // with 400.
            Response both = app.get("/oauth2" + mode + "?access_token=abc", "Authorization", "Bearer abc");
            assertEquals(400, both.status);
            assertTrue(both.body, both.body.contains("both, as a query param, and as an Authorization header"));

            // the provider's own status and body pass through
            Response unknown = app.get("/oauth2" + mode + "?access_token=unknown");
            assertEquals(401, unknown.status);
            assertTrue(unknown.body, unknown.body.contains("\"error\":\"invalid_token\""));

            // OpenAM answers 404 for an unknown token and 400 for an expired one: both become 401
            Response openAMUnknown = app.get("/openam" + mode + "?access_token=unknown");
            assertEquals(401, openAMUnknown.status);
            assertEquals(OPENAM_REALM, openAMUnknown.header("WWW-Authenticate"));
            // A token issued with expires_in 0 must also end as a 401.
            assertEquals(401, app.get("/openam" + mode + "?access_token=" + issue("web", "read", 0)).status);

            // PingFederate answers 400 for an unknown token: 401
            Response pingFederateUnknown = app.get("/pingfederate" + mode + "?access_token=unknown");
            assertEquals(401, pingFederateUnknown.status);
            assertTrue(pingFederateUnknown.body, pingFederateUnknown.body.contains("\"error\":\"invalid_grant\""));
            assertEquals(PING_FEDERATE_REALM, pingFederateUnknown.header("WWW-Authenticate"));
        }
    }

    @Test
    public void requiredScopeMustBeGrantedAsStringOrArray() throws Exception
    {
        String invalidScope = "{ \"error\": \"invalid_scope\", \"description\": \"The required scope read has been requested for that access token.\" }";
        for (String mode : MODES)
        {
            // This token grants only write, so both policies require read and answer 403, whether
            // the scopes arrive as one string or as an array.
            String token = issue("web", "write", 3600);
            // OAuth2 gives the scopes as one string, OpenAM as an array
            for (String policy : new String[] {"/oauth2", "/openam"})
            {
                Response response = app.get(policy + mode + "?access_token=" + token);
                assertEquals(policy + mode, 403, response.status);
                assertEquals(invalidScope, response.body);
            }
        }
    }

    @Test
    public void cachedTokenDoesNotReachTheTokenService() throws Exception
    {
        for (String mode : MODES)
        {
            String token = issue("web", "read", 3600);
            // Counted before the first request: two requests with the same token must cause
            // exactly one validation, with the second answered from the cache.
            int before = tokens.getValidationCount();
            assertEquals(200, app.get("/oauth2" + mode + "?access_token=" + token).status);
            assertEquals(200, app.get("/oauth2" + mode + "?access_token=" + token).status);
            assertEquals(mode, before + 1, tokens.getValidationCount());
        }
    }

    @Test
    public void expiredCacheEntryIsFetchedAgain() throws Exception
    {
        for (String mode : MODES)
        {
            String token = issue("web", "read", 2);
            int before = tokens.getValidationCount();
            assertEquals(200, app.get("/pingfederate" + mode + "?access_token=" + token).status);
            // Sleeping 1.1 s between two requests for a token issued with expires_in 2 must lead
            // to a second validation, so the cached entry has lapsed by then.
            Thread.sleep(1100);
            app.get("/pingfederate" + mode + "?access_token=" + token);
            assertEquals(mode, before + 2, tokens.getValidationCount());
        }
    }

    /**
     * The timeout fails the test instead of letting it hang if the non-blocking path never
     * answers.
     */
    @Test(timeout = 20000)
    public void failureInsideTheNonBlockingCallbackIsAnswered() throws Exception
    {
        // without any client_id in PingFederate's answer the policy fails while reading it
        Response response = app.get("/pingfederate/non-blocking?access_token=" + issue(null, "read", 3600));
        // The exception raised inside the callback must still come back to the caller as a 500
        // response.
        assertEquals(500, response.status);
    }
}
