package com.garletia.mule.throttling;

import com.garletia.mule.throttling.algorithm.api.Quota;
import com.garletia.mule.throttling.lookup.api.ThrottlingPolicyLookup;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;
import com.garletia.mule.throttling.policy.api.ThrottlingResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.source.MessageSource;
import org.mule.api.source.MessageSourceInterceptor;

/**
 * Registered in each application as {@code _muleThrottlingManager}: sees each event a message source
 * receives before its flow runs, asks every lookup for a policy and applies each one found. A
 * request within the limits runs the flow; one over a limit is processed anyway, refused, or
 * delayed and tried again before it is refused, as the policy's response says. Statistics, when
 * the policy shows them, go on the answer as headers.
 */
public class MuleThrottlingManager implements MessageSourceInterceptor
{
    public static final String LIMIT_HEADER = "X-RateLimit-Limit";
    public static final String REMAINING_HEADER = "X-RateLimit-Remaining";
    public static final String RESET_HEADER = "X-RateLimit-Reset";
    private static final Log LOGGER = LogFactory.getLog(MuleThrottlingManager.class);

    private final List<ThrottlingPolicyLookup> lookups = new CopyOnWriteArrayList<ThrottlingPolicyLookup>();

    public void addThrottlingPolicyLookup(ThrottlingPolicyLookup lookup)
    {
        lookups.add(lookup);
    }

    public void removeThrottlingPolicyLookup(ThrottlingPolicyLookup lookup)
    {
        lookups.removeIf(registered -> registered == lookup || registered.equals(lookup));
    }

    @Override
    public MuleEvent intercept(MessageSource source, MuleEvent event, MessageProcessor next) throws MuleException
    {
        Quota statistics = null;
        for (ThrottlingPolicyLookup lookup : lookups)
        {
            final ThrottlingPolicy policy = lookup.lookupPolicy(source, event);
            if (policy != null)
            {
                final ThrottlingResult result = apply(policy, event);
                statistics = result.getStatistics() != null ? result.getStatistics() : statistics;
                if (result.isExceeded() && result.getResponse().getKind() != ThrottlingResponse.Kind.PROCESS)
                {
                    return refuse(event, result.getResponse(), statistics);
                }
            }
        }
        final MuleEvent response = next.process(event);
        addStatistics(response != null ? response.getMessage() : event.getMessage(), statistics);
        return response;
    }

    /**
     * Asks the policy about the request; a delayed request waits and asks again until it is within
     * the limit or its attempts run out.
     */
    private ThrottlingResult apply(ThrottlingPolicy policy, MuleEvent event)
    {
        ThrottlingResult result = policy.throttle(event);
        if (result.isExceeded())
        {
            policy.notifyExceeded(event, result);
        }
        for (int attempt = 0; result.isExceeded() && result.getResponse().getKind() == ThrottlingResponse.Kind.DELAY
                              && attempt < result.getResponse().getDelayAttempts(); attempt++)
        {
            try
            {
                Thread.sleep(result.getResponse().getDelayTimeInMillis());
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
            result = policy.throttle(event);
        }
        return result;
    }

    private MuleEvent refuse(MuleEvent event, ThrottlingResponse response, Quota statistics)
    {
        LOGGER.debug("Refused a request: " + response.getMessage());
        final MuleMessage message = event.getMessage();
        message.setPayload(response.getMessage());
        message.setOutboundProperty("http.status", response.getStatus());
        message.setOutboundProperty("Content-Type", response.getContentType());
        addStatistics(message, statistics);
        return event;
    }

    private void addStatistics(MuleMessage message, Quota statistics)
    {
        if (statistics != null)
        {
            message.setOutboundProperty(LIMIT_HEADER, statistics.getLimit());
            message.setOutboundProperty(REMAINING_HEADER, statistics.getRemaining());
            message.setOutboundProperty(RESET_HEADER, statistics.getResetInMillis());
        }
    }
}
