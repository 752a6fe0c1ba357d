package net.za.pwnconsulting.dblayer.query;

import java.sql.Connection;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Thrown when a connection is broken, so that the request is retried on another one.
 * It carries the connection (null when none was obtained) and the name of its pool.
 */
public class BrokenConnectionException extends NestedException
{
    /**
     * Both fields start null and are filled only through the setters, never by the constructor.
     */
    private Connection mConnection;
    private String mPoolName;

    /**
     * Only a cause-taking constructor: it always wraps the failure that showed the connection was
     * broken.
     */
    public BrokenConnectionException( String pMessage, Throwable pCause )
    {
        super( pMessage, pCause );
    }

    public Connection getConnection()
    {
        return mConnection;
    }

    public void setConnection( Connection pConnection )
    {
        mConnection = pConnection;
    }

    public String getPoolName()
    {
        return mPoolName;
    }

    public void setPoolName( String pPoolName )
    {
        mPoolName = pPoolName;
    }
}
