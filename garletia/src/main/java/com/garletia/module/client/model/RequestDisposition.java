package com.garletia.module.client.model;

/**
 * What became of a request an analytics event reports.
 */
public enum RequestDisposition {
    PROCESSED, BLOCKED
}
