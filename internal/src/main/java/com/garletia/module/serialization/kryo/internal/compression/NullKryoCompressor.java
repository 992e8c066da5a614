package com.garletia.module.serialization.kryo.internal.compression;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A null object pattern implementation for {@link KryoCompressor}.
 * When called {@link #compress(OutputStream)} or {@link #decompress(InputStream)},
 * it just returns the {@link OutputStream} and {@code InputStream} respectively that it was
 * given as argument.
 */
final class NullKryoCompressor implements KryoCompressor
{

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream compress(OutputStream delegate)
    {
        // The caller's own stream is returned, not a wrapper, so flushing or closing the result
        // acts on it directly.
        return delegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream decompress(InputStream delegate)
    {
        return delegate;
    }
}
