package com.garletia.module.client.el;

import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;
import org.mule.expression.AbstractExpressionEvaluator;
import org.mule.expression.ExpressionUtils;

/**
 * Expression evaluator that reads one query parameter from the inbound property
 * "http.query.params" of the current message.
 */
public class QueryParamEvaluator extends AbstractExpressionEvaluator {

    public static final String NAME = "query-param";

    @Override
    public Object evaluate(String param, MuleMessage msg) {
        Map<String, String> params = (Map<String, String>)
                ExpressionUtils.getProperty("http.query.params", PropertyScope.INBOUND, msg);
        // Returns null when the message has no query params or no entry for this parameter name.
        return params == null ? null : params.get(param);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
