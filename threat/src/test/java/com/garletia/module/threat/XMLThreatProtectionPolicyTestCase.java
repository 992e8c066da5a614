/*
 * Unit tests for the XML threat policy with every limit at two or three: one body per limit just
 * past it, one body at every edge, and checks of content types, malformed input, and that stream
 * and reader payloads can still be read after the policy has consumed them.
 */
package com.garletia.module.threat;

import static com.garletia.module.threat.ThreatPolicyAssert.accepted;
import static com.garletia.module.threat.ThreatPolicyAssert.message;
import static com.garletia.module.threat.ThreatPolicyAssert.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.transformer.types.SimpleDataType;

public class XMLThreatProtectionPolicyTestCase
{
    private static final String XML = "application/xml";

    /** Depth 2, 2 attributes and 2 children per element, text, attribute values and comments of 3. */
    private static XMLThreatProtectionPolicy policy()
    {
        XMLThreatProtectionPolicy policy = new XMLThreatProtectionPolicy();
        policy.setMaxNodeDepth(2);
        policy.setMaxAttributeCountPerElement(2);
        policy.setMaxChildCount(2);
        policy.setMaxTextLength(3);
        policy.setMaxAttributeLength(3);
        policy.setMaxCommentLength(3);
        return policy;
    }

    private static void refusedXml(String body, String description) throws Exception
    {
        refused(policy(), XML, body, "invalid_xml", description);
    }

    @Test
    public void eachLimitHoldsAtItsEdge() throws Exception
    {
        // Two attributes, a value of 3, text of 3, a comment of 3 and two child elements; the
        // comment is not a third child, and the indentation text, longer than 3, is not refused.
        accepted(policy(), XML, "<a x=\"abc\" y=\"1\">\n    <b>xyz</b>\n    <!--abc-->\n    <b/>\n</a>");
        // Depth 3: a, b, c.
        refusedXml("<a><b><c/></b></a>", "Node depth count has been exceeded. Maximum allowed is: 2");
        refusedXml("<a x=\"1\" y=\"2\" z=\"3\"/>", "Attribute count has been exceeded. Maximum allowed is: 2");
        refusedXml("<a><b/><b/><b/></a>", "Child count has been exceeded. Maximum allowed is: 2");
        // Plain text "ab" and CDATA "cd" count together as 4.
        refusedXml("<a>ab<![CDATA[cd]]></a>", "Text length has been exceeded. Maximum allowed is: 3");
        refusedXml("<a x=\"abcd\"/>", "Attribute value length has been exceeded. Maximum allowed is: 3");
        refusedXml("<a><!--abcd--></a>", "Comment length has been exceeded. Maximum allowed is: 3");
    }

    @Test
    public void minusOneMeansNoLimit()
    {
        // With no limits set, long values, three attributes, depth four and three children all
        // pass.
        accepted(new XMLThreatProtectionPolicy(), XML, "<a x=\"a long value\" y=\"2\" z=\"3\"><b><c><d>a long text</d><d/><d/></c></b><!-- a long comment --></a>");
    }

    @Test
    public void onlyXmlContentTypesAreChecked() throws Exception
    {
        // An XML body under a JSON content type is not checked.
        accepted(policy(), "application/json", "<a><b><c/></b></a>");
        refused(policy(), "application/soap+xml; charset=UTF-8", "<a><b><c/></b></a>", "invalid_xml", "Node depth");
    }

    @Test
    public void malformedBodyOrEntityIsRefusedWithItsCause() throws Exception
    {
        refusedXml("<a><b></a>", "Unexpected close tag </a>; expected </b>.");
        // The entity declared in the DOCTYPE is reported as undeclared, so its reference is
        // refused rather than read.
        refusedXml("<!DOCTYPE a [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><a>&x;</a>", "Undeclared general entity \"x\"");
    }

    @Test
    public void streamPayloadIsReadAgainWithItsEncoding() throws Exception
    {
        String body = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9t\u00e9</a>";
        DefaultMuleMessage message = message(null, XML);
        // ISO-8859-1 bytes in a stream; the policy reads the stream, so the message must offer the
        // body again.
        message.setPayload(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)), new SimpleDataType<>(InputStream.class, XML, "ISO-8859-1"));
        assertTrue(policy().accept(message));
        // The body decodes back to "été" intact, so the encoding was kept on the replaced payload.
        assertEquals(body, message.getPayloadAsString());
    }

    @Test
    public void readerPayloadIsReplayedFromTheStart() throws Exception
    {
        // A stream reader payload is consumed by the check, so what is left afterwards must start
        // over from the first event.
        DefaultMuleMessage message = message(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader("<a x=\"1\"><b>hi</b><c/></a>")), XML);
        assertTrue(policy().accept(message));
        XMLStreamReader reader = (XMLStreamReader) message.getPayload();
        StringBuilder events = new StringBuilder();
        while (reader.hasNext())
        {
            int event = reader.next();
            events.append(event == XMLStreamConstants.START_ELEMENT ? "<" + reader.getLocalName() + reader.getAttributeCount()
                : event == XMLStreamConstants.CHARACTERS ? reader.getText() : event == XMLStreamConstants.END_ELEMENT ? "/" : "");
        }
        // Expected trace: a with one attribute, b with none, the text "hi", b's end, c with none,
        // c's end, then a's end.
        assertEquals("<a1<b0hi/<c0//", events.toString());
    }
}
