package com.garletia.module.policies.lifecyle;

import com.garletia.module.policies.config.spring.PolicyRegistry;

/**
 * Told by the policies module that the policy it belongs to is being removed.
 */
public interface PolicyLifecycleAware
{
    void policyUnapplied(PolicyRegistry policyRegistry);
}
