package com.garletia.module.batch.engine.history;

/**
 * A monitor which is in charge of expunging {@link BatchJobInstance history}
 */
public interface HistoryExpirationMonitor
{

    /**
     * Start monitoring {@link BatchJobInstance} histories
     */
    void beginMonitoring();

    /**
     * Stop monitoring {@link BatchJobInstance} histories
     */
    void stopMonitoring();
}
