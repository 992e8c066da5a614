package com.garletia.module.client.backup;

import java.io.IOException;

/**
 * Backup service interface.
 *
 * All backup capabilities must be performed as a synchronous operation as the backup interface does no attempt to schedule the tasks.
 */
public interface BackupService
{
    /**
     * Back up anything that needs backing up.
     * @throws IOException On IO error.
     */
    public void backup() throws IOException;

    /**
     * If anything needs to be restored to a local instance, do that restoration.
     * @throws IOException On IO error.
     */
    public void restore() throws IOException;

    /**
     * Refresh any backup state.
     * @throws IOException On IO error.
     */
    public void refresh() throws IOException;
}
