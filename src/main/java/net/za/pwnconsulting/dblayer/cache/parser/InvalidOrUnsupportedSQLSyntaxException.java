package net.za.pwnconsulting.dblayer.cache.parser;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Thrown when a SQL statement cannot be parsed or is not supported by the data cache.
 */
public class InvalidOrUnsupportedSQLSyntaxException
    extends NestedException
{

    /**
     * Create a new InvalidOrUnsupportedSQLSyntaxException object
     * @param pMessage the description of the problem
     */
    public InvalidOrUnsupportedSQLSyntaxException( String pMessage )
    {
        // Covers both SQL the parser cannot read and SQL that parses but that the cache cannot
        // answer, such as joins or several tables.
        super( pMessage );
    }


    /**
     * Create a new InvalidOrUnsupportedSQLSyntaxException object
     * @param pMessage the description of the problem
     * @param pCause the exception that caused the problem
     */
    public InvalidOrUnsupportedSQLSyntaxException( String pMessage, Throwable pCause )
    {
        // Use when another exception led to the failure, so it stays reachable as the cause.
        super( pMessage, pCause );
    }
}
