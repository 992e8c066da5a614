package com.garletia.module.client.backup;

import java.io.IOException;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manager for backup service.
 */
public class BackupServiceManager implements BackupService
{
    private static final Logger LOGGER = LogManager.getLogger(BackupServiceManager.class);

    /**
     * Created eagerly when the class loads, so every getInstance caller shares one ServiceLoader
     * and one set of templates.
     */
    private static BackupServiceManager manager = new BackupServiceManager();

    private ServiceLoader<BackupService> loader;
    private Backup backup;
    private Restore restore;
    private Refresh refresh;

    /**
     * Construct the manager by using reflection to local a locally available backup service.
     */
    private BackupServiceManager()
    {
        loader = ServiceLoader.load(BackupService.class);
        backup = new Backup();
        restore = new Restore();
        refresh = new Refresh();
    }

    /**
     * @return A single instance of the backup service manager.
     */
    public static BackupServiceManager getInstance()
    {
        return manager;
    }

    /**
     * Perform any necessary backups.
     * @throws IOException On IO error.
     */
    @Override
    public void backup() throws IOException
    {
        backup.call();
    }

    /**
     * Restore any necessary backed up entries to local state.
     * @throws IOException On IO error.
     */
    @Override
    public void restore() throws IOException
    {
        restore.call();
    }

    /**
     * Update any local state with new information.
     * @throws IOException On IO error.
     */
    @Override
    public void refresh() throws IOException
    {
        refresh.call();
    }

    /**
     * Runs the action on the first BackupService the ServiceLoader finds. Any further providers
     * are only logged as errors and are never called. With no provider the call does nothing.
     */
    private abstract class Template
    {
        void call() throws IOException
        {
            try
            {
                Iterator<BackupService> iterator = loader.iterator();
                if (iterator.hasNext())
                {
                    BackupService service = iterator.next();
                    LOGGER.debug("Using backup service: " + service.getClass().getSimpleName());
                    action(service);

                    // Reached only after the action returns, so an IOException from the chosen
                    // service skips this logging and goes to the caller.
                    while (iterator.hasNext())
                    {
                        LOGGER.error("At most one backup service can be used: " + iterator.next().getClass().getSimpleName());
                    }
                }
            }
            catch (ServiceConfigurationError e)
            {
                // Provider lookup failures are logged and swallowed, and the caller sees a normal
                // return. IOExceptions from the service itself are not caught here.
                LOGGER.error("Backup service error", e);
            }
        }

        protected abstract void action(BackupService service) throws IOException;
    }

    private class Backup extends Template
    {
        @Override
        protected void action(BackupService service) throws IOException
        {
            service.backup();
        }
    }

    private class Restore extends Template
    {
        @Override
        protected void action(BackupService service) throws IOException
        {
            service.restore();
        }
    }

    private class Refresh extends Template
    {
        @Override
        protected void action(BackupService service) throws IOException
        {
            service.refresh();
        }
    }
}
