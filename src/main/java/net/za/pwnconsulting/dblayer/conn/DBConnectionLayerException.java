package net.za.pwnconsulting.dblayer.conn;

import net.za.pwnconsulting.dblayer.DBLayerException;

/**
 * Thrown when the connection layer cannot find a pool or hand out, release or remove a connection.
 */
public class DBConnectionLayerException extends DBLayerException
{
    /**
     * Message-only form, for when there is no underlying failure, such as an unknown pool name.
     */
    public DBConnectionLayerException( String pMessage )
    {
        super( pMessage );
    }

    /**
     * Passes pCause on with the message, so the pool or SQL failure behind it is not lost.
     */
    public DBConnectionLayerException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
