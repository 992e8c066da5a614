package com.garletia.module.dropbox.processors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.expression.ExpressionManager;
import org.mule.config.i18n.MessageFactory;
import org.mule.transport.NullPayload;

/**
 * Base of the module's message processors: the module object (set by config-ref, or found in the
 * registry), the context and flow, and the evaluation of attribute values against the event.
 */
public abstract class AbstractMessageProcessor<O> implements MuleContextAware, FlowConstructAware {
    protected O moduleObject;
    protected String accessTokenId;
    private MuleContext muleContext;
    private FlowConstruct flowConstruct;

    /**
     * Makes sure there is a module object: the one config-ref named, else the one object of moduleClass
     * in the registry, else (with autoCreate) a new one registered under the class's name.
     */
    @SuppressWarnings("unchecked")
    protected void findOrCreate(Class<?> moduleClass, boolean autoCreate, MuleEvent event) throws MuleException {
        if (moduleObject != null) {
            return;
        }
        Object found = event.getMuleContext().getRegistry().lookupObject(moduleClass);
        if (found == null && autoCreate) {
            try {
                found = moduleClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ConfigurationException(MessageFactory.createStaticMessage("Cannot create " + moduleClass.getName()), e);
            }
            event.getMuleContext().getRegistry().registerObject(moduleClass.getName(), found);
        }
        if (found == null) {
            throw new ConfigurationException(MessageFactory.createStaticMessage("No " + moduleClass.getSimpleName()
                + " is configured: add the module's config element, or name one with config-ref"));
        }
        moduleObject = (O) found;
    }

    /**
     * The source's value for this event, converted to the target type: a "#[...]" string is evaluated,
     * a string with embedded #[...] is filled in, anything else is taken as it is. Strings, streams and
     * byte arrays convert into each other; strings into booleans.
     */
    protected Object evaluateAndTransform(MuleContext muleContext, MuleEvent event, Type expectedType, String mimeType, Object source)
        throws Exception {
        Object value = source;
        if (source instanceof String) {
            String text = ((String) source).trim();
            ExpressionManager expressions = muleContext.getExpressionManager();
            if (text.startsWith("#[") && text.endsWith("]") && text.indexOf("#[", 2) < 0) {
                value = expressions.evaluate(text, event);
            } else if (expressions.isExpression(text)) {
                value = expressions.parse((String) source, event);
            }
        }
        if (value == null || value instanceof NullPayload) {
            return null;
        }
        Class<?> target = (Class<?>) expectedType;
        if (target == Boolean.class || target == boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
        }
        if (target == String.class) {
            return value instanceof InputStream || value instanceof byte[] ? new String(bytes(value), StandardCharsets.UTF_8) : value.toString();
        }
        if (target == InputStream.class && !(value instanceof InputStream)) {
            return new ByteArrayInputStream(bytes(value));
        }
        if (!target.isInstance(value)) {
            throw new IllegalArgumentException("Cannot turn a " + value.getClass().getName() + " into a " + target.getName());
        }
        return value;
    }

    private static byte[] bytes(Object value) throws Exception {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (!(value instanceof InputStream)) {
            return value.toString().getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = ((InputStream) value).read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The operation's result becomes the payload of the event's message. */
    protected void overwritePayload(MuleEvent event, Object resultPayload) {
        event.getMessage().setPayload(resultPayload);
    }

    public O getModuleObject() {
        return moduleObject;
    }

    public void setModuleObject(O moduleObject) {
        this.moduleObject = moduleObject;
    }

    public void setAccessTokenId(String accessTokenId) {
        this.accessTokenId = accessTokenId;
    }

    public MuleContext getMuleContext() {
        return muleContext;
    }

    @Override
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    public FlowConstruct getFlowConstruct() {
        return flowConstruct;
    }

    @Override
    public void setFlowConstruct(FlowConstruct flowConstruct) {
        this.flowConstruct = flowConstruct;
    }
}
