package com.garletia.module.client.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Object to hold the policy definitions response data. If updatedPolicies is true,
 * the policies attribute holds the given policy definitions. If updatedPolicies is false, the policies attribute is empty.
 */
public class PolicyDefinitionsResponse implements Serializable {

  private List<PolicyDefinition> policyDefinitions;
  private Boolean updatedPolicies;

  public PolicyDefinitionsResponse(List<PolicyDefinition> policyDefinitions, Boolean updatedPolicies) {
    this.policyDefinitions = policyDefinitions;
    this.updatedPolicies = updatedPolicies;
  }

  /**
   * Returns instance of a PolicyDefinitionsResponse indicating it has no updated policies.
   * In this case the updatedPolicies will be false and the policyDefinitions an empty collection.
   *
   * @return instance of PolicyDefinitionsResponse
   */
  public static PolicyDefinitionsResponse noUpdatedPolicies() {
    return new PolicyDefinitionsResponse(new ArrayList<PolicyDefinition>(), false);
  }

  /**
   * Returns instance of a PolicyDefinitionsResponse indicating it has updated policies.
   * In this case the updatedPolicies will be true and the policyDefinitions the given list.
   *
   * @param policies the list of policy definitions
   * @return instance of PolicyDefinitionsResponse
   */
  public static PolicyDefinitionsResponse withUpdatedPolicies(List<PolicyDefinition> policies) {
    return new PolicyDefinitionsResponse(policies, true);
  }

  public List<PolicyDefinition> getPolicyDefinitions() {
    return policyDefinitions;
  }

  public Boolean hasUpdatedPolicies() {
    return updatedPolicies;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder("PolicyDefinitionsResponse{");

    if (!policyDefinitions.isEmpty()) {
      stringBuilder.append("policies=[");
      for (PolicyDefinition policyDefinition : policyDefinitions) {
        stringBuilder.append(policyDefinition).append(", ");
      }
      stringBuilder.insert(stringBuilder.length() - 2, "]");
    }

    stringBuilder.append("updatedPolicies=");
    stringBuilder.append(updatedPolicies);
    stringBuilder.append("}");

    return stringBuilder.toString();
  }
}
