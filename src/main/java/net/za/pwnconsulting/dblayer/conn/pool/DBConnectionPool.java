package net.za.pwnconsulting.dblayer.conn.pool;

import java.sql.Connection;

import net.za.pwnconsulting.dblayer.conn.pool.standard.PoolParameters;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * A pool of connections to one database, configured from its pool element.
 *
 * @see AbstractDBConnectionPool
 */
public interface DBConnectionPool
{
    /** Reads the pool element; pRetries are the global retries, used when the pool has none. */
    void initPool( Node pPool, Retries pRetries ) throws ConfigurationException;

    /** Starts the pool. */
    void start() throws DBConnectionPoolException;

    /** Stops the pool. */
    void stop() throws DBConnectionPoolException;

    /** Gets a connection, a new one when pForceNew is true. */
    Connection getConnection( boolean pForceNew ) throws DBConnectionPoolException;

    /** Gives a connection back to the pool. */
    void releaseConnection( Connection pConnection ) throws DBConnectionPoolException;

    /** Takes a connection out of the pool. */
    void removeConnection( Connection pConnection ) throws DBConnectionPoolException;

    /** The retry settings of the pool. */
    Retries getPoolRetries();

    /** Whether the pool supports transactions. */
    boolean supportsTransactions();

    /** The parameters of a standard pool. */
    PoolParameters getPoolParameters();

    /** The date format of the pool. */
    String getDateFormat();

    /** The time format of the pool. */
    String getTimeFormat();

    /** The JDBC URL of the pool. */
    String getURL();

    /** Whether the pool has started. */
    boolean isStarted();

    /** The name of the pool. */
    String getPoolName();

    /** The product name the JDBC driver reports, "Unknown" until a connection was made. */
    String getDatabaseProductName();
}
