/*
 * Parses a <batch:step> element into a DefaultBatchStep that is set on the parent's step property.
 */
package com.garletia.module.batch.config;

import com.garletia.module.batch.DefaultBatchStep;

import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.w3c.dom.Element;

public class BatchStepDefinitionParser extends ChildDefinitionParser
{

    public BatchStepDefinitionParser()
    {
        super("step", DefaultBatchStep.class);
    }

    @Override
    public String getBeanName(Element e)
    {
        // Prefix plus step name, made unique by AutoIdUtils, so two steps named load still get
        // distinct bean names.
        return AutoIdUtils.uniqueValue("batch.step." + e.getAttribute("name"));
    }
}
