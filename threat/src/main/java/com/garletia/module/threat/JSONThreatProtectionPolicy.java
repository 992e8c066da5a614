/*
 * Screens JSON message bodies against configurable size and nesting limits before the message
 * continues. accept first checks the Content-Type header against a JSON media type pattern. It
 * then streams the payload through a Jackson parser token by token, tracking container depth,
 * field counts per object and, through a stack of ArrayThreatProtection trackers, element counts
 * per array. A limit breach, parse error or unsupported payload type stores a JSON error string on
 * the message under ThreatProtection.THREAT_VIOLATION_MESSAGE_PROPERTY_NAME and returns false.
 * Limits are set through the setters, where -1 disables a check, and a Rewindable payload is
 * rewound after every scan.
 */
package com.garletia.module.threat;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;

public class JSONThreatProtectionPolicy implements ThreatProtectionPolicy
{
    private static final Logger LOGGER = Logger.getLogger(JSONThreatProtectionPolicy.class);

    /**
     * Each limit defaults to -1, which turns its check off; the checks use strict greater-than, so
     * a limit of 3 still allows exactly 3.
     */
    private int maxContainerDepth = -1;
    private int maxObjectEntryCount = -1;
    private int maxObjectEntryNameLength = -1;
    private int maxArrayElementCount = -1;
    private int maxStringValueLength = -1;

    protected static Pattern contentTypePattern = Pattern.compile("([^\\ \\/]+|\\*)\\/((\\*\\+)|([^\\ \\/]+\\+)){0,1}json(;(.)+){0,1}", Pattern.CASE_INSENSITIVE);

    public JSONThreatProtectionPolicy()
    {

    }

