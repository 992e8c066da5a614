/*
 * Implements commons-logging's Log on top of a Log4j 2 logger. Every level method and both static
 * logInContext helpers go through the one private log method. That method swaps the current
 * thread's context class loader only around the actual log call and restores it in a finally
 * block.
 */
package com.garletia.gateway.logging;

import org.apache.commons.logging.Log;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A logger that logs with the given class loader as the thread's context class loader, so its
 * lines go to the logging context of the artifact that loader belongs to, whatever thread logs.
 */
public class ArtifactAwareLogger implements Log
{
    private final Logger logger;
    private final ClassLoader classLoader;

    public ArtifactAwareLogger(Class<?> type, ClassLoader classLoader)
    {
        this.logger = LogManager.getLogger(type);
        this.classLoader = classLoader;
    }

    /**
     * These static entry points let callers that already have a Log4j logger log in an artifact's
     * context without building an instance.
     */
    public static void logInContext(String message, Level level, Logger logger, ClassLoader classLoader)
    {
        log(logger, level, message, null, classLoader);
    }

    public static void logInContext(Throwable throwable, Level level, Logger logger, ClassLoader classLoader)
    {
        // String.valueOf turns a null throwable message into the text "null", while the throwable
        // itself is still passed along for its stack trace.
        log(logger, level, String.valueOf(throwable.getMessage()), throwable, classLoader);
    }

    private static void log(Logger logger, Level level, Object message, Throwable throwable, ClassLoader classLoader)
    {
        // Disabled levels return before touching the thread, so filtered calls never swap loaders.
        if (!logger.isEnabled(level))
        {
            return;
        }
        Thread thread = Thread.currentThread();
        // Kept so the thread's own loader can be put back once logging is done.
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try
        {
            // A message object is logged by its string form, a null one as "null"; the throwable
            // may be null.
            logger.log(level, String.valueOf(message), throwable);
        }
        finally
        {
            // Restoring in finally puts the thread's loader back even if logging throws, so later
            // work on the same thread does not run under the artifact's loader.
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * These checks query the Log4j logger directly, without the loader swap that logging does.
     */
    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    public boolean isInfoEnabled() { return logger.isInfoEnabled(); }
    public boolean isWarnEnabled() { return logger.isWarnEnabled(); }
    public boolean isErrorEnabled() { return logger.isErrorEnabled(); }
    public boolean isFatalEnabled() { return logger.isFatalEnabled(); }

    public void trace(Object message) { log(logger, Level.TRACE, message, null, classLoader); }
    public void trace(Object message, Throwable t) { log(logger, Level.TRACE, message, t, classLoader); }
    public void debug(Object message) { log(logger, Level.DEBUG, message, null, classLoader); }
    public void debug(Object message, Throwable t) { log(logger, Level.DEBUG, message, t, classLoader); }
    public void info(Object message) { log(logger, Level.INFO, message, null, classLoader); }
    public void info(Object message, Throwable t) { log(logger, Level.INFO, message, t, classLoader); }
    public void warn(Object message) { log(logger, Level.WARN, message, null, classLoader); }
    public void warn(Object message, Throwable t) { log(logger, Level.WARN, message, t, classLoader); }
    public void error(Object message) { log(logger, Level.ERROR, message, null, classLoader); }
    public void error(Object message, Throwable t) { log(logger, Level.ERROR, message, t, classLoader); }
    public void fatal(Object message) { log(logger, Level.FATAL, message, null, classLoader); }
    public void fatal(Object message, Throwable t) { log(logger, Level.FATAL, message, t, classLoader); }
}
