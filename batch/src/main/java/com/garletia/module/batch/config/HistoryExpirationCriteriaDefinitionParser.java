package com.garletia.module.batch.config;

import org.mule.config.spring.parsers.generic.ChildDefinitionParser;

/**
 * Defines a parser for the &lt;batch:expiration&gt; element
 */
final class HistoryExpirationCriteriaDefinitionParser extends ChildDefinitionParser
{
    /**
     * Creates a new instance.
     */
    HistoryExpirationCriteriaDefinitionParser()
    {
        // The built criteria is set on the enclosing history element through its criteria
        // property.
        super("criteria", HistoryExpirationCriteriaFactoryBean.class);
    }
}
