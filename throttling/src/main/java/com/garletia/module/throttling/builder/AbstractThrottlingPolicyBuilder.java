package com.garletia.module.throttling.builder;

import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

/**
 * The configuration of a throttling policy: the applied policy's id and name, its own id, the
 * response to requests over the limit, and whether statistics are shown and every exceeded request
 * notified.
 */
public abstract class AbstractThrottlingPolicyBuilder implements PersistenceAwareThrottlingPolicyBuilder
{
    protected Integer policyId;
    protected String policyName;
    protected String id;
    protected ThrottlingResponse onExceededThrottlingResponse;
    protected boolean statisticsEnabled;
    protected boolean notifyEveryExceededRequest;

    @Override
    public Integer getPolicyId()
    {
        return policyId;
    }

    public void setPolicyId(Integer policyId)
    {
        this.policyId = policyId;
    }

    public void setPolicyName(String policyName)
    {
        this.policyName = policyName;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setOnExceededThrottlingResponse(ThrottlingResponse onExceededThrottlingResponse)
    {
        this.onExceededThrottlingResponse = onExceededThrottlingResponse;
    }

    public void setStatisticsEnabled(boolean statisticsEnabled)
    {
        this.statisticsEnabled = statisticsEnabled;
    }

    public void setNotifyEveryExceededRequest(boolean notifyEveryExceededRequest)
    {
        this.notifyEveryExceededRequest = notifyEveryExceededRequest;
    }
}
