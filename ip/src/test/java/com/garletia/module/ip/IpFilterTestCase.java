/*
 * Deploys examples/ip.xml and calls its flows over HTTP from 127.0.0.1. The tests check that the
 * whitelisted path reaches the flow and that the blacklisted one is refused with a 500 and a JSON
 * error. On the forwarded path, the first X-Forwarded-For entry decides, so the expected outcomes
 * depend on the lists in that configuration.
 */
package com.garletia.module.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.tck.AppRunner;
import org.mule.tck.AppRunner.Response;

/**
 * The example app's flows behind ip:filter, over HTTP from 127.0.0.1.
 */
public class IpFilterTestCase
{
    /**
     * The exact body expected for a refused or unparsable address, compared including its spacing.
     */
    private static final String INVALID = "{ \"error\": \"invalid_ip\", \"description\": \"The IP Address is invalid.\" }";
    private static AppRunner app;

    @BeforeClass
    public static void deploy() throws Exception
    {
        app = new AppRunner("../examples/ip.xml", "ip.port");
    }

    @AfterClass
    public static void undeploy()
    {
        app.close();
    }

    @Test
    public void whitelistedAddressReachesTheFlow() throws Exception
    {
        Response response = app.get("/ip/whitelisted");
        assertEquals(200, response.status);
        // The flow answers with the caller's socket address, so the prefix shows the request came
        // from 127.0.0.1.
        assertTrue(response.body, response.body.startsWith("welcome /127.0.0.1:"));
    }

    @Test
    public void blacklistedAddressIsRefused() throws Exception
    {
        Response response = app.get("/ip/blacklisted");
        assertEquals(500, response.status);
        assertEquals(INVALID, response.body);
    }

    @Test
    public void firstForwardedEntryDecides() throws Exception
    {
        assertEquals("forwarded for an allowed client", app.get("/ip/forwarded", "X-Forwarded-For", "10.1.2.3, 127.0.0.1").body);
        assertEquals("forwarded for an allowed client", app.get("/ip/forwarded", "X-Forwarded-For", "2001:db8::5").body);
        assertEquals(INVALID, app.get("/ip/forwarded", "X-Forwarded-For", "127.0.0.1, 10.1.2.3").body);
    }

    @Test
    public void malformedOrMissingAddressIsRefused() throws Exception
    {
        // 300 is out of range for an IPv4 byte, so the address is invalid and gets the same
        // refusal body.
        assertEquals(INVALID, app.get("/ip/forwarded", "X-Forwarded-For", "10.1.2.300").body);
        // With no header at all, the client's address cannot be identified, and the refusal
        // carries a different description.
        assertEquals("{ \"error\": \"invalid_ip\", \"description\": \"Unable to identify the Client's IP Address.\" }", app.get("/ip/forwarded").body);
    }
}
