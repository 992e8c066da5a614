package com.garletia.module.policies.config.spring;

/**
 * The policies module's registry of applied policies; it hands itself to a policy's parts when
 * the policy is removed.
 */
public interface PolicyRegistry
{
}
