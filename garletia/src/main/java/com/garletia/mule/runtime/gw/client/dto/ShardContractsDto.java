/*
 * Holds the client contracts of one shard as deserialized from JSON, plus an etag. The etag is not
 * read from the body; it is attached afterwards through withEtag.
 */
package com.garletia.mule.runtime.gw.client.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ShardContractsDto
{

    private final List<SaltedClientDto> contracts;
    private final String etag;

    /**
     * The JSON creator always leaves etag null.
     */
    @JsonCreator
    public ShardContractsDto(@JsonProperty("contracts") List<SaltedClientDto> contracts)
    {
        this(contracts, null);
    }

    private ShardContractsDto(List<SaltedClientDto> contracts, String etag)
    {
        this.contracts = contracts;
        this.etag = etag;
    }

    /**
     * Returns a new instance that shares the same contracts list reference; this instance keeps
     * its own etag.
     */
    public ShardContractsDto withEtag(String etag)
    {
        return new ShardContractsDto(contracts, etag);
    }

    public List<SaltedClientDto> getContracts()
    {
        return contracts;
    }

    public String getEtag()
    {
        return etag;
    }

}
