/*
 * Lists the shards of a manifest read from JSON, with an etag attached after deserialization. Both
 * fields are final, so withEtag yields a copy rather than changing this object.
 */
package com.garletia.mule.runtime.gw.client.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ShardManifestDto
{

    private final List<ShardDto> shards;
    private final String etag;

    @JsonCreator
    public ShardManifestDto(@JsonProperty("shards") List<ShardDto> shards)
    {
        // The JSON creator always leaves etag null.
        this(shards, null);
    }

    private ShardManifestDto(List<ShardDto> shards, String etag)
    {
        this.shards = shards;
        this.etag = etag;
    }

    /**
     * The new instance shares the same shards list reference; the original keeps its etag
     * unchanged.
     */
    public ShardManifestDto withEtag(String etag)
    {
        return new ShardManifestDto(shards, etag);
    }

    public List<ShardDto> getShards()
    {
        return shards;
    }

    public String getEtag()
    {
        return etag;
    }
}
