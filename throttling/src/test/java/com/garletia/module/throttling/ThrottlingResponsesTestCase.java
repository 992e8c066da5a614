/*
 * Drives a MuleThrottlingManager directly, without HTTP, with one flow-based policy whose
 * algorithm allows one request per period. Each send passes a fresh event through intercept with a
 * processor that sets the payload to "processed", so that payload shows the request got through
 * and any other payload is the refusal that came back instead. Limits of a minute keep the second
 * request over the limit for the whole test, and the short ones let the test time delays.
 */
package com.garletia.module.throttling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garletia.gateway.UnauthorizedException;
import com.garletia.module.throttling.builder.DefaultThrottlingPolicyBuilder;
import com.garletia.mule.throttling.MuleThrottlingManager;
import com.garletia.mule.throttling.builder.FixedTimeFrameAlgorithmBuilder;
import com.garletia.mule.throttling.builder.RateLimit;
import com.garletia.mule.throttling.builder.ThrottlingAlgorithmBuilder;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

import java.util.Collections;

import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionRuntimeException;
import org.mule.config.i18n.MessageFactory;
import org.mule.construct.Flow;

/**
 * What the manager answers to a request over the limit for each response kind, and for the
 * policies built when the algorithm cannot be.
 */
public class ThrottlingResponsesTestCase
{
    /**
     * One flow shared by all tests; its name ties the policy lookup to the events that send
     * builds.
     */
    private static final Flow FLOW = new Flow("flow", null);

    /**
     * Each call builds a new policy builder and manager with policy id 1, so counts never carry
     * over from one manager to another.
     */
    private static MuleThrottlingManager manager(ThrottlingResponse response, ThrottlingAlgorithmBuilder algorithmBuilder)
    {
        DefaultThrottlingPolicyBuilder builder = new DefaultThrottlingPolicyBuilder();
        builder.setPolicyId(1);
        builder.setOnExceededThrottlingResponse(response);
        builder.setThrottlingAlgorithmBuilder(algorithmBuilder);
        MuleThrottlingManager manager = new MuleThrottlingManager();
        manager.addThrottlingPolicyLookup(new FlowBasedPolicyLookup(builder, FLOW.getName(), null));
        return manager;
    }

    /**
     * A fixed-window builder with a single limit of one request per the given number of
     * milliseconds.
     */
    private static FixedTimeFrameAlgorithmBuilder onePer(long millis)
    {
        RateLimit limit = new RateLimit();
        limit.setMaximumRequestsPerPeriod(1);
        limit.setTimePeriodMillis(millis);
        FixedTimeFrameAlgorithmBuilder builder = new FixedTimeFrameAlgorithmBuilder();
        builder.setRateLimits(Collections.singletonList(limit));
        return builder;
    }

    private static MuleMessage send(MuleThrottlingManager manager) throws Exception
    {
        // The lambda stands in for the next processor and marks the payload, so any payload other
        // than "processed" shows the request was stopped.
        return manager.intercept(null, new DefaultMuleEvent(new DefaultMuleMessage("request", null), FLOW), event -> {
            event.getMessage().setPayload("processed");
            return event;
        }).getMessage();
    }

    private static void assertRefused(int status, String message, String contentType, MuleMessage refused)
    {
        // A refusal is read from the http.status and Content-Type outbound properties and from the
        // payload.
        assertEquals(status, (int) refused.getOutboundProperty("http.status"));
        assertEquals(message, refused.getPayload());
        assertEquals(contentType, refused.getOutboundProperty("Content-Type"));
    }

    @Test
    public void exceededRequestIsDiscardedOrProcessed() throws Exception
    {
        MuleThrottlingManager discarding = manager(ThrottlingResponse.discardResponse(), onePer(60000));
        assertEquals("processed", send(discarding).getPayload());
        // The second request within the minute is over the limit and gets the default 429
        // plain-text refusal.
        assertRefused(429, ThrottlingResponse.EXCEEDED_MESSAGE, "text/plain", send(discarding));

        MuleThrottlingManager processing = manager(ThrottlingResponse.processResponse(), onePer(60000));
        assertEquals("processed", send(processing).getPayload());
        // With the process response, both requests are processed even though the second one is
        // over the limit.
        assertEquals("processed", send(processing).getPayload());
    }

    @Test
    public void delayedRequestPassesOnceTheWindowFreesAndIsRefusedWhenAttemptsRunOut() throws Exception
    {
        // One request per 300 ms, with three tries 200 ms apart: the second request waits and
        // passes once the window is over, so at least 300 ms pass from the start.
        MuleThrottlingManager delaying = manager(ThrottlingResponse.delayResponse(3, 200), onePer(300));
        long start = System.currentTimeMillis();
        assertEquals("processed", send(delaying).getPayload());
        assertEquals("processed", send(delaying).getPayload());
        long waited = System.currentTimeMillis() - start;
        assertTrue("waited " + waited, waited >= 300);

        // Two tries of 50 ms each cannot outlast a one-minute window, so the refusal comes only
        // after both pauses, at least 100 ms later.
        MuleThrottlingManager refusing = manager(ThrottlingResponse.delayResponse(2, 50), onePer(60000));
        send(refusing);
        start = System.currentTimeMillis();
        assertRefused(429, ThrottlingResponse.EXCEEDED_MESSAGE, "text/plain", send(refusing));
        waited = System.currentTimeMillis() - start;
        assertTrue("waited " + waited, waited >= 100);
    }

    @Test
    public void policyWithoutAnAlgorithmRefusesEveryRequest() throws Exception
    {
        // When the algorithm builder throws, the resulting policy refuses the request even though
        // the response is process; an UnauthorizedException supplies its own body, status and
        // content type.
        assertRefused(403, "{ \"error\": \"no\" }", "application/xml", send(manager(ThrottlingResponse.processResponse(), (id, event) -> {
            throw new UnauthorizedException("{ \"error\": \"no\" }", 403, "application/xml");
        })));
        // The test expects an expression failure to give status 401, with its message as the body
        // and application/json as the content type.
        assertRefused(401, "bad expression", "application/json", send(manager(ThrottlingResponse.processResponse(), (id, event) -> {
            throw new ExpressionRuntimeException(MessageFactory.createStaticMessage("bad expression"));
        })));
        // The test expects any other exception to give the default 429 plain-text refusal.
        assertRefused(429, ThrottlingResponse.EXCEEDED_MESSAGE, "text/plain", send(manager(ThrottlingResponse.processResponse(), (id, event) -> {
            throw new IllegalStateException("no algorithm");
        })));
    }
}
