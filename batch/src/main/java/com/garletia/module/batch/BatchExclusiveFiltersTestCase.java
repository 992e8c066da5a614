/*
 * Building a Mule context from batch-exclusive-filters.xml must fail; the test passes only if
 * configure throws a ConfigurationException.
 */
package com.garletia.module.batch;

import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationException;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;

public class BatchExclusiveFiltersTestCase
{
    @Test (expected = ConfigurationException.class)
    public void exclusiveFilters() throws Exception
    {
        MuleContext context = new DefaultMuleContextFactory().createMuleContext();
        SpringXmlConfigurationBuilder builder = new SpringXmlConfigurationBuilder("batch-exclusive-filters.xml");
        builder.configure(context);
    }

}
