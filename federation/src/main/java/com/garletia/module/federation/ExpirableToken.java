/*
 * Wraps a token validation response with an expiry parsed from one of its JSON fields, so cached
 * results can be recognised as stale. create reads that field either as seconds from now or as
 * epoch seconds, and when the field is absent the token never expires.
 */
package com.garletia.module.federation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.ReadableInstant;

public class ExpirableToken
{
    private static final String DEFAULT_EXPIRATION_FIELD = "expires_in";
    /**
     * Holds the full response text passed to create, not a separate token value.
     */
    private final String accessToken;
    private final ReadableInstant expiration;

    public enum TimeFormat
    {
        RELATIVE,
        ABSOLUTE
    }
    private ExpirableToken(String accessToken, ReadableInstant expiration)
    {
        this.accessToken = accessToken;
        this.expiration = expiration;
    }

    public static ExpirableToken create(String accessToken) throws IOException
    {
        return create(accessToken, DEFAULT_EXPIRATION_FIELD, ExpirableToken.TimeFormat.RELATIVE);
    }

    public static ExpirableToken create(String accessToken, String expirationField, TimeFormat timeFormat) throws IOException
    {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode root = objectMapper.readTree(accessToken);
        JsonNode expiresInNode = root.get(expirationField);
        ReadableInstant expiration = null;
        if (expiresInNode != null)
        {
            if(timeFormat == TimeFormat.RELATIVE)
            {
                // Example: expires_in 3600 sets the expiry one hour after creation; a value
                // Jackson cannot read as a number gives 0, so the token expires at once.
                expiration = new Instant().plus(Duration.standardSeconds(expiresInNode.asInt()));
            }
            else
            {
                // Absolute values are epoch seconds, multiplied by 1000 because Instant takes
                // milliseconds.
                expiration = new Instant(expiresInNode.asLong() * 1000L);
            }
        }
        return new ExpirableToken(accessToken, expiration);
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public boolean hasExpired()
    {
        // A token with no expiration never counts as expired.
        return expiration != null && expiration.isBefore(new Instant());
    }
}