    /**
     * Returns true when the message may pass and false when a check failed, in which case the
     * error description is left on the message as an invocation property.
     */
    public boolean accept(MuleMessage muleMessage)
    {
        // With no Content-Type header the body is not inspected at all and the message passes.
        if (muleMessage.getInboundProperty("Content-Type") == null)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("The content type '" + null + "' is not processed by JSON threat protection policy");
            }
            return true;
        }
        String contentType = muleMessage.getInboundProperty("Content-Type").toString();
        // matches() must cover the whole header, so a value like "application/jsonx" fails and is
        // let through unscanned.
        Matcher matcher = contentTypePattern.matcher(contentType);
        if (!matcher.matches())
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("The content type '" + contentType + "' is not processed by JSON threat protection policy");
            }
            return true;
        }

        JsonFactory jsonFactory = new JsonFactory();
        JsonParser p = null;
        // Counts objects and arrays alike, so it doubles as the index into objectEntryCount for
        // the innermost open container.
        int containerDepth = 0;
        // Entry count per container depth, starting with 512 levels and grown as nesting deepens
        int[] objectEntryCount = new int[512];
        // One tracker per open array, innermost on top; it is empty whenever the current token is
        // outside any array.
        Stack<ArrayThreatProtection> arrayProtectionStack = new Stack<ArrayThreatProtection>();
        try
        {
            p = createParser(muleMessage, jsonFactory);
            for (JsonToken t = p.nextToken(); t != null; t = p.nextToken())
            {
                if (t == JsonToken.START_OBJECT || t == JsonToken.START_ARRAY)
                {
                    // Depth is raised before verifyMaxContainerDepth so the new container itself
                    // counts: with a limit of 2, the array in {"a":[{}]} passes, but the object
                    // inside it reaches depth 3 and fails.
                    containerDepth++;

                    if (t == JsonToken.START_OBJECT)
                    {
                        // Grows the array on demand, doubling it, e.g. depth 512 with length 512
                        // yields a new length of 1024, so the index below stays in range.
                        if (containerDepth >= objectEntryCount.length)
                        {
                            objectEntryCount = Arrays.copyOf(objectEntryCount, Math.max(containerDepth + 1, objectEntryCount.length * 2));
                        }
                        // The slot may still hold the count of an earlier sibling object at the
                        // same depth, so it is cleared for the new object.
                        objectEntryCount[containerDepth] = 0;
                        // An object inside an array counts once as an element; addObjectDepth then
                        // stops the scalars inside that object from counting toward the array.
                        if (!arrayProtectionStack.isEmpty())
                        {
                            ArrayThreatProtection arrayThreatProtection = arrayProtectionStack.peek();
                            arrayThreatProtection.increaseAndVerifyLength();
                            arrayThreatProtection.addObjectDepth();
                        }
                    }
                    if (t == JsonToken.START_ARRAY)
                    {
                        // An array inside an array counts as one element of the enclosing one.
                        if (!arrayProtectionStack.isEmpty())
                        {
                            arrayProtectionStack.peek().increaseAndVerifyLength();
                        }
                        // The new array starts its own count; the tracker is popped again at its
                        // END_ARRAY.
                        arrayProtectionStack.push(new ArrayThreatProtection());
                    }

                    verifyMaxContainerDepth(containerDepth);
                }
                else if (t == JsonToken.FIELD_NAME)
                {
                    // FIELD_NAME only occurs inside objects, so the slot at the current depth
                    // belongs to the innermost object.
                    objectEntryCount[containerDepth]++;
                    verifyObjectEntryCount(objectEntryCount[containerDepth]);
                    verifyObjectEntryNameLength(p);
                }
                else if (t == JsonToken.END_ARRAY)
                {
                    if (!arrayProtectionStack.isEmpty())
                    {
                        arrayProtectionStack.pop();
                    }
                    // Closing either container kind lowers the shared depth that the START branch
                    // raised.
                    containerDepth--;
                }
                else if (t == JsonToken.END_OBJECT)
                {
                    if (!arrayProtectionStack.isEmpty())
                    {
                        // Leaving an object lets the enclosing array count its direct values
                        // again.
                        arrayProtectionStack.peek().removeObjectDepth();
                    }
                    containerDepth--;
                }
                else if (t == JsonToken.VALUE_STRING)
                {
                    if (!arrayProtectionStack.isEmpty())
                    {
                        arrayProtectionStack.peek().increaseAndVerifyLength();
                    }
                    // Every string value is length-checked, inside an array or not; field names
                    // arrive as FIELD_NAME and are checked by verifyObjectEntryNameLength instead.
                    verifyStringLength(p);
                }
                else if (!arrayProtectionStack.isEmpty())
                {
                    // Scalars outside arrays carry no limit, so they only matter here as array
                    // elements.
                    if (t == JsonToken.VALUE_FALSE || t == JsonToken.VALUE_NULL || t == JsonToken.VALUE_EMBEDDED_OBJECT || t == JsonToken.VALUE_NUMBER_FLOAT || t == JsonToken.VALUE_NUMBER_INT || t == JsonToken.VALUE_TRUE)
                    {
                        arrayProtectionStack.peek().increaseAndVerifyLength();
                    }
                }
            }
        }
        catch (JsonParseException pe)
        {
            // JsonParseException is a subclass of IOException, so this catch must stay ahead of
            // the IOException catch.
            LOGGER.info(pe.getMessage());
            muleMessage.setInvocationProperty(ThreatProtection.THREAT_VIOLATION_MESSAGE_PROPERTY_NAME, "{ \"error\": \"invalid_json\", \"description\": \"" + StringEscapeUtils.escapeJson(pe.getMessage()) + "\" }");
            return false;
        }
        catch (ThreatProtectionViolationException tpve)
        {
            LOGGER.info(tpve.getMessage());
            muleMessage.setInvocationProperty(ThreatProtection.THREAT_VIOLATION_MESSAGE_PROPERTY_NAME, "{ \"error\": \"invalid_json\", \"description\": \"" + StringEscapeUtils.escapeJson(tpve.getMessage()) + "\" }");
            return false;
        }
        catch (IllegalArgumentException iae)
        {
            // Raised by createParser when the payload is not an InputStream, byte array or String.
            LOGGER.info(iae.getMessage());
            muleMessage.setInvocationProperty(ThreatProtection.THREAT_VIOLATION_MESSAGE_PROPERTY_NAME, "{ \"error\": \"invalid_json\", \"description\": \"" + StringEscapeUtils.escapeJson(iae.getMessage()) + "\" }");
            return false;
        }
        catch (IOException ioe)
        {
            // Unlike the other failures, read errors are logged at error level with the stack
            // trace.
            LOGGER.error("IO error: " + ioe.getMessage(), ioe);
            muleMessage.setInvocationProperty(ThreatProtection.THREAT_VIOLATION_MESSAGE_PROPERTY_NAME, "{ \"error\": \"invalid_json\", \"description\": \"" + StringEscapeUtils.escapeJson(ioe.getMessage()) + "\" }");
            return false;
        }
        finally
        {
            // Runs on every return path, so the parser is closed and the payload restored whether
            // the scan passed or failed.
            if (p != null)
            {
                try
                {
                    p.close();
                }
                catch (IOException ioe)
                {
                    LOGGER.error("IO error: " + ioe.getMessage(), ioe);
                }
            }
            restorePayload(muleMessage);
        }
        return true;
    }

    /**
     * Inner class, so each tracker reads the enclosing policy's maxArrayElementCount. For
     * [1,{"a":2,"b":3},[4,5]] the outer tracker counts 1, the object and the inner array, giving
     * 3, and the inner tracker counts 2.
     */
    private class ArrayThreatProtection
    {
        private int length;
        private int objectDepth;

        /**
         * Inside a nested object (objectDepth above 0) values do not add to the length, yet the
         * limit is still re-checked on each call.
         */
        public void increaseAndVerifyLength() throws ThreatProtectionViolationException
        {
            if (objectDepth == 0)
            {
                length++;
            }
            if (maxArrayElementCount != -1)
            {
                if (length > maxArrayElementCount)
                {
                    throw new ThreatProtectionViolationException("Array element count has been exceeded. Maximum allowed is: " + Integer.toString(maxArrayElementCount));
                }
            }
        }

        /**
         * Paired with removeObjectDepth so that objects nested inside objects within the array are
         * tracked as one level count.
         */
        public void addObjectDepth()
        {
            objectDepth++;
        }

        public void removeObjectDepth()
        {
            objectDepth--;
        }
    }

    private void verifyStringLength(JsonParser p) throws ThreatProtectionViolationException, IOException
    {
        if (maxStringValueLength != -1)
        {
            // Compares the decoded value's length in UTF-16 characters, not its byte size in the
            // payload.
            if (p.getValueAsString().length() > maxStringValueLength)
            {
                throw new ThreatProtectionViolationException("String value length has been exceeded. Maximum allowed is: " + Integer.toString(maxStringValueLength));
            }
        }
    }

    private void verifyObjectEntryNameLength(JsonParser p) throws ThreatProtectionViolationException, IOException
    {
        if (maxObjectEntryNameLength != -1)
        {
            // Uses the name of the FIELD_NAME token just read.
            if (p.getCurrentName().length() > maxObjectEntryNameLength)
            {
                throw new ThreatProtectionViolationException("Field name maximum length has been exceeded. Maximum allowed is: " + Integer.toString(maxObjectEntryNameLength));
            }
        }
    }

    private void verifyMaxContainerDepth(int containerDepth) throws ThreatProtectionViolationException
    {
        if (maxContainerDepth != -1)
        {
            // Receives the depth after the new container was counted.
            if (containerDepth > maxContainerDepth)
            {
                throw new ThreatProtectionViolationException("Container depth has been exceeded. Maximum allowed is: " + Integer.toString(maxContainerDepth));
            }
        }
    }

    private void verifyObjectEntryCount(int objectEntryCount) throws ThreatProtectionViolationException
    {
        if (maxObjectEntryCount != -1)
        {
            if (objectEntryCount > maxObjectEntryCount)
            {
                throw new ThreatProtectionViolationException("Object entry count has been exceeded. Maximum allowed is: " + Integer.toString(maxObjectEntryCount));
            }
        }
    }

    /**
     * Builds a parser for the three supported payload types and throws IllegalArgumentException
     * for any other type.
     */
    private JsonParser createParser(MuleMessage muleMessage, JsonFactory jsonFactory) throws IOException, IllegalArgumentException
    {
        JsonParser p;
        if (muleMessage.getPayload() instanceof java.io.InputStream)
        {
            // The stream is wrapped and installed as the payload before parsing, so restorePayload
            // later finds the wrapper on the message.
            RewindableInputStream rewindableInputStream = new RewindableInputStream((InputStream) muleMessage.getPayload());
            muleMessage.setPayload(rewindableInputStream, muleMessage.getDataType());
            p = jsonFactory.createParser(rewindableInputStream);
        }
        else if (muleMessage.getPayload() instanceof byte[])
        {
            // Byte array and String payloads are parsed directly and the payload is left as it is.
            p = jsonFactory.createParser((byte[]) muleMessage.getPayload());
        }
        else if (muleMessage.getPayload() instanceof java.lang.String)
        {
            p = jsonFactory.createParser((String) muleMessage.getPayload());
        }
        else
        {
            throw new IllegalArgumentException("Payload is not of type java.io.InputStream, java.lang.String not byte array. Unable to protect payload.");
        }

        return p;
    }

    /**
     * The setters take effect on the next accept call; -1 turns the check off.
     */
    public void setMaxContainerDepth(int maxContainerDepth)
    {
        this.maxContainerDepth = maxContainerDepth;
    }

    public void setMaxObjectEntryCount(int maxObjectEntryCount)
    {
        this.maxObjectEntryCount = maxObjectEntryCount;
    }

    public void setMaxObjectEntryNameLength(int maxObjectEntryNameLength)
    {
        this.maxObjectEntryNameLength = maxObjectEntryNameLength;
    }

    public void setMaxArrayElementCount(int maxArrayElementCount)
    {
        this.maxArrayElementCount = maxArrayElementCount;
    }

    public void setMaxStringValueLength(int maxStringValueLength)
    {
        this.maxStringValueLength = maxStringValueLength;
    }

    private void restorePayload(MuleMessage muleMessage)
    {
        // Calls rewind on a Rewindable payload, whose stream the scan has just consumed; other
        // payload types are left unchanged.
        if (muleMessage.getPayload() instanceof Rewindable)
        {
            ((Rewindable) muleMessage.getPayload()).rewind();
        }
    }
}
