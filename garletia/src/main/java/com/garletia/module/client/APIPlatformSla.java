package com.garletia.module.client;

import com.garletia.module.policies.data.DataAware;
import com.garletia.mule.throttling.builder.RateLimit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.mapdb.DB;

/**
 * An SLA tier ({@code sla} element): its id, which is the tier id clients are given, and its rate
 * limits. Handed the application's policy database, it enters itself in the "slas" map there, where
 * the SLA-based algorithm looks a client's tier up.
 */
public class APIPlatformSla implements Serializable, DataAware {
    private static final long serialVersionUID = 1L;
    public static final String SLAS_MAP = "slas";

    private String id;
    private List<RateLimit> rateLimits = new ArrayList<RateLimit>();
    private transient DB database;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<RateLimit> getRateLimits() {
        return rateLimits;
    }

    public void setRateLimits(List<RateLimit> rateLimits) {
        this.rateLimits = rateLimits;
    }

    public void setDatabase(DB db) {
        this.database = db;
        db.<String, APIPlatformSla>getHashMap(SLAS_MAP).put(id, this);
        db.commit();
    }

    public DB getDatabase() {
        return database;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof APIPlatformSla)) {
            return false;
        }
        APIPlatformSla other = (APIPlatformSla) o;
        return (id == null ? other.id == null : id.equals(other.id)) && rateLimits.equals(other.rateLimits);
    }

    @Override
    public int hashCode() {
        return 31 * (id == null ? 0 : id.hashCode()) + rateLimits.hashCode();
    }
}
