package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.lookup.api.ThrottlingPolicyLookup;

import java.util.List;

/**
 * A lookup that also hands out the algorithms its policies count with, so their state can be kept.
 */
public interface PersistenceAwareThrottlingPolicyLookup extends ThrottlingPolicyLookup
{
    List<PersistenceAwareThrottlingAlgorithm> getThrottlingAlgorithms();
}
