package net.za.pwnconsulting.dblayer.trans.support;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Thrown when a vendor handler cannot be found or cannot do what is asked of it.
 */
public class DBMSVendorException extends NestedException
{
    public DBMSVendorException( String pMessage )
    {
        super( pMessage );
    }

    /**
     * Passes the underlying failure on to NestedException as its cause.
     */
    public DBMSVendorException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
