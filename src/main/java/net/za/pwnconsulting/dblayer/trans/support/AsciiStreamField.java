package net.za.pwnconsulting.dblayer.trans.support;

import java.io.InputStream;

/**
 * An ASCII text parameter, set with setAsciiStream.
 */
public class AsciiStreamField extends AbstractStreamField
{
    /**
     * pLength counts bytes, as setAsciiStream expects for ASCII text.
     */
    public AsciiStreamField( InputStream pInputStream, int pLength )
    {
        super( pInputStream, pLength );
    }
}
