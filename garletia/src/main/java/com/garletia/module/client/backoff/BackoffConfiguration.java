/*
 * Holds the tuning for the backoff state machine. It has two randomized exponential delay
 * functions, one for backing off and one for backing on, plus the status codes that count as
 * outage failures and the failure percentage that trips backoff. Instances are built through
 * Builder, either directly or via getInstance, which fills in the defaults below. States ask it
 * for a delay per step, and BackoffRequestStatus asks it for the codes and threshold when judging
 * a run.
 */
package com.garletia.module.client.backoff;

import com.garletia.module.client.APIPlatformClientProperties;

import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackoffConfiguration
{
    private static final Logger LOGGER = LogManager.getLogger(BackoffConfiguration.class);

    public static final String BACKOFF_PROPERTY = "anypoint.platform.backoff";
    /**
     * Read once per instance from a system property that defaults to "true". A blank value trims
     * to null and Boolean.valueOf then gives false, as does any text other than "true" in any
     * letter case.
     */
    private final boolean backoffEnabled = Boolean.valueOf(StringUtils.trimToNull(System.getProperty(BACKOFF_PROPERTY, "true")));

    /**
     * With these defaults a backoff delay at step 1 starts from 14 * 2.5 = 35, scaled down by up
     * to 60%, and steps past 5 are capped.
     */
    static final double DEFAULT_BACKOFF_BASE = 2.5D;
    static final double DEFAULT_BACKOFF_MULTIPLIER = 14D;
    static final double DEFAULT_BACKOFF_DISPERSION = 0.6D;
    static final int DEFAULT_BACKOFF_STEPS = 5;

    static final double DEFAULT_BACKON_BASE = 2.5D;
    static final double DEFAULT_BACKON_MULTIPLIER = 14D;
    static final double DEFAULT_BACKON_DISPERSION = 0.3D;
    static final int DEFAULT_BACKON_STEPS = 3;

    /**
     * At 100, a run trips the threshold only when its outage responses are at least as many as its
     * requests.
     */
    static final double DEFAULT_FAILURE_PERCENTAGE = 100D;

    private final FunctionParameters backoff;
    private final FunctionParameters backon;
    private final int[] statusCodes;
    private final double failurePercentage;

    protected BackoffConfiguration(Builder builder)
    {
        backoff = builder.backoff;
        backon = builder.backon;
        statusCodes = builder.statusCodes;
        failurePercentage = builder.failurePercentage;
    }

    public long calculateBackoff(int step)
    {
        return backoff.evaluate(step);
    }

    public long calculateBackon(int step)
    {
        return backon.evaluate(step);
    }

    public int getBackoffSteps()
    {
        return backoff.steps;
    }

    public int getBackonSteps()
    {
        return backon.steps;
    }

    public static BackoffConfiguration getInstance()
    {
        return getInstance(APIPlatformClientProperties.DEFAULT_OUTAGE_STATUS_CODES);
    }

    public static BackoffConfiguration getInstance(int[] outageStatusCodes)
    {
        return new Builder().withDefaults(outageStatusCodes).build();
    }

    /**
     * When the property disables backoff, an empty array is returned, so no response counts as a
     * failure and, for a positive failure percentage, hasEnoughFailures stays false.
     */
    public int[] backoffStatusCodes()
    {
        if (backoffEnabled)
        {
            return statusCodes;
        }
        else
        {
            return new int[]{};
        }
    }

    public double getFailurePercentage()
    {
        return failurePercentage;
    }

    private static class FunctionParameters
    {
        private final double base;
        private final double multiplier;
        private final double dispersion;
        private final int steps;
        /**
         * Each FunctionParameters owns its own Random, so backoff and backon draw from separate
         * sequences.
         */
        private Random random = new Random();

        private FunctionParameters(double base, double multiplier, double dispersion, int steps)
        {
            this.base = base;
            this.multiplier = multiplier;
            this.dispersion = dispersion;
            this.steps = steps;
        }

        public int evaluate(int x)
        {
            // Clamping the step means delays stop growing once the step passes the configured step
            // count.
            x = Math.min(x, steps);
            double v = multiplier * Math.pow(base, x);// base ^ x
            // The random factor lies in [1 - dispersion, 1), so the result falls between (1 -
            // dispersion) * v and v, rounded up; for backoff step 5, v = 14 * 2.5^5 = 1367.1875
            // and the delay lands between 547 and 1368.
            return (int)Math.ceil(v * ((random.nextDouble() * dispersion) + (1 - dispersion)));
        }
    }

    public static class Builder
    {
        private FunctionParameters backoff;

        private FunctionParameters backon;

        private int[] statusCodes;

        private double failurePercentage;

        public Builder withDefaults()
        {
            return withDefaults(APIPlatformClientProperties.DEFAULT_OUTAGE_STATUS_CODES);
        }

        /**
         * Returns a new Builder rather than this one, so chain any further setters on the returned
         * builder.
         */
        public Builder withDefaults(int[] outageStatusCodes)
        {
            return new Builder().backoff(DEFAULT_BACKOFF_BASE, DEFAULT_BACKOFF_MULTIPLIER,
                                         DEFAULT_BACKOFF_DISPERSION, DEFAULT_BACKOFF_STEPS)
                                .backon(DEFAULT_BACKON_BASE, DEFAULT_BACKON_MULTIPLIER,
                                        DEFAULT_BACKON_DISPERSION, DEFAULT_BACKON_STEPS)
                                .statusCodes(outageStatusCodes)
                                .failurePercentage(DEFAULT_FAILURE_PERCENTAGE);
        }

        public Builder backoff(double base, double multiplier, double dispersion, int steps)
        {
            backoff = new FunctionParameters(base, multiplier, dispersion, steps);
            return this;
        }

        public Builder backon(double base, double multiplier, double dispersion, int steps)
        {
            this.backon = new FunctionParameters(base, multiplier, dispersion, steps);
            return this;
        }

        /**
         * The array is stored as given, not copied.
         */
        public Builder statusCodes(int... statusCodes)
        {
            this.statusCodes = statusCodes;
            return this;
        }

        public Builder failurePercentage(double failurePercentage)
        {
            this.failurePercentage = failurePercentage;
            return this;
        }

        public BackoffConfiguration build()
        {
            return new BackoffConfiguration(this);
        }
    }
}
