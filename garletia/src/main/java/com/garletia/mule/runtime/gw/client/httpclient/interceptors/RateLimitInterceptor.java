/*
 * Tracks per-endpoint blocks after throttling or outage responses and refuses further requests to
 * a blocked endpoint until its block expires. The request hook computes a host-plus-path key,
 * stores it in the context and throws if a live limit exists for that key. The response hook reads
 * that key back and registers a Limit whose expiry comes from the retry-after header. The limits
 * map is shared by all requests through this instance. register and blockingLimit are synchronized
 * on the instance, and expired entries are evicted lazily whenever a request is checked.
 */
package com.garletia.mule.runtime.gw.client.httpclient.interceptors;

import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RateLimitInterceptor implements HttpRequestResponseInterceptor
{

    private static final Logger LOGGER = LoggerFactory.getLogger(RateLimitInterceptor.class);
    /**
     * Used when retry-after is missing, or is neither a whole number nor an RFC 1123 date.
     */
    private static final long DEFAULT_RETRY_AFTER_SECONDS = 10;
    private static final String KEY = "com.garletia.module.client.httpclient.interceptors.ratelimit.key";
    // 429 Too Many Requests blocks even when no retry-after header is sent
    private static final List<Integer> BLOCK_WITHOUT_RETRY_AFTER_STATUS_CODES = List.of(429);

    /**
     * Statuses treated as outages. They create a block only when the response carries a
     * retry-after header.
     */
    private final List<Integer> outageStatusCodes;
    /**
     * Time source that can be injected, so expiries and date-based retry-after values can be
     * computed against a fixed clock.
     */
    private final Supplier<DateTime> clock;
    private final Map<String, Limit> limits = new ConcurrentHashMap<>();

    public RateLimitInterceptor(List<Integer> outageStatusCodes)
    {
        this(outageStatusCodes, DateTime::now);
    }

    public RateLimitInterceptor(List<Integer> outageStatusCodes, Supplier<DateTime> clock)
    {
        this.outageStatusCodes = outageStatusCodes;
        this.clock = clock;
    }

    @Override
    public void process(HttpRequest request, HttpContext context)
    {
        String key = keyFor(request);
        // Stored before the check, because the response hook takes the key from the context rather
        // than recomputing it.
        context.setAttribute(KEY, key);
        Limit limit = blockingLimit(key);

        if (limit != null)
        {
            LOGGER.debug("Preemptively blocking request to '{}' with status {} until {}", key, limit.statusCode, limit.expiry);
            // The exception carries the status that caused the block. For example, a 429 with
            // retry-after 30 makes requests to the same host and path fail with 429 for the next
            // 30 seconds without being sent.
            throw new HttpResponseException("Preemptive block by rate limit interceptor until " + limit.expiry, limit.statusCode);
        }
    }

    @Override
    public void process(HttpResponse response, HttpContext context)
    {
        int statusCode = response.getStatusLine().getStatusCode();
        // Any other status, success included, leaves existing limits untouched; a block ends only
        // when it expires.
        if (!outageStatusCodes.contains(statusCode) && !BLOCK_WITHOUT_RETRY_AFTER_STATUS_CODES.contains(statusCode))
        {
            return;
        }

        Header retryAfterHeader = response.getFirstHeader("retry-after");
        // An outage status that has no retry-after header registers nothing.
        if (retryAfterHeader != null || BLOCK_WITHOUT_RETRY_AFTER_STATUS_CODES.contains(statusCode))
        {
            String key = (String) context.getAttribute(KEY);
            String retryAfter = retryAfterHeader == null ? null : retryAfterHeader.getValue();
            // Capped so that the milliseconds below still fit in an int.
            int retryAfterSeconds = Math.toIntExact(Math.min(parseRetryAfterSeconds(retryAfter), Integer.MAX_VALUE / 1000));
            // For example, "retry-after: 120" gives 120 seconds, so expiry is now plus 120000 ms.
            // The cap is 2147483 seconds, which keeps the product at or below 2147483000.
            DateTime expiry = clock.get().plusMillis(retryAfterSeconds * 1000);
            LOGGER.debug("Received status {} from '{}', blocking further requests for {}s (until {})",
                         statusCode, key, retryAfterSeconds, expiry);

            // A later response for the same key replaces the earlier limit, even when the new
            // expiry is sooner.
            register(key, new Limit(statusCode, expiry));
        }
    }

    protected synchronized void register(String key, Limit limit)
    {
        limits.put(key, limit);
    }

    /**
     * Removes every expired entry, for all keys, before looking up this key. An entry whose expiry
     * equals now is kept, because isAfter is strict.
     */
    protected synchronized Limit blockingLimit(String key)
    {
        DateTime now = clock.get();
        limits.values().removeIf(limit -> {
            boolean expired = now.isAfter(limit.expiry);
            if (expired)
            {
                LOGGER.debug("Evicting expired rate limit entry (status {}, expired at {})", limit.statusCode, limit.expiry);
            }
            return expired;
        });
        return limits.get(key);
    }

    /**
     * Immutable pair of the status that caused a block and the instant the block ends.
     */
    protected static class Limit
    {
        private final int statusCode;
        private final DateTime expiry;

        Limit(int statusCode, DateTime expiry)
        {
            this.statusCode = statusCode;
            this.expiry = expiry;
        }
    }

    /**
     * Query strings are left out of the key, so /a?x=1 and /a?x=2 share one block. A relative URI
     * has no host and is keyed on its path alone, and an unparseable URI falls back to the raw
     * string.
     */
    private String keyFor(HttpRequest request)
    {
        if (request == null)
        {
            return "";
        }

        String rawUri = request.getRequestLine().getUri();

        try
        {
            URI uri = new URI(rawUri);
            String host = uri.getHost() == null ? "" : uri.getHost();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            return host + path;
        } catch (URISyntaxException ignored)
        {
            return rawUri;
        }
    }

    /**
     * Accepts delta-seconds or an HTTP date. A number is returned as parsed, so a negative value
     * gives an expiry already in the past, which the next check evicts.
     */
    private long parseRetryAfterSeconds(String retryAfter)
    {
        if (retryAfter == null)
        {
            return DEFAULT_RETRY_AFTER_SECONDS;
        }

        String value = retryAfter.trim();

        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            //fall down
        }

        try
        {
            // For example, a date 90.5 seconds ahead of the clock gives 90, because integer
            // division drops the fraction; a date in the past gives 0.
            ZonedDateTime dateTime = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME);
            long seconds = (dateTime.toInstant().toEpochMilli() - clock.get().getMillis()) / 1000;
            return Math.max(seconds, 0);
        }
        catch (DateTimeParseException e)
        {
            //fall down
        }

        return DEFAULT_RETRY_AFTER_SECONDS;
    }

}
