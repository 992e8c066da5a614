/*
 * Pairs one API's key with its parsed policies; getPolicyNames gives their file names in list
 * order, which PoliciesStore writes to the index and checks before deleting files.
 */
package com.garletia.module.policies.store.entry;

import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.PolicyDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The policies of one API.
 */
public class ApiPoliciesEntry extends PolicyDefinitionEntry
{
    private final List<PolicyDefinition> policies;

    public ApiPoliciesEntry(ApiKey apiKey, List<PolicyDefinition> policies)
    {
        super(apiKey);
        // The list is kept as given, not copied, so later changes to it show here.
        this.policies = policies;
    }

    public List<PolicyDefinition> getPolicies()
    {
        return policies;
    }

    public List<String> getPolicyNames()
    {
        List<String> names = new ArrayList<String>();
        for (PolicyDefinition policy : policies)
        {
            names.add(policy.getFileName());
        }
        return names;
    }
}
