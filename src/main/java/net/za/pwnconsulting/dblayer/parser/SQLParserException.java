package net.za.pwnconsulting.dblayer.parser;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * Thrown when SQL or its parameters cannot be parsed. Unchecked, and not a DBLayerException.
 */
public class SQLParserException extends RuntimeNestedException
{
    /**
     * Unchecked, so parse failures pass through layer methods that declare only their own
     * exceptions.
     */
    public SQLParserException( String pMessage )
    {
        super( pMessage );
    }

    public SQLParserException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
