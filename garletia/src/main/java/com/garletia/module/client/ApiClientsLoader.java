/*
 * Static helpers for the per-application MapDB client databases kept in the policies directory.
 * The main file is named after the Mule configuration id plus -clients.db, and its .p and .t
 * companions are also covered by deletion and listing. Opening a database registers it in the
 * application's registry under _clientsDatabase, the name the clients poller looks up first.
 */
package com.garletia.module.client;

import com.garletia.module.policies.store.PoliciesDirectoryUtil;

import java.io.File;
import java.io.FilenameFilter;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mule.api.MuleContext;
import org.mule.api.registry.RegistrationException;
import org.mule.util.FileUtils;

public class ApiClientsLoader {

    public static final String DB_EXTENSION = "-clients.db";
    public static final String DB_EXTENSION_P = DB_EXTENSION + ".p";
    public static final String DB_EXTENSION_T = DB_EXTENSION + ".t";

    private static PoliciesDirectoryUtil policiesDirectoryUtil = new PoliciesDirectoryUtil();

    /**
     * Returns null when the main file is absent, so no file is created; otherwise it behaves like
     * loadOrCreateDB.
     */
    public static DB loadDB(MuleContext muleContext) throws RegistrationException {
        if (existsDB(muleContext)) {
            return loadOrCreateDB(muleContext);
        }

        return null;
    }

    public static DB loadOrCreateDB(MuleContext muleContext) throws RegistrationException {
        // Each call opens the file through a new DBMaker. The non-null result is registered under
        // _clientsDatabase so later lookups reuse that instance.
        DB db = DBMaker.newFileDB(new File(policiesDirectoryUtil.getDirectory(), muleContext.getConfiguration().getId() + DB_EXTENSION)).strictDBGet().closeOnJvmShutdown().make();
        if (db != null) {
            muleContext.getRegistry().registerObject("_clientsDatabase", db);
        }
        return db;
    }

    public static boolean existsDB(MuleContext muleContext) {
        return new File(policiesDirectoryUtil.getDirectory(), muleContext.getConfiguration().getId() + DB_EXTENSION).exists();
    }

    /**
     * Takes an application name rather than a context and deletes all three files quietly, so
     * files that are missing are ignored.
     */
    public static void deleteDB(String appName) {
        deleteFile(appName + DB_EXTENSION);
        deleteFile(appName + DB_EXTENSION_P);
        deleteFile(appName + DB_EXTENSION_T);
    }

    private static void deleteFile(String fileName) {
        File dbFile = new File(policiesDirectoryUtil.getDirectory(), fileName);
        FileUtils.deleteQuietly(dbFile);
    }

    public static File[] getDbFiles() {
        // Lists files ending in any of the three suffixes; File.listFiles returns null if the
        // directory cannot be read.
        return policiesDirectoryUtil.getDirectory().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(DB_EXTENSION) || name.endsWith(DB_EXTENSION_P) || name.endsWith(DB_EXTENSION_T);
            }
        });
    }

}
