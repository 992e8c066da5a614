package com.garletia.module.client.model;

import java.util.List;

/**
 * An API of the platform: sent to create one (name, first version, description, tags) and read
 * back when looked up by name (id, organization and versions).
 */
public class Api {
    private Integer id;
    private String organizationId;
    private String name;
    private String version;
    private String description;
    private List<String> tags;
    private List<ApiVersion> versions;

    private Api() {
    }

    public Api(String name, String version, String description, List<String> tags) {
        this.name = name;
        this.version = version;
        this.description = description;
        this.tags = tags;
    }

    public Integer getId() {
        return id;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<ApiVersion> getVersions() {
        return versions;
    }
}
