/*
 * Wraps the caller's stream in a JDK Deflate stream in each direction: written bytes are
 * compressed into the delegate, and read bytes are inflated from it.
 */
package com.garletia.module.serialization.kryo.internal.compression;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A {@link KryoCompressor} where the compression logic is Deflate
 */
final class DeflateKryoCompressor implements KryoCompressor
{

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream compress(OutputStream delegate)
    {
        // The default Deflater is used, and the stream must be finished or closed before the
        // delegate holds the final compressed block.
        return new DeflaterOutputStream(delegate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream decompress(InputStream delegate)
    {
        return new InflaterInputStream(delegate);
    }
}
