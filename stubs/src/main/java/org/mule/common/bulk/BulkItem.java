// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.common.bulk;

import java.io.Serializable;

/** The outcome of one item of a bulk operation: its payload, or the exception it failed with. */
public final class BulkItem<T> implements Serializable
{
    private final T payload;
    private final Exception exception;

    private BulkItem(T payload, Exception exception)
    {
        this.payload = payload;
        this.exception = exception;
    }

    public static <T> BulkItemBuilder<T> builder()
    {
        return new BulkItemBuilder<T>();
    }

    public boolean isSuccessful()
    {
        return exception == null;
    }

    public Exception getException()
    {
        return exception;
    }

    public static final class BulkItemBuilder<T>
    {
        private T payload;
        private Exception exception;

        public BulkItemBuilder<T> setPayload(T payload)
        {
            this.payload = payload;
            return this;
        }

        public BulkItemBuilder<T> setException(Exception exception)
        {
            this.exception = exception;
            return this;
        }

        public BulkItem<T> build()
        {
            return new BulkItem<T>(payload, exception);
        }
    }
}
