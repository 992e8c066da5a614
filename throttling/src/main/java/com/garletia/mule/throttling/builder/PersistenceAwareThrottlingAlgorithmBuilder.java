package com.garletia.mule.throttling.builder;

import java.util.List;

/**
 * An algorithm builder that keeps the algorithms it built and hands them out.
 */
public interface PersistenceAwareThrottlingAlgorithmBuilder extends ThrottlingAlgorithmBuilder
{
    List<PersistenceAwareThrottlingAlgorithm> getCachedAlgorithms();
}
