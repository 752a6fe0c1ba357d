package net.za.pwnconsulting.dblayer.sproc;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Thrown when a Java type has no JDBC type to map to.
 */
public class JavaJDBCTypeConversionException extends NestedException
{
    /**
     * Message-only form: an unmapped type has no underlying exception to wrap.
     */
    public JavaJDBCTypeConversionException( String pMessage )
    {
        super( pMessage );
    }

    public JavaJDBCTypeConversionException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
