package net.za.pwnconsulting.dblayer.parser;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Thrown when a SQL statement fails the integrity check at the paranoia level in force.
 */
public class IntegrityViolationException extends NestedException
{
    /**
     * Message-only form; the two-argument form also keeps the failure that led to the rejection.
     */
    public IntegrityViolationException( String pMessage )
    {
        super( pMessage );
    }

    public IntegrityViolationException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
