/*
 * Turns a <batch:job> element into a DefaultBatchJob bean definition. doParse sets the three
 * constructor arguments and two properties from attributes itself, then passes the element to the
 * base parser for the rest. The constructor marks those same attributes as ignored so the base
 * parser does not map them again as plain properties.
 */
package com.garletia.module.batch.config;

import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.DefaultBatchJob;
import com.garletia.module.batch.scheduling.BatchJobInstanceSchedulingStrategy;
import com.garletia.module.batch.scheduling.CreationTimeSequentialSchedulingStrategy;
import com.garletia.module.batch.scheduling.RoundRobinBatchJobSchedulingStrategy;

import org.apache.commons.lang.StringUtils;
import org.mule.config.spring.parsers.generic.OrphanDefinitionParser;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Defines a parser for the &lt;batch:job&gt; element
 */
public class BatchJobDefinitionParser extends OrphanDefinitionParser
{

    private static final String SCHEDULING_STRATEGY_ATTRIBUTE_NAME = "scheduling-strategy";
    private static final String ROUND_ROBIN_STRATEGY_NAME = "ROUND_ROBIN";
    private static final String BLOCK_SIZE_ATTRIBUTE_NAME = "block-size";
    /**
     * One shared instance, reused by every job that does not ask for round robin.
     */
    private static final BatchJobInstanceSchedulingStrategy DEFAULT_SCHEDULING_STRATEGY = new CreationTimeSequentialSchedulingStrategy();

    public BatchJobDefinitionParser()
    {
        super(DefaultBatchJob.class, true);

        addIgnored("name");
        addIgnored(SCHEDULING_STRATEGY_ATTRIBUTE_NAME);
        addIgnored(BLOCK_SIZE_ATTRIBUTE_NAME);
        addIgnored(BatchProperties.BATCH_JOB_INSTANCE_ID_ATTRIBUTE_NAME);
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder)
    {
        // Constructor argument order matters: the name, then the block size, then the Mule context
        // bean.
        builder.addConstructorArgValue(element.getAttribute("name"));
        builder.addConstructorArgValue(parseBlockSize(element));
        builder.addConstructorArgReference("_muleContext");
        builder.addPropertyValue("batchJobInstanceSchedulingStrategy", parseSchedulingStrategy(element));
        parseJobInstanceId(builder, element);

        // Runs last; the ignored attributes keep it from mapping again what was already set above.
        super.doParse(element, parserContext, builder);
    }

    private String parseBlockSize(Element element)
    {
        // Passed as the raw attribute text; conversion to the constructor's parameter type is left
        // to Spring.
        return element.getAttribute(BLOCK_SIZE_ATTRIBUTE_NAME);
    }

    private BatchJobInstanceSchedulingStrategy parseSchedulingStrategy(Element element)
    {
        BatchJobInstanceSchedulingStrategy strategy = null;

        if (element.hasAttribute(SCHEDULING_STRATEGY_ATTRIBUTE_NAME))
        {
            String strategyName = element.getAttribute(SCHEDULING_STRATEGY_ATTRIBUTE_NAME);
            // Only the exact text ROUND_ROBIN matches, so scheduling-strategy="round_robin" falls
            // through without an error and yields the creation-time sequential default.
            if (ROUND_ROBIN_STRATEGY_NAME.equals(strategyName))
            {
                // A new instance per job, unlike the shared default.
                strategy = new RoundRobinBatchJobSchedulingStrategy();
            }
        }

        if (strategy == null)
        {
            strategy = DEFAULT_SCHEDULING_STRATEGY;
        }

        return strategy;
    }

    private void parseJobInstanceId(BeanDefinitionBuilder builder, Element element)
    {
        if (element.hasAttribute(BatchProperties.BATCH_JOB_INSTANCE_ID_ATTRIBUTE_NAME)) {
            String jobInstanceIdExpression = element.getAttribute(BatchProperties.BATCH_JOB_INSTANCE_ID_ATTRIBUTE_NAME);
            // An expression of spaces only counts as absent, so the property stays unset.
            if (!StringUtils.isBlank(jobInstanceIdExpression))
            {
                builder.addPropertyValue("jobInstanceIdExpression", jobInstanceIdExpression);
            }
        }
    }
}
