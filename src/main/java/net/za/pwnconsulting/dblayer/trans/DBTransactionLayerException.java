package net.za.pwnconsulting.dblayer.trans;

import net.za.pwnconsulting.dblayer.DBLayerException;

/**
 * Thrown when the transaction layer cannot execute a transaction.
 */
public class DBTransactionLayerException extends DBLayerException
{
    /**
     * Message-only form, for when there is no underlying failure to wrap.
     */
    public DBTransactionLayerException( String pMessage )
    {
        super( pMessage );
    }

    /**
     * Wraps the failure that stopped the transaction, such as a SQLException from the driver.
     */
    public DBTransactionLayerException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
