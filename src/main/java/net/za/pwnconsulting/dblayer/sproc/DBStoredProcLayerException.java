package net.za.pwnconsulting.dblayer.sproc;

import net.za.pwnconsulting.dblayer.DBLayerException;

/**
 * Thrown when the stored procedure layer cannot execute a call.
 */
public class DBStoredProcLayerException extends DBLayerException
{
    public DBStoredProcLayerException( String pMessage )
    {
        super( pMessage );
    }

    /**
     * Wraps the underlying failure, such as a SQLException, that stopped the call.
     */
    public DBStoredProcLayerException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
