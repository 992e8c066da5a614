package com.garletia.module.batch.record;

import com.garletia.module.batch.api.BatchStep;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a single Record of a Batch.
 * <p/>
 * A {@link Record} has a payload and optionally variables.
 * A {@link BatchStep} can modify this instance.
 * The payload can be modified by setting it to a new value. It is possible to add,
 * remove and change values of variables.
 */
public class Record implements Serializable
{
    private static final long serialVersionUID = 344076031373316391L;

    private Object payload;
    /**
     * Concurrent map: it tolerates concurrent updates but rejects null keys and null values.
     */
    private Map<String, Object> variables = new ConcurrentHashMap<>();
    /**
     * Keyed by step name and holds one exception per step, so a later failure in the same step
     * replaces the earlier one.
     */
    private Map<String, Exception> stepExceptions = new HashMap<>();
    /**
     * Insertion-ordered, so the first and last exception lookups follow the order in which steps
     * processed this record. A repeated step keeps its first position.
     */
    private Set<String> processedSteps = new LinkedHashSet<>();

    private String currentStepId;

    public Record(Object payload)
    {
        this.payload = payload;
    }

    /**
     * Returns current payload value
     *
     * @return payload value
     */
    public Object getPayload()
    {
        return payload;
    }

    /**
     * Sets the record payload to a new value.
     *
     * @param payload the new record payload
     */
    public void setPayload(Object payload)
    {
        this.payload = payload;
    }


    /**
     * Returns the records variable with the specified name or null if there's
     * no such variable
     *
     * @param key the variable name
     * @return the record variable with the specified name
     */
    public Object getVariable(String key)
    {
        return variables.get(key);
    }

    /**
     * Removes the variable with the specified name from the record variables.
     *
     * @param key the variable name
     * @return the removed value or null if no variable was found for the given name
     */
    public Object removeVariable(String key)
    {
        return variables.remove(key);
    }

    /**
     * Returns the key set for the Record variables
     *
     * @return a copy of the variables keyset
     */
    public Set<String> getVariablesKeySet()
    {
        // A copy taken now, so later variable changes do not show in the returned set.
        return Collections.unmodifiableSet(new HashSet<>(variables.keySet()));
    }

    /**
     * Marks the record as failed by adding a reference of the
     * exception which happened during the execution of <b>step</b>
     *
     * @param step The {@link BatchStep} step in which the failure occurred
     * @param e    the failure exception
     */
    public Record markAsFailedInStep(BatchStep step, Exception e)
    {
        // Without a step, the failure is filed under currentStepId, which may itself be null; a
        // HashMap accepts a null key.
        stepExceptions.put(step != null ? step.getName() : currentStepId, e);
        return this;
    }

    /**
     * Marks the record as processed by adding a reference
     * to the <b>step</b> in which the processing occurred
     *
     * @param step the step in which the processing occurred
     * @return this instance
     */
    public Record markAsProcessedByStep(BatchStep step)
    {
        // step must not be null.
        processedSteps.add(step.getName());
        return this;
    }

    /**
     * @return the amount of exceptions carried by this record
     */
    public int getFailedStepsCount()
    {
        return stepExceptions.size();
    }

    /**
     * Returns the {@link Exception} from the specified step.
     * If no exception has occurred in that step, then the
     * result is {@code null}
     *
     * @param stepName the name of the step
     * @return an instance of {@link Exception} or {@code null}
     */
    public Exception getExceptionForStep(String stepName)
    {
        return stepExceptions.get(stepName);
    }

    /**
     * Returns an unmodifiable {@link Map} with the exceptions
     * that occurred in this {@link Record} where the keys are
     * the name of the steps where the exceptions occurred
     *
     * @return an unmodifiable {@link Map}. Maybe empty but not {@code null}
     */
    public Map<String, Exception> getStepExceptions()
    {
        return Collections.unmodifiableMap(new HashMap<>(stepExceptions));
    }

    /**
     * @return The {@link Exception} of the first step that processed this {@link Record}, or {@code null} if there is none
     */
    public Exception getFirstException()
    {
        // Only the first processed step is checked. If that step did not fail, the result is null
        // even when later steps failed.
        return processedSteps.isEmpty() ? null : getExceptionForStep(processedSteps.iterator().next());
    }


    /**
     * @return The last {@link Exception} that ever occurred on this {@link Record}, if any, or {@code null} if there were none
     */
    public Exception getLastException()
    {
        Exception result = null;
        // Walks steps in processing order and keeps the last non-null exception. Failures filed
        // under a step never marked as processed are ignored.
        for (String step : processedSteps)
        {
            Exception exception = getExceptionForStep(step);
            if (exception != null)
            {
                result = exception;
            }
        }
        return result;
    }

    /**
     * Returns the previous value for the key. A null key throws NullPointerException from the
     * concurrent map.
     */
    public Object addVariable(String key, Object value)
    {
        //Since the backing map is a concurrent map which doesn't allow null values
        //if the variable is set to null, we remove it from the map instead
        if (value == null)
        {
            return variables.remove(key);
        }
        else
        {
            return variables.put(key, value);
        }
    }

    public boolean hasErrors()
    {
        return !stepExceptions.isEmpty();
    }

    public boolean isFailedFor(BatchStep step)
    {
        // A null exception stored for the step still counts in hasErrors and getFailedStepsCount,
        // but not here. step must not be null.
        return stepExceptions.get(step.getName()) != null;
    }

    public String getCurrentStepId()
    {
        return currentStepId;
    }

    public void setCurrentStepId(String currentStepId)
    {
        this.currentStepId = currentStepId;
    }
}
