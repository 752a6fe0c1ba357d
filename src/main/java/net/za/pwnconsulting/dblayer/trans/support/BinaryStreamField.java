package net.za.pwnconsulting.dblayer.trans.support;

import java.io.InputStream;

/**
 * A binary parameter, set with setBinaryStream.
 */
public class BinaryStreamField extends AbstractStreamField
{
    /**
     * Bound with setBinaryStream; pLength is the number of bytes to read.
     */
    public BinaryStreamField( InputStream pInputStream, int pLength )
    {
        super( pInputStream, pLength );
    }
}
