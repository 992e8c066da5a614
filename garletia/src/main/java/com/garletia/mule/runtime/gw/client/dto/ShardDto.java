/*
 * Describes one shard read from JSON: its id, a checksum and, optionally, the shard's contracts
 * carried inline.
 */
package com.garletia.mule.runtime.gw.client.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ShardDto
{

    private final String shardId;
    private final String checksum;
    private final List<SaltedClientDto> contracts;

    @JsonCreator
    public ShardDto(@JsonProperty("shardId") String shardId,
                    @JsonProperty("checksum") String checksum,
                    @JsonProperty("contracts") List<SaltedClientDto> contracts)
    {
        this.shardId = shardId;
        this.checksum = checksum;
        this.contracts = contracts;
    }

    public String getShardId()
    {
        return shardId;
    }

    public String getChecksum()
    {
        return checksum;
    }

    public List<SaltedClientDto> getContracts()
    {
        return contracts;
    }

    /**
     * Gives false both for a missing (null) list and for an empty one, so an absent "contracts"
     * property and "contracts": [] are treated alike.
     */
    public boolean hasInlinedContracts()
    {
        return contracts != null && !contracts.isEmpty();
    }

}
