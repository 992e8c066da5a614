package com.garletia.modules.soapfault;

import org.apache.commons.lang3.StringEscapeUtils;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

/**
 * Wraps an error in a SOAP 1.1 fault, for APIs whose source is a web service.
 */
public class SoapFaultBuilder
{
    private static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";

    private final MuleContext muleContext;

    public SoapFaultBuilder(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    /** A fault with the code (e.g. "client") in the envelope's namespace and the payload as its string. */
    public String build(MuleMessage message, String faultCode, String payload)
    {
        return "<soap:Envelope xmlns:soap=\"" + ENVELOPE + "\"><soap:Body><soap:Fault>"
               + "<faultcode>soap:" + StringEscapeUtils.escapeXml10(faultCode) + "</faultcode>"
               + "<faultstring>" + StringEscapeUtils.escapeXml10(String.valueOf(payload)) + "</faultstring>"
               + "</soap:Fault></soap:Body></soap:Envelope>";
    }
}
