package com.garletia.module.client.model;

/**
 * The outcome of a policy violation an analytics event reports.
 */
public enum PolicyViolationOutcome {
    ERROR, WARNING
}
