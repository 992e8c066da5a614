package com.garletia.module.policies.pointcut;

/**
 * A pointcut given by its criteria alone: it matches events (active) and names the flows it covers
 * (passive), without a flow of its own to start from.
 */
public interface Criteria extends ActivePointcut, PassivePointcut
{
}
