package com.garletia.module.client.model;

import java.util.List;

/**
 * A version of a platform API: sent to add one, read back with its id.
 */
public class ApiVersion {
    private Integer id;
    private String name;
    private String description;
    private List<String> tags;

    private ApiVersion() {
    }

    public ApiVersion(String name, String description, List<String> tags) {
        this.name = name;
        this.description = description;
        this.tags = tags;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTags() {
        return tags;
    }
}
