package net.za.pwnconsulting.dblayer.trans.support;

import java.io.InputStream;

/**
 * A prepared statement parameter read from a stream of a known length.
 */
public abstract class AbstractStreamField
{
    private InputStream mInputStream;
    /**
     * An int, matching the length argument of the int-length JDBC stream setters.
     */
    private int mLength;

    /**
     * @param pInputStream the stream to read the value from
     * @param pLength the number of bytes to read
     */
    protected AbstractStreamField( InputStream pInputStream, int pLength )
    {
        // The stream is only held here; whoever binds the parameter reads pLength bytes from it.
        mInputStream = pInputStream;
        mLength = pLength;
    }

    public InputStream getInputStream()
    {
        return mInputStream;
    }

    public int getLength()
    {
        return mLength;
    }
}
