/*
 * Wraps the criteria injected by a nested <batch:expiration> element in a HistoryExpirationPolicy,
 * which the history parser then sets on its parent bean.
 */
package com.garletia.module.batch.config;

import com.garletia.module.batch.engine.history.HistoryExpirationCriteria;
import com.garletia.module.batch.engine.history.HistoryExpirationPolicy;

import org.springframework.beans.factory.FactoryBean;

/**
 * Factory bean used by Spring to build the definition parse from the &lt;batch:history&gt; element
 */
public class HistoryExpirationPolicyFactoryBean implements FactoryBean<HistoryExpirationPolicy>
{

    private HistoryExpirationCriteria criteria;

    @Override
    public HistoryExpirationPolicy getObject() throws Exception
    {
        // If no expiration element was nested, criteria is still null when this runs and is passed
        // on as null.
        return new HistoryExpirationPolicy(criteria);
    }

    @Override
    public Class<?> getObjectType()
    {
        return HistoryExpirationPolicy.class;
    }

    @Override
    public boolean isSingleton()
    {
        return true;
    }

    public void setCriteria(HistoryExpirationCriteria criteria)
    {
        this.criteria = criteria;
    }
}
