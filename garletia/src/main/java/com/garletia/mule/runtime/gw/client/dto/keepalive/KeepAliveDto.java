/*
 * Mutable JSON body that reports gatekeeper state, policy states and a contracts string. Null
 * fields are left out of the serialized JSON, and value equality over all three fields is what
 * eTag is built on.
 */
package com.garletia.mule.runtime.gw.client.dto.keepalive;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.List;

/**
 * With NON_NULL, an instance made by the no-argument constructor and given no values serializes as
 * an empty JSON object.
 */
@JsonAutoDetect
@JsonInclude(JsonInclude.Include.NON_NULL)
public class KeepAliveDto
{
    @JsonProperty(value = "gatekeeper")
    private GateKeeperStatusDto gateKeeper;

    @JsonProperty(value = "policies")
    private List<PolicyStatusDto> policies;

    @JsonProperty(value = "contracts")
    private String contracts;

    /**
     * Lets Jackson create the object before it fills the annotated fields.
     */
    public KeepAliveDto() {}

    public KeepAliveDto(GateKeeperStatusDto gateKeeper, List<PolicyStatusDto> policies, String contracts)
    {
        this.gateKeeper = gateKeeper;
        this.policies = policies;
        this.contracts = contracts;
    }

    public GateKeeperStatusDto getGateKeeper()
    {
        return gateKeeper;
    }

    public void setGateKeeper(GateKeeperStatusDto gateKeeper)
    {
        this.gateKeeper = gateKeeper;
    }

    public List<PolicyStatusDto> getPolicies()
    {
        return policies;
    }

    public void setPolicies(List<PolicyStatusDto> policies)
    {
        this.policies = policies;
    }

    public String getContracts()
    {
        return contracts;
    }

    public void setContracts(String contracts)
    {
        this.contracts = contracts;
    }

    /**
     * Requires the exact same class rather than instanceof, so a subclass instance never equals a
     * KeepAliveDto. Guava's Objects.equal treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        KeepAliveDto that = (KeepAliveDto) o;
        return Objects.equal(gateKeeper, that.gateKeeper) &&
                Objects.equal(policies, that.policies) &&
                Objects.equal(contracts, that.contracts);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(gateKeeper, policies, contracts);
    }

    /**
     * Built from hashCode, so instances with equal fields give equal tags, and any setter that
     * changes a field can change the tag. A negative hash keeps its sign, so a hash of -42 gives
     * "-42".
     */
    public String eTag()
    {
        return Integer.toString(hashCode());
    }
}
