/*
 * Binds each compression mode constant to one compressor instance that is created once and shared,
 * so callers choose a mode and get its stream-wrapping strategy through getCompressor.
 */
package com.garletia.module.serialization.kryo.internal.compression;

/**
 * Lists the different compression modes available to the user
 */
public enum KryoCompressionMode
{

    NONE(new NullKryoCompressor()), DEFLATE(new DeflateKryoCompressor()), GZIP(new GzipKryoCompressor());

    private final KryoCompressor compressor;

    private KryoCompressionMode(KryoCompressor compressor)
    {
        this.compressor = compressor;
    }

    public KryoCompressor getCompressor()
    {
        return compressor;
    }
}
