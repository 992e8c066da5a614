/*
 * Screens XML message bodies against configurable structure and size limits. accept checks the
 * Content-Type header against an XML media type pattern, then reads the payload with a coalescing
 * StAX reader from Mule's secure factories, filtered to skip whitespace-only events. A stack of
 * child counts tracks nesting while element, attribute, text and comment events are checked
 * against the limits. A breach or parse error stores a JSON error string on the message under
 * ThreatProtection.THREAT_VIOLATION_MESSAGE_PROPERTY_NAME and returns false. In the finally block
 * the reader is closed and a stream reader or Rewindable payload is reset.
 */
package com.garletia.module.threat;

import com.ctc.wstx.exc.WstxLazyException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.module.xml.stax.ReversibleXMLStreamReader;
import org.mule.util.xmlsecurity.XMLSecureFactories;

public class XMLThreatProtectionPolicy implements ThreatProtectionPolicy
{
    private static final Logger LOGGER = Logger.getLogger(XMLThreatProtectionPolicy.class);

    /**
     * Each limit defaults to -1, which disables its check; the checks use strict greater-than.
     */
    private int maxNodeDepth = -1;
    private int maxAttributeCountPerElement = -1;
    private int maxChildCount = -1;
    private int maxTextLength = -1;
    private int maxAttributeLength = -1;
    private int maxCommentLength = -1;

    /**
     * Same shape as the JSON pattern with xml as the subtype suffix: "text/xml", "application/xml"
     * and "application/soap+xml; charset=utf-8" match.
     */
    protected static Pattern contentTypePattern = Pattern.compile("([^\\ \\/]+|\\*)\\/((\\*\\+)|([^\\ \\/]+\\+)){0,1}xml(;(.)+){0,1}", Pattern.CASE_INSENSITIVE);

