package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;

/**
 * An algorithm whose counting state can be kept apart from the policy that uses it.
 */
public interface PersistenceAwareThrottlingAlgorithm extends ThrottlingAlgorithm
{
}
