package net.za.pwnconsulting.dblayer.trans;

import net.za.pwnconsulting.dblayer.DBLayerException;

/**
 * Thrown when a statement cannot be added to a batch, or when a critical batch fails.
 */
public class SQLBatchException extends DBLayerException
{
    /**
     * Message-only form, for a statement rejected before it reaches the batch.
     */
    public SQLBatchException( String pMessage )
    {
        super( pMessage );
    }

    public SQLBatchException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
