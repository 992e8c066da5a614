/*
 * Deploys two apps once for the whole class, the example app and a rules app, and checks
 * throttling end to end over HTTP by status, body and X-RateLimit headers. The tests share the
 * deployed apps and their counters, so each test uses paths of its own. Notifications from the
 * rules app are gathered in a shared list, which the notification test filters by the flow of each
 * notification's event.
 */
package com.garletia.module.throttling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.throttling.policy.api.ThrottlingNotification;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.api.MuleEvent;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.tck.AppRunner;
import org.mule.tck.AppRunner.Response;

/**
 * Over HTTP: the example app (a rate-limited and a throttled flow) and the rules app.
 */
public class ThrottlingTestCase
{
    /**
     * A copy-on-write list, so the listener can add to it while a test iterates over it.
     */
    private static final List<ThrottlingNotification> NOTIFICATIONS = new CopyOnWriteArrayList<ThrottlingNotification>();
    private static AppRunner example;
    private static AppRunner rules;

    @BeforeClass
    public static void deploy() throws Exception
    {
        example = new AppRunner("../examples/throttling.xml", "throttling.port");
        rules = new AppRunner("src/test/resources/throttling-rules.xml", "rules.port");
        // Only the rules app gets a listener, so notifications from the example app are not
        // collected.
        rules.getContext().registerListener(new ServerNotificationListener<ThrottlingNotification>()
        {
            @Override
            public void onNotification(ThrottlingNotification notification)
            {
                NOTIFICATIONS.add(notification);
            }
        });
    }

    @AfterClass
    public static void undeploy()
    {
        example.close();
        rules.close();
    }

    private static void assertPassed(String payload, Response response)
    {
        assertEquals(response.toString(), 200, response.status);
        assertEquals(payload, response.body);
    }

    private static void assertRefused(Response response)
    {
        assertEquals(429, response.status);
        assertEquals(ThrottlingResponse.EXCEEDED_MESSAGE, response.body);
    }

    private static List<ThrottlingNotification> notificationsOf(String flow)
    {
        List<ThrottlingNotification> found = new ArrayList<ThrottlingNotification>();
        for (ThrottlingNotification notification : NOTIFICATIONS)
        {
            // The source of a notification is the event it was raised for, and the name of that
            // event's flow decides which list it joins.
            if (flow.equals(((MuleEvent) notification.getSource()).getFlowConstruct().getName()))
            {
                found.add(notification);
            }
        }
        return found;
    }

    @Test
    public void rateLimitedFlowRefusesRequestsOverTheLimitUntilTheWindowEnds() throws Exception
    {
        // The limited flow allows three requests, and the remaining header counts down 2, 1, 0.
        for (int remaining = 2; remaining >= 0; remaining--)
        {
            Response response = example.get("/throttling/limited");
            assertPassed("rate limited flow", response);
            assertEquals(String.valueOf(remaining), response.header("X-RateLimit-Remaining"));
        }
        Response refused = example.get("/throttling/limited");
        assertRefused(refused);
        assertEquals("3", refused.header("X-RateLimit-Limit"));
        // The reset header gives the milliseconds left in the window; the extra 50 ms makes sure
        // the window is over before the next request.
        Thread.sleep(Long.parseLong(refused.header("X-RateLimit-Reset")) + 50);
        assertPassed("rate limited flow", example.get("/throttling/limited"));
    }

    @Test
    public void severalRateLimitsMustAllHaveRoom() throws Exception
    {
        // This path has more than one limit: the third request is refused, a request 1.55 s later
        // passes, and the one another 1.55 s later is refused again, because a request counts only
        // when every limit has room.
        assertPassed("several", rules.get("/several"));
        assertPassed("several", rules.get("/several"));
        assertRefused(rules.get("/several"));
        Thread.sleep(1550);
        assertPassed("several", rules.get("/several"));
        Thread.sleep(1550);
        assertRefused(rules.get("/several"));
    }

    @Test
    public void throttledFlowDelaysRequestsOverTheLimitUntilTheWindowFrees() throws Exception
    {
        // The three requests all pass with 200 yet take at least 2 s in total, so the ones over
        // the limit were delayed rather than refused.
        long start = System.currentTimeMillis();
        assertPassed("throttled flow", example.get("/throttling/throttled"));
        assertPassed("throttled flow", example.get("/throttling/throttled"));
        assertPassed("throttled flow", example.get("/throttling/throttled"));
        long waited = System.currentTimeMillis() - start;
        assertTrue("waited " + waited, waited >= 2000);
    }

    @Test
    public void rollingWindowLetsExceededRequestsThroughAndShowsStatistics() throws Exception
    {
        // The first request leaves 1 of 2, and the second, 1 s later, leaves 0.
        assertEquals("1", rules.get("/rolling").header("X-RateLimit-Remaining"));
        Thread.sleep(1000);
        assertEquals("0", rules.get("/rolling").header("X-RateLimit-Remaining"));
        // The third request is over the limit yet passes, so this flow's policy processes exceeded
        // requests; its statistics still show limit 2 and a reset of at most 1000 ms.
        Response exceeded = rules.get("/rolling");
        assertPassed("rolling", exceeded);
        assertEquals("2", exceeded.header("X-RateLimit-Limit"));
        assertEquals("0", exceeded.header("X-RateLimit-Remaining"));
        long reset = Long.parseLong(exceeded.header("X-RateLimit-Reset"));
        assertTrue("reset " + reset, reset > 0 && reset <= 1000);
        Thread.sleep(reset + 50);
        // Only the first request has left the window.
        assertEquals("0", rules.get("/rolling").header("X-RateLimit-Remaining"));
    }

    @Test
    public void pointcutsChooseTheRequestsThatCount() throws Exception
    {
        // Only GET /pointcut/orders is limited to one request; GET /pointcut/items and POST
        // /pointcut/orders fall outside the pointcut and always pass.
        assertPassed("pointcut", rules.get("/pointcut/orders"));
        assertRefused(rules.get("/pointcut/orders"));
        assertPassed("pointcut", rules.get("/pointcut/items"));
        assertPassed("pointcut", rules.get("/pointcut/items"));
        assertPassed("pointcut", rules.request("POST", "/pointcut/orders", "order"));
    }

    @Test
    public void refusedRequestsAreNotifiedWithThePolicyIdAndName() throws Exception
    {
        // Three requests per path: tagged notifies each refused request with id 7 and name gold,
        // so two of its three are refused, while untagged gives one notification with no id.
        for (String path : new String[] {"/tagged", "/untagged"})
        {
            for (int i = 0; i < 3; i++)
            {
                rules.get(path);
            }
        }
        List<ThrottlingNotification> tagged = notificationsOf("tagged");
        assertEquals(2, tagged.size());
        for (ThrottlingNotification notification : tagged)
        {
            assertEquals(Integer.valueOf(7), notification.getPolicyId());
            assertEquals("gold", notification.getPolicyName());
        }
        List<ThrottlingNotification> untagged = notificationsOf("untagged");
        assertEquals(1, untagged.size());
        // A null policy id means the notification does not name the untagged policy.
        assertNull(untagged.get(0).getPolicyId());
    }
}
