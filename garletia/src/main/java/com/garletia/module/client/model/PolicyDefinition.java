package com.garletia.module.client.model;

import java.io.Serializable;

/**
 * A policy applied to an API version on the platform: its id, its template's id and the policy
 * XML.
 */
public class PolicyDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String policyTemplateId;
    private String template;

    public Integer getId() {
        return id;
    }

    public String getPolicyTemplateId() {
        return policyTemplateId;
    }

    public String getTemplate() {
        return template;
    }

    @Override
    public String toString() {
        return "PolicyDefinition{id=" + id + ", policyTemplateId=" + policyTemplateId + "}";
    }
}
