/*
 * Builds one HistoryExpirationCriteria from the maxAge and ageUnit values that Spring sets through
 * the setters before getObject runs.
 */
package com.garletia.module.batch.config;

import com.garletia.module.batch.engine.history.HistoryExpirationCriteria;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.FactoryBean;

/**
 * Factory bean used by Spring to build the {@link com.garletia.module.batch.engine.history.HistoryExpirationCriteria}
 * definition parse from the &lt;batch:expiration&gt; element
 */
public class HistoryExpirationCriteriaFactoryBean implements FactoryBean<HistoryExpirationCriteria>
{

    private long maxAge;
    private TimeUnit ageUnit;

    @Override
    public HistoryExpirationCriteria getObject() throws Exception
    {
        // Values are passed on as set; a setter that was never called leaves 0 or null here.
        return new HistoryExpirationCriteria(maxAge, ageUnit);
    }

    @Override
    public Class<?> getObjectType()
    {
        return HistoryExpirationCriteria.class;
    }

    @Override
    public boolean isSingleton()
    {
        // Singleton, so Spring calls getObject once and shares the resulting criteria.
        return true;
    }

    public void setMaxAge(long maxAge)
    {
        this.maxAge = maxAge;
    }

    public void setAgeUnit(TimeUnit ageUnit)
    {
        this.ageUnit = ageUnit;
    }
}
