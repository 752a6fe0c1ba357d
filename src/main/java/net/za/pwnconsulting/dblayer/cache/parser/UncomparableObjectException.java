package net.za.pwnconsulting.dblayer.cache.parser;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Thrown when a value cannot be compared with another value.
 */
public class UncomparableObjectException
    extends NestedException
{

    /**
     * Create a new UncomparableObjectException object
     * @param pMessage the description of the problem
     */
    public UncomparableObjectException( String pMessage )
    {
        super( pMessage );
    }


    /**
     * Create a new UncomparableObjectException object
     * @param pMessage the description of the problem
     * @param pCause the exception that caused the problem
     */
    public UncomparableObjectException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
