package com.garletia.module.serialization.kryo.internal.compression;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A strategy to compress a given set of bytes. The compression technique
 * is defined by the underlying implementation
 */
public interface KryoCompressor
{

    /**
     * Processes a given {@code delegate} {@link OutputStream} and
     * returns a new one which will write compressed bytes to the {@code delegate}
     *
     * @param delegate the {@link OutputStream} to which compressed bytes will be written to
     * @return an {@link OutputStream}
     */
    OutputStream compress(OutputStream delegate);

    /**
     * Processes a given {@code delegate} {@link InputStream} and
     * returns a new one which will decompress those original bytes
     *
     * @param delegate the {@link InputStream} containing fully compressed bytes
     * @return an {@link InputStream}
     */
    InputStream decompress(InputStream delegate);
}
