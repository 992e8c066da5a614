// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.expression;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.DefaultMuleEvent;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.expression.ExpressionRuntimeException;
import org.mule.api.transport.PropertyScope;
import org.mule.config.i18n.MessageFactory;
import org.mule.el.context.MessageContext;
import org.mule.el.context.ScopeMap;
import org.mule.el.mvel.ExtensionsContext;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;

/**
 * Expressions on MVEL: {@code #[...]} sees {@code payload}, {@code message}, {@code flowVars},
 * {@code sessionVars}, {@code _muleMessage}, {@code _muleEvent} and {@code app}.
 */
public class DefaultExpressionManager implements ExpressionManager
{
    private static final String START = "#[";
    private final MuleContext muleContext;
    private final Map<String, Serializable> compiled = new ConcurrentHashMap<String, Serializable>();

    public DefaultExpressionManager(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    @Override
    public Object evaluate(String expression, MuleMessage message)
    {
        return evaluate(expression, new DefaultMuleEvent(message, (org.mule.api.construct.FlowConstruct) null));
    }

    @Override
    public Object evaluate(String expression, MuleEvent event)
    {
        String body = strip(expression);
        try
        {
            Map<String, Object> variables = variables(event);
            body = ExtensionsContext.apply(muleContext, body, variables);
            Serializable script = compiled.get(body);
            if (script == null)
            {
                script = MVEL.compileExpression(body, new ParserContext());
                compiled.put(body, script);
            }
            return MVEL.executeExpression(script, variables);
        }
        catch (RuntimeException e)
        {
            throw new ExpressionRuntimeException(MessageFactory.createStaticMessage("Execution of the expression \"" + body + "\" failed: " + e.getMessage()), e);
        }
    }

    /** The variables an expression sees for this event. */
    protected Map<String, Object> variables(MuleEvent event)
    {
        // Mule's expression language also offers variables such as server, mule and flow here,
        // none of which this stub builds.
        Map<String, Object> variables = new HashMap<String, Object>();
        MuleMessage message = event.getMessage();
        variables.put("payload", message.getPayload());
        variables.put("message", new MessageContext(message));
        variables.put("flowVars", new ScopeMap(message, PropertyScope.INVOCATION));
        variables.put("sessionVars", new ScopeMap(message, PropertyScope.SESSION));
        variables.put("_muleMessage", message);
        variables.put("_muleEvent", event);
        variables.put("_muleContext", muleContext);
        return variables;
    }

    private static String strip(String expression)
    {
        String trimmed = expression.trim();
        if (trimmed.startsWith(START) && trimmed.endsWith("]"))
        {
            return trimmed.substring(2, trimmed.length() - 1);
        }
        return trimmed;
    }

    @Override
    public boolean isExpression(String value)
    {
        return value != null && value.contains(START);
    }

    @Override
    public boolean isValidExpression(String expression)
    {
        try
        {
            MVEL.compileExpression(strip(expression), new ParserContext());
            return true;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    @Override
    public String parse(String text, MuleEvent event)
    {
        StringBuilder result = new StringBuilder();
        int from = 0;
        for (int start = text.indexOf(START); start >= 0; start = text.indexOf(START, from))
        {
            int end = closingBracket(text, start + 2);
            result.append(text, from, start).append(evaluate(text.substring(start, end + 1), event));
            from = end + 1;
        }
        return result.append(text.substring(from)).toString();
    }

    private static int closingBracket(String text, int from)
    {
        int depth = 1;
        for (int i = from; i < text.length(); i++)
        {
            char c = text.charAt(i);
            depth += c == '[' ? 1 : c == ']' ? -1 : 0;
            if (depth == 0)
            {
                return i;
            }
        }
        throw new ExpressionRuntimeException(MessageFactory.createStaticMessage("Unclosed expression in: " + text));
    }
}