    /**
     * Returns true when the message may pass, including when there is no Content-Type header or it
     * is not an XML type, and false once a check or parse fails.
     */
    public boolean accept(MuleMessage muleMessage)
    {
        if (muleMessage.getInboundProperty("Content-Type") == null)
        {
            LOGGER.debug("The content type '" + null + "' is not processed by XML threat protection policy");
            return true;
        }
        String contentType = muleMessage.getInboundProperty("Content-Type").toString();
        Matcher matcher = contentTypePattern.matcher(contentType);
        if (!matcher.matches())
        {
            LOGGER.debug("The content type '" + contentType + "' is not processed by XML threat protection policy");
            return true;
        }

        XMLStreamReader xmlsr = null;
        // Holds one child count per open element, innermost on top, so its size equals the current
        // element depth.
        Stack<Integer> nodeStack = new Stack<Integer>();

        XMLInputFactory xmlif = XMLSecureFactories.createDefault().getXMLInputFactory();
        // Coalescing merges adjacent character data into one CHARACTERS event, so the text length
        // check sees the whole run rather than parser-sized chunks.
        xmlif.setProperty(XMLInputFactory.IS_COALESCING, true);

        try
        {

            xmlsr = createParser(muleMessage, xmlif);
            while (xmlsr.hasNext())
            {
                int token = xmlsr.next();
                switch (token)
                {
                    case XMLStreamConstants.START_ELEMENT:
                        // The root element has no parent to count it against, so only later
                        // elements raise a parent's child count.
                        if (!nodeStack.isEmpty())
                        {
                            Integer childCount = nodeStack.pop();
                            // For <a><b/><c/></a> the count on a becomes 1 at b and 2 at c, so a
                            // limit of 1 rejects at c.
                            childCount++;
                            nodeStack.push(childCount);
                            verifyChildCount(childCount);
                        }
                        // The new element starts with no children; pushing before the depth check
                        // makes it count, so with a limit of 2 the element c in <a><b><c/></b></a>
                        // fails.
                        nodeStack.push(0);

                        verifyNodeDepth(nodeStack.size());
                        verifyAttributeCount(xmlsr.getAttributeCount());
                        // The count is checked before any value, then each attribute value's
                        // length on its own.
                        for (int i = 0; i < xmlsr.getAttributeCount(); i++)
                        {
                            verifyAttributeLength(xmlsr.getAttributeValue(i).length());
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if (!nodeStack.isEmpty())
                        {
                            nodeStack.pop();
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        // Whitespace-only runs never get here because of the filter installed in
                        // createParser.
                        verifyTextLength(xmlsr.getTextLength());
                        break;
                    case XMLStreamConstants.COMMENT:
                        verifyCommentLength(xmlsr.getTextLength());
                        break;
                }
            }
        }
        catch (ThreatProtectionViolationException | WstxLazyException | IOException | XMLStreamException e)
        {
            LOGGER.info(e.getMessage());
            muleMessage.setInvocationProperty(ThreatProtection.THREAT_VIOLATION_MESSAGE_PROPERTY_NAME, "{ \"error\": \"invalid_xml\", \"description\": \"" + StringEscapeUtils.escapeJson(e.getMessage()) + "\" }");
            return false;
        }
        finally
        {
            // Runs on every return path, closing the reader and restoring the payload whether the
            // scan passed or failed.
            if (xmlsr != null)
            {
                try
                {
                    xmlsr.close();
                }
                catch (XMLStreamException e)
                {
                    LOGGER.error(e.getMessage());
                }
            }

            restorePayload(muleMessage);
        }
        return true;
    }

    /**
     * The setters take effect on the next accept call; -1 turns the check off.
     */
    public void setMaxNodeDepth(int maxNodeDepth)
    {
        this.maxNodeDepth = maxNodeDepth;
    }

    public void setMaxAttributeCountPerElement(int maxAttributeCountPerElement)
    {
        this.maxAttributeCountPerElement = maxAttributeCountPerElement;
    }

    public void setMaxChildCount(int maxChildCount)
    {
        this.maxChildCount = maxChildCount;
    }

    public void setMaxTextLength(int maxTextLength)
    {
        this.maxTextLength = maxTextLength;
    }

    public void setMaxAttributeLength(int maxAttributeLength)
    {
        this.maxAttributeLength = maxAttributeLength;
    }

    public void setMaxCommentLength(int maxCommentLength)
    {
        this.maxCommentLength = maxCommentLength;
    }

    /**
     * Turns the payload into a stream reader and wraps the result in a filtered reader;
     * unsupported payload types throw IllegalArgumentException.
     */
    private XMLStreamReader createParser(MuleMessage muleMessage, XMLInputFactory xmlif) throws IOException, IllegalArgumentException, XMLStreamException
    {
        XMLStreamReader xmlsr;
        if (muleMessage.getPayload() instanceof XMLStreamReader)
        {
            xmlsr = (XMLStreamReader) muleMessage.getPayload();
            // A plain reader payload is wrapped in a tracking ReversibleXMLStreamReader and put
            // back on the message, so restorePayload can reset it after the scan consumes its
            // events.
            if (!(xmlsr instanceof ReversibleXMLStreamReader))
            {
                xmlsr = new ReversibleXMLStreamReader(xmlsr);
                ((ReversibleXMLStreamReader) xmlsr).setTracking(true);
                muleMessage.setPayload(xmlsr, muleMessage.getDataType());
            }
        }
        else if (muleMessage.getPayload() instanceof byte[])
        {
            // Byte array and String payloads are read from new streams, leaving the payload itself
            // unchanged.
            xmlsr = xmlif.createXMLStreamReader(new ByteArrayInputStream((byte[]) muleMessage.getPayload()));
        }
        else if (muleMessage.getPayload() instanceof java.io.InputStream)
        {
            // The stream is wrapped and installed as the payload before reading, so restorePayload
            // later finds the wrapper on the message.
            RewindableInputStream rewindableInputStream = new RewindableInputStream((InputStream) muleMessage.getPayload());
            muleMessage.setPayload(rewindableInputStream, muleMessage.getDataType());
            xmlsr = xmlif.createXMLStreamReader(rewindableInputStream);
        }
        else if (muleMessage.getPayload() instanceof java.lang.String)
        {
            xmlsr = xmlif.createXMLStreamReader(IOUtils.toInputStream((String) muleMessage.getPayload()));
        }
        else
        {
            throw new IllegalArgumentException("Payload is not of type javax.xml.stream.XMLStreamReader,java.io.InputStream, nor java.lang.String. Unable to protect payload.");
        }

        xmlsr = xmlif.createFilteredReader(xmlsr, new StreamFilter()
        {
            public boolean accept(XMLStreamReader reader)
            {
                // isWhiteSpace is true only for whitespace-only text, so indentation between
                // elements is dropped while every other event passes.
                return !reader.isWhiteSpace();
            }
        });
        return xmlsr;
    }

    private void verifyNodeDepth(int nodeDepth) throws ThreatProtectionViolationException
    {
        if (maxNodeDepth != -1)
        {
            // Receives the stack size after the new element was pushed.
            if (nodeDepth > maxNodeDepth)
            {
                throw new ThreatProtectionViolationException("Node depth count has been exceeded. Maximum allowed is: " + Integer.toString(maxNodeDepth));
            }
        }
    }

    private void verifyAttributeCount(int attributeCount) throws ThreatProtectionViolationException
    {
        if (maxAttributeCountPerElement != -1)
        {
            if (attributeCount > maxAttributeCountPerElement)
            {
                throw new ThreatProtectionViolationException("Attribute count has been exceeded. Maximum allowed is: " + Integer.toString(maxAttributeCountPerElement));
            }
        }
    }

    private void verifyChildCount(int childCount) throws ThreatProtectionViolationException
    {
        if (maxChildCount != -1)
        {
            // Receives a parent's running child count, so the check fires on the first child past
            // the limit.
            if (childCount > maxChildCount)
            {
                throw new ThreatProtectionViolationException("Child count has been exceeded. Maximum allowed is: " + Integer.toString(maxChildCount));
            }
        }
    }


    private void verifyTextLength(int textLength) throws ThreatProtectionViolationException
    {
        if (maxTextLength != -1)
        {
            // Because of coalescing this is the length of a whole run of adjacent character data.
            if (textLength > maxTextLength)
            {
                throw new ThreatProtectionViolationException("Text length has been exceeded. Maximum allowed is: " + Integer.toString(maxTextLength));
            }
        }
    }

    private void verifyAttributeLength(int attrLength) throws ThreatProtectionViolationException
    {
        if (maxAttributeLength != -1)
        {
            if (attrLength > maxAttributeLength)
            {
                throw new ThreatProtectionViolationException("Attribute value length has been exceeded. Maximum allowed is: " + Integer.toString(maxAttributeLength));
            }
        }
    }


    private void verifyCommentLength(int commLength) throws ThreatProtectionViolationException
    {
        if (maxCommentLength != -1)
        {
            if (commLength > maxCommentLength)
            {
                throw new ThreatProtectionViolationException("Comment length has been exceeded. Maximum allowed is: " + Integer.toString(maxCommentLength));
            }
        }
    }

    private void restorePayload(MuleMessage muleMessage)
    {
        // A reversible reader payload is reset and a Rewindable payload is rewound; other payload
        // types are left unchanged.
        if (muleMessage.getPayload() instanceof ReversibleXMLStreamReader)
        {
            ((ReversibleXMLStreamReader) muleMessage.getPayload()).reset();
        }
        if (muleMessage.getPayload() instanceof Rewindable)
        {
            ((Rewindable) muleMessage.getPayload()).rewind();
        }
    }
}
