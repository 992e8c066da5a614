/*
 * Helpers shared by the policy tests: they wrap a payload and content type in a message, run the
 * policy, and on refusal parse the violation the policy left as JSON and compare its error and the
 * start of its description.
 */
package com.garletia.module.threat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.mule.DefaultMuleMessage;
import org.mule.api.transport.PropertyScope;

/** Runs a policy on a message and checks its verdict; a refusal must leave a JSON error body. */
final class ThreatPolicyAssert
{
    private ThreatPolicyAssert()
    {
    }

    static DefaultMuleMessage message(Object payload, String contentType)
    {
        DefaultMuleMessage message = new DefaultMuleMessage(payload, null);
        // The content type is set as an inbound property, where the tests expect the policies to
        // look for it.
        message.setProperty("Content-Type", contentType, PropertyScope.INBOUND);
        return message;
    }

    static void accepted(ThreatProtectionPolicy policy, String contentType, String body)
    {
        assertTrue(body, policy.accept(message(body, contentType)));
    }

    static void refused(ThreatProtectionPolicy policy, String contentType, Object body, String error, String description) throws IOException
    {
        DefaultMuleMessage message = message(body, contentType);
        // String.valueOf lets a non-text body such as 42 label the assertion.
        assertFalse(String.valueOf(body), policy.accept(message));
        // The violation is read from an invocation property and must parse as JSON, or the test
        // fails here.
        JsonNode violation = new ObjectMapper().readTree((String) message.getInvocationProperty(ThreatProtection.THREAT_VIOLATION_MESSAGE_PROPERTY_NAME));
        assertEquals(error, violation.get("error").asText());
        // Only the prefix is compared, so callers may pass just "Array element count".
        assertTrue(violation.get("description").asText(), violation.get("description").asText().startsWith(description));
    }
}
