package com.garletia.module.policies.data;

import org.mapdb.DB;

/**
 * A policy part that keeps its data in the application's policy database, handed to it by the
 * policies extension.
 */
public interface DataAware
{
    void setDatabase(DB db);

    DB getDatabase();
}
