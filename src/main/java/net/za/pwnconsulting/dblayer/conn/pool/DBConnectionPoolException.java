package net.za.pwnconsulting.dblayer.conn.pool;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Thrown when a connection pool cannot start or hand out, release or remove a connection.
 */
public class DBConnectionPoolException extends NestedException
{
    /**
     * A NestedException, not a DBLayerException, so layer methods declare it beside
     * DBConnectionLayerException.
     */
    public DBConnectionPoolException( String pMessage )
    {
        super( pMessage );
    }

    public DBConnectionPoolException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }
}
