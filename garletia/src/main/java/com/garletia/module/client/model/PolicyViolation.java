/*
 * Holds one policy violation (policy id, outcome and policy name) for Jackson serialization under
 * snake_case property names; create() fills all three through the setters.
 */
package com.garletia.module.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.io.Serializable;

@JsonAutoDetect
public class PolicyViolation implements Serializable {

  @JsonProperty("policy_id")
  private Integer policyId;

  @JsonProperty("outcome")
  private PolicyViolationOutcome outcome;

  /**
   * With a Jackson view active, policy_name is written only for ExternalAnalytics or a subclass of
   * it, so a Public-view serialization leaves it out, while the unannotated fields are kept.
   */
  @JsonProperty("policy_name")
  @JsonView(HttpEventViews.ExternalAnalytics.class)
  private String policyName;

  public Integer getPolicyId() {
    return policyId;
  }

  public void setPolicyId(Integer policyId) {
    this.policyId = policyId;
  }

  public PolicyViolationOutcome getOutcome() {
    return outcome;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setOutcome(PolicyViolationOutcome outcome) {
    this.outcome = outcome;
  }

  public static PolicyViolation create(final Integer policyId, final String policyName, final PolicyViolationOutcome outcome) {
    final PolicyViolation policyViolation = new PolicyViolation();
    policyViolation.setPolicyId(policyId);
    policyViolation.setOutcome(outcome);
    policyViolation.setPolicyName(policyName);

    return policyViolation;
  }

  @Override
  public String toString() {
    // Only outcome and policyId appear here; policyName is not part of the text.
    return "{" +
        "outcome=" + outcome +
        ", policyId=" + policyId +
        '}';
  }

}
