package net.za.pwnconsulting.dblayer.cache;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Thrown when a {@link DBDataCache} cannot answer a query from its cached
 * data, so that the caller queries the database instead.
 */
public class CacheMissException
    extends NestedException
{

    /**
     * Create a new CacheMissException object
     * @param pMessage the reason for the cache miss
     */
    public CacheMissException( String pMessage )
    {
        // Use this form when the data cannot be cached and no exception lies behind the miss.
        super( pMessage );
    }


    /**
     * Create a new CacheMissException object
     * @param pMessage the reason for the cache miss
     * @param pCause the exception that caused the cache miss
     */
    public CacheMissException( String pMessage, Throwable pCause )
    {
        // Use this form when another failure caused the miss, so that failure is kept as the
        // cause.
        super( pMessage, pCause );
    }
}
