/*
 * End-to-end tests that deploy the example app once for the whole class, POST bodies to its
 * protected flows and check that an allowed body comes back unchanged with status 200 while a
 * refused one gets status 500 and the exact violation JSON as its body.
 */
package com.garletia.module.threat;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.tck.AppRunner;
import org.mule.tck.AppRunner.Response;

/**
 * The example app's flows behind threat:protect, over HTTP; a body the policy lets
 * through is echoed whole by the flow.
 */
public class ThreatProtectionTestCase
{
    private static AppRunner app;

    @BeforeClass
    public static void deploy() throws Exception
    {
        // Shared by all tests, and closed once in undeploy after the last.
        app = new AppRunner("../examples/threat.xml", "threat.port");
    }

    @AfterClass
    public static void undeploy()
    {
        app.close();
    }

    private static void assertEcho(String path, String contentType, String body) throws Exception
    {
        Response response = app.request("POST", path, body, "Content-Type", contentType);
        assertEquals(200, response.status);
        assertEquals(body, response.body);
    }

    private static void assertRefused(String path, String contentType, String body, String violation) throws Exception
    {
        Response response = app.request("POST", path, body, "Content-Type", contentType);
        // A refusal must arrive as a 500 whose body is the violation text, byte for byte.
        assertEquals(500, response.status);
        assertEquals(violation, response.body);
    }

    @Test
    public void jsonPolicyChecksJsonBodies() throws Exception
    {
        assertEcho("/threat/json", "application/json", "{\"a\":[1,2,3],\"b\":{\"c\":\"hello\"}}");
        // The app allows three array elements, so four are refused.
        assertRefused("/threat/json", "application/json", "[1,2,3,4]",
            "{ \"error\": \"invalid_json\", \"description\": \"Array element count has been exceeded. Maximum allowed is: 3\" }");
        // The same four-element body is echoed when sent as plain text, since only JSON types are
        // checked.
        assertEcho("/threat/json", "text/plain", "[1,2,3,4]");
    }

    @Test
    public void xmlPolicyChecksXmlBodies() throws Exception
    {
        assertEcho("/threat/xml", "application/xml", "<a x=\"1\"><b>hi</b><!-- c --></a>");
        // Four nested elements against the app's depth of three.
        assertRefused("/threat/xml", "application/xml", "<a><b><c><d/></c></b></a>",
            "{ \"error\": \"invalid_xml\", \"description\": \"Node depth count has been exceeded. Maximum allowed is: 3\" }");
    }

    @Test
    public void byteArrayAndStringPayloadsReachTheFlowWhole() throws Exception
    {
        // The non-ASCII character shows that byte and string payloads reach the flow unchanged
        // after the check.
        assertEcho("/threat/json/bytes", "application/json", "{\"a\":[1,2,3],\"b\":\"caf\u00e9\"}");
        assertEcho("/threat/xml/string", "text/xml", "<a x=\"1\"><b>caf\u00e9</b></a>");
    }
}
