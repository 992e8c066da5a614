/*
 * Decides whether a message's client IP address passes a configured set of ranges, and is wired
 * into IpFilter as its filter. accept takes the address either from a configured expression or
 * from the inbound remote-address properties, checks its syntax, and then matches it against the
 * ranges in whitelist or blacklist mode. Each rejection stores a JSON error body in the invocation
 * property that IpFilter reads to build its exception. When an expression is set, setMuleContext
 * must have run before accept, because evaluation uses that context's expression manager.
 */
package com.garletia.module.ip;

import com.garletia.gateway.message.GatewayMessageUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.expression.ExpressionRuntimeException;
import org.mule.api.routing.filter.Filter;
import org.mule.util.StringUtils;

public class IpFilterPolicy implements Filter, MuleContextAware
{
    private static final Logger LOGGER = Logger.getLogger(IpFilterPolicy.class);
    private static final Pattern REMOTE_ADDRESS_PATTERN = Pattern.compile("([^/]*)/(.*):(.*)");

    /**
     * Without a setWhitelist call, the listed ranges are the only ones allowed.
     */
    private boolean whitelist = true;
    private Set<IPRange> ips = new HashSet<>();
    private String ipAddressExpression;
    private MuleContext muleContext;

    @Override
    public boolean accept(MuleMessage muleMessage)
    {

        String clientIp = null;

        // A configured expression replaces the request's remote address entirely. There is no
        // fallback if the expression yields nothing.
        if(! StringUtils.isEmpty(ipAddressExpression))
        {
            try
            {
                clientIp = extractIpFromExpression(muleMessage);
            }
            catch(ExpressionRuntimeException ere)
            {
                final String violationMessage = "Unable to extract IP from IP Address expression: "+ipAddressExpression+".Reason: "+ere.getMessage();
                // The body has the form { "error": "invalid_ip", "description": ... }, and
                // IpFilter passes the whole string as the text of the IpPolicyViolation.
                muleMessage.setInvocationProperty(IpFilter.IP_VIOLATION_MESSAGE_PROPERTY_NAME, "{ \"error\": \"invalid_ip\", \"description\": \"" + violationMessage + "\" }" );
                LOGGER.info(violationMessage);
                return false;
            }
        }
        else
        {
            clientIp = extractIpFromRequest(muleMessage);
        }

        // Rejects when no address is found, whichever way it was looked up.
        if (clientIp == null)
        {
            final String violationMessage = "Unable to identify the Client's IP Address.";
            muleMessage.setInvocationProperty(IpFilter.IP_VIOLATION_MESSAGE_PROPERTY_NAME, "{ \"error\": \"invalid_ip\", \"description\": \"" + violationMessage + "\" }" );
            LOGGER.info(violationMessage);
            return false;
        }

        // The syntax check runs first, so only valid addresses reach the range matching.
        boolean isValid = InetAddressUtils.isValidIPAddress(clientIp) && isInValidRange(clientIp);

        if (!isValid)
        {
            final String violationMessage = "The IP Address is invalid.";
            muleMessage.setInvocationProperty(IpFilter.IP_VIOLATION_MESSAGE_PROPERTY_NAME, "{ \"error\": \"invalid_ip\", \"description\": \"" + violationMessage + "\" }" );
            LOGGER.info(violationMessage);
        }
        return isValid;
    }

    private String extractIpFromExpression(final MuleMessage muleMessage)
    {
        final Object evaluate = muleContext.getExpressionManager().evaluate(ipAddressExpression, muleMessage);
        // The evaluated object goes through GatewayMessageUtils.extractFirstFromHeader, and a null
        // result from it makes accept reject with the unidentified-address message.
        return GatewayMessageUtils.extractFirstFromHeader(evaluate);
    }

    private String extractIpFromRequest(final MuleMessage muleMessage)
    {
        final String httpRemoteClientAddressHeader = muleMessage.getInboundProperty("http.remote.address");
        final String remoteClientAddressHeader = muleMessage.getInboundProperty("MULE_REMOTE_CLIENT_ADDRESS");

        // http.remote.address wins when both properties are present.
        final String remoteClientAddress = httpRemoteClientAddressHeader != null ? httpRemoteClientAddressHeader : remoteClientAddressHeader;

        if (remoteClientAddress != null)
        {
            final Matcher ipMatcher = REMOTE_ADDRESS_PATTERN.matcher(remoteClientAddress);
            // find is used rather than matches, but a value with no slash still fails the pattern
            // and returns null, which accept rejects.
            if (ipMatcher.find())
            {
                return ipMatcher.group(2);
            }
        }
        return null;
    }


    /**
     * Whitelist: a match accepts and no match rejects. Blacklist: the reverse. An empty set
     * rejects everything as a whitelist and accepts everything as a blacklist.
     */
    private boolean isInValidRange(String ipAddress)
    {
        for (IPRange ipRange : ips)
        {
            if (ipRange.inRange(ipAddress))
            {
                // Every match returns the same value, so the iteration order of the set does not
                // change the outcome.
                return whitelist;
            }
        }
        return !whitelist;
    }


    public void setWhitelist(boolean whitelist)
    {
        this.whitelist = whitelist;
    }

    public void setIps(Set<IPRange> ips)
    {
        // The given set is stored as it is and replaces the empty default, so later changes to it
        // affect filtering.
        this.ips = ips;
    }

    public void setIpAddress(String ipAddress)
    {
        // The value is an expression that is evaluated against each message, not a literal
        // address. Once it is non-empty, the remote-address properties are never consulted.
        this.ipAddressExpression = ipAddress;
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }
}
