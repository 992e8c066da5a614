/*
 * Wraps caller-supplied streams in GZip filters, so that written bytes are compressed and read
 * bytes are inflated. It turns the checked IOException that stream construction can throw into an
 * unchecked MuleRuntimeException.
 */
package com.garletia.module.serialization.kryo.internal.compression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.MessageFactory;

/**
 * A {@link KryoCompressor} where the compression logic is GZip
 */
final class GzipKryoCompressor implements KryoCompressor
{

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream compress(OutputStream delegate)
    {
        try
        {
            return new GZIPOutputStream(delegate);
        }
        catch (IOException e)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("Could not create GZip output compression delegate"), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream decompress(InputStream delegate)
    {
        try
        {
            // The GZIPInputStream constructor reads and checks the GZip header at once, so an
            // empty or non-GZip delegate fails here rather than on a later read.
            return new GZIPInputStream(delegate);
        }
        catch (IOException e)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("Could not create GZip input compression delegate"), e);
        }
    }
}
