package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;

import org.mule.api.MuleEvent;

/**
 * Builds the algorithm that counts the requests of a policy; the identifier names what is counted.
 */
public interface ThrottlingAlgorithmBuilder
{
    ThrottlingAlgorithm build(String identifier, MuleEvent event);
}
