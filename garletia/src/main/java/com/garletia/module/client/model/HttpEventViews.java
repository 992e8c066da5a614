package com.garletia.module.client.model;

public class HttpEventViews {

    // Default view, internal representation
    public static class Public {}

    // ExternalAnalytics view, external representation
    public static class ExternalAnalytics extends Public {}

}
