/*
 * Holds a contract's id with the client application and SLA tier it ties together. The class and
 * both nested types are Serializable, so a contract attached to a serialized ApiClient is written
 * along with it.
 */
package com.garletia.module.client.model;

import java.io.Serializable;

/**
 * An approved contract of a client application with an API version, on an SLA tier.
 */
public class Contract implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private App app;
    private Tier tier;

    public Integer getId() {
        return id;
    }

    public App getApp() {
        return app;
    }

    public Tier getTier() {
        return tier;
    }

    /**
     * The application side of the contract: its id, name, description, client id and a single
     * redirect URI.
     */
    public static class App implements Serializable {
        private static final long serialVersionUID = 1L;

        private Integer id;
        private String name;
        private String description;
        private String clientId;
        private String redirectUri;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getClientId() {
            return clientId;
        }

        public String getRedirectUri() {
            return redirectUri;
        }
    }

    /**
     * The tier's id and its two limits, kept as primitive longs, so a tier read without them holds
     * 0 rather than null.
     */
    public static class Tier implements Serializable {
        private static final long serialVersionUID = 1L;

        private Integer id;
        private long maximumRequests;
        private long timePeriodInMilliseconds;

        public Integer getId() {
            return id;
        }

        public long getMaximumRequests() {
            return maximumRequests;
        }

        public long getTimePeriodInMilliseconds() {
            return timePeriodInMilliseconds;
        }
    }
}
