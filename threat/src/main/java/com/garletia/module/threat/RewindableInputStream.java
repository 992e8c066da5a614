package com.garletia.module.threat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps every byte read from the wrapped stream, so that rewind() replays them from the start before
 * reading on. close() leaves the wrapped stream open while the stream can still be rewound (a parser
 * may close its source before the rewind); willNotRewind() stops the keeping.
 */
public class RewindableInputStream extends InputStream implements Rewindable
{
    private final InputStream in;
    private final Record record = new Record();
    private int position;
    private boolean rewindable = true;

    public RewindableInputStream(InputStream in)
    {
        this.in = in;
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        if (position < record.size())
        {
            int n = Math.min(len, record.size() - position);
            System.arraycopy(record.bytes(), position, b, off, n);
            position += n;
            return n;
        }
        int n = in.read(b, off, len);
        if (n > 0 && rewindable)
        {
            record.write(b, off, n);
            position += n;
        }
        return n;
    }

    @Override
    public int available() throws IOException
    {
        return record.size() - position + in.available();
    }

    @Override
    public void close() throws IOException
    {
        if (!rewindable)
        {
            in.close();
        }
    }

    @Override
    public void willNotRewind()
    {
        rewindable = false;
    }

    @Override
    public void rewind()
    {
        if (!rewindable)
        {
            throw new IllegalStateException("The stream was told it will not rewind");
        }
        position = 0;
    }

    @Override
    public boolean canRewind()
    {
        return rewindable;
    }

    /** The bytes kept so far, read in place. */
    private static class Record extends ByteArrayOutputStream
    {
        byte[] bytes()
        {
            return buf;
        }
    }
}
