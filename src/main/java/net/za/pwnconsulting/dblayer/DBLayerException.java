package net.za.pwnconsulting.dblayer;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * Thrown when the DBLayer cannot complete a request. It is unchecked, so callers of the
 * {@link DBLayer} need not declare it; the layer exceptions extend it.
 */
public class DBLayerException extends RuntimeNestedException
{
    /**
     * For failures the layer detects itself, with no exception to wrap.
     */
    public DBLayerException( String pMessage )
    {
        super( pMessage );
    }

    /**
     * Keeps the underlying failure reachable as the cause.
     */
    public DBLayerException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
