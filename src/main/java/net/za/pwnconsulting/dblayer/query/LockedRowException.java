package net.za.pwnconsulting.dblayer.query;

import java.sql.Connection;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Thrown when a row is locked, so that the request is retried.
 * It carries the connection (null when none was obtained) and the name of its pool.
 */
public class LockedRowException extends NestedException
{
    /**
     * Both fields start null and are filled only through the setters after construction.
     */
    private Connection mConnection;
    private String mPoolName;

    /**
     * There is no message-only constructor; pass the failure that showed the row was locked.
     */
    public LockedRowException( String pMessage, Throwable pCause )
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
