/*
 * Unit tests for the JSON threat policy: each test builds a small policy with every limit at two
 * or three, sends bodies through the shared assert helper and checks that a body right at a limit
 * passes while one just past it is refused. Refusals carry the error "invalid_json" and a
 * description the helper matches by its start.
 */
package com.garletia.module.threat;

import static com.garletia.module.threat.ThreatPolicyAssert.accepted;
import static com.garletia.module.threat.ThreatPolicyAssert.refused;

import org.junit.Test;

public class JSONThreatProtectionPolicyTestCase
{
    private static final String JSON = "application/json";

    /** Depth 2, 2 entries per object, names of 3, 2 elements per array, strings of 3. */
    private static JSONThreatProtectionPolicy policy()
    {
        JSONThreatProtectionPolicy policy = new JSONThreatProtectionPolicy();
        policy.setMaxContainerDepth(2);
        policy.setMaxObjectEntryCount(2);
        policy.setMaxObjectEntryNameLength(3);
        policy.setMaxArrayElementCount(2);
        policy.setMaxStringValueLength(3);
        return policy;
    }

    private static void refusedJson(String body, String description) throws Exception
    {
        refused(policy(), JSON, body, "invalid_json", description);
    }

    @Test
    public void eachLimitHoldsAtItsEdge() throws Exception
    {
        // At every edge at once: two entries, the name "abc" of 3, the string "xyz" of 3, an array
        // of two and depth 2 (object holding array).
        accepted(policy(), JSON, "{\"abc\":\"xyz\",\"b\":[1,\"abc\"]}");
        accepted(policy(), JSON, "[{\"a\":1,\"b\":2},{\"a\":1,\"b\":2}]");
        // Object in object in array is depth 3, one past the limit, even though the inner array is
        // empty.
        refusedJson("{\"a\":{\"b\":[]}}", "Container depth has been exceeded. Maximum allowed is: 2");
        refusedJson("{\"a\":1,\"b\":2,\"c\":3}", "Object entry count has been exceeded. Maximum allowed is: 2");
        refusedJson("{\"abcd\":1}", "Field name maximum length has been exceeded. Maximum allowed is: 3");
        refusedJson("[1,null,true]", "Array element count has been exceeded. Maximum allowed is: 2");
        refusedJson("{\"a\":\"abcd\"}", "String value length has been exceeded. Maximum allowed is: 3");
    }

    @Test
    public void nestedContainersCountOnceInTheirArray() throws Exception
    {
        accepted(policy(), JSON, "[[1,2],{\"a\":1,\"b\":2}]");
        // Each empty object counts as one array element, so three of them are one too many.
        refusedJson("[{},{},{}]", "Array element count has been exceeded. Maximum allowed is: 2");
        refusedJson("[[1],[2],[3]]", "Array element count has been exceeded. Maximum allowed is: 2");
    }

    @Test
    public void minusOneMeansNoLimit()
    {
        // A policy with no limits set takes 600 nested objects, four-element arrays and long names
        // and strings.
        StringBuilder deep = new StringBuilder();
        for (int i = 0; i < 600; i++)
        {
            deep.append("{\"a\":");
        }
        deep.append("[1,2,3,\"a long string value\"]");
        for (int i = 0; i < 600; i++)
        {
            // Closing each object adds two entries, so every object has three, and one name is 17
            // characters long.
            deep.append(",\"a long entry name\":0,\"c\":0}");
        }
        accepted(new JSONThreatProtectionPolicy(), JSON, deep.toString());
    }

    @Test
    public void onlyJsonContentTypesAreChecked() throws Exception
    {
        // A non-JSON or missing content type skips the check, so even this unterminated array
        // passes.
        accepted(policy(), "text/plain", "[1,2,3");
        accepted(policy(), null, "[1,2,3");
        // A "+json" media type with parameters is still checked.
        refused(policy(), "application/vnd.api+json; charset=UTF-8", "[1,2,3]", "invalid_json", "Array element count");
    }

    @Test
    public void unreadableBodyIsRefusedWithItsCause() throws Exception
    {
        refusedJson("{\"a\":}", "Unexpected character ('}'");
        // A payload that is not text is refused with its own description rather than parsed.
        refused(policy(), JSON, 42, "invalid_json", "Payload is not of type");
    }
}
