package com.garletia.module.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.mule.tck.AppRunner;
import org.mule.tck.AppRunner.Response;

/**
 * Through the launcher alone the entitlement check refuses, so the client's core extension stays
 * idle: no API is tracked, and validate-client refuses every request with invalid_api.
 */
public class EntitlementTestCase
{
    @Test
    public void validateClientRefusesEveryRequestBehindTheCheck() throws Exception
    {
        try (AppRunner app = new AppRunner("../examples/client.xml", "client.port"))
        {
            Response response = app.get("/client/validated?client_id=app-1&client_secret=secret-1");
            assertEquals(401, response.status);
            assertEquals("{ \"error\": \"invalid_api\", \"description\": \"Could not find API on API Manager\" }", response.body);
        }
    }
}
