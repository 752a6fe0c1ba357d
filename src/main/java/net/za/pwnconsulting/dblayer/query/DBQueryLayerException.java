package net.za.pwnconsulting.dblayer.query;

import net.za.pwnconsulting.dblayer.DBLayerException;

/**
 * Thrown when the query layer cannot execute a query.
 */
public class DBQueryLayerException extends DBLayerException
{
    public DBQueryLayerException( String pMessage )
    {
        super( pMessage );
    }

    /**
     * Wraps the underlying failure, such as a SQLException, that stopped the query.
     */
    public DBQueryLayerException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
