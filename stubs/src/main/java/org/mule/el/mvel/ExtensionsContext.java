// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.el.mvel;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.api.MuleContext;
import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageExtension;
import org.mule.api.el.ExpressionLanguageFunction;
import org.mvel2.MVEL;

/**
 * What the app's {@link ExpressionLanguageExtension}s (registry objects) add to an expression: each
 * alias it uses becomes a variable holding the value of the alias's expression, and each call of a
 * declared function {@code name(args)} calls the function with the arguments and this context.
 */
public class ExtensionsContext implements ExpressionLanguageContext
{
    private static final String FUNCTION_PREFIX = "__function_";
    private final Map<String, Object> variables;
    private final Map<String, String> aliases = new HashMap<String, String>();
    private final Map<String, ExpressionLanguageFunction> functions = new HashMap<String, ExpressionLanguageFunction>();

    private ExtensionsContext(Map<String, Object> variables)
    {
        this.variables = variables;
    }

    /** Adds to the variables what the expression uses of the extensions, and returns the expression to run. */
    public static String apply(MuleContext muleContext, String expression, Map<String, Object> variables)
    {
        if (muleContext == null || muleContext.getRegistry() == null)
        {
            return expression;
        }
        ExtensionsContext context = new ExtensionsContext(variables);
        for (ExpressionLanguageExtension extension : muleContext.getRegistry().lookupObjects(ExpressionLanguageExtension.class))
        {
            extension.configureContext(context);
        }
        for (Map.Entry<String, String> alias : context.aliases.entrySet())
        {
            if (Pattern.compile("(?<![\\w.$])" + Pattern.quote(alias.getKey()) + "\\b").matcher(expression).find())
            {
                variables.put(alias.getKey(), MVEL.eval(alias.getValue(), variables));
            }
        }
        for (Map.Entry<String, ExpressionLanguageFunction> function : context.functions.entrySet())
        {
            Matcher call = Pattern.compile("(?<![\\w.$])" + Pattern.quote(function.getKey()) + "\\s*\\(").matcher(expression);
            if (call.find())
            {
                expression = call.replaceAll(Matcher.quoteReplacement(FUNCTION_PREFIX + function.getKey() + ".call("));
                variables.put(FUNCTION_PREFIX + function.getKey(), new FunctionCall(function.getValue(), context));
            }
        }
        return expression;
    }

    @Override
    public void addAlias(String alias, String expression)
    {
        aliases.put(alias, expression);
    }

    @Override
    public void declareFunction(String name, ExpressionLanguageFunction function)
    {
        functions.put(name, function);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getVariable(String name)
    {
        return (T) variables.get(name);
    }

    /** A declared function as the expression calls it. */
    public static class FunctionCall
    {
        private final ExpressionLanguageFunction function;
        private final ExpressionLanguageContext context;

        FunctionCall(ExpressionLanguageFunction function, ExpressionLanguageContext context)
        {
            this.function = function;
            this.context = context;
        }

        public Object call()
        {
            return function.call(new Object[0], context);
        }

        public Object call(Object first)
        {
            return function.call(new Object[] {first}, context);
        }

        public Object call(Object first, Object second)
        {
            return function.call(new Object[] {first, second}, context);
        }
    }
}
