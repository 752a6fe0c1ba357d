package net.za.pwnconsulting.dblayer.conn;

import java.sql.Connection;

import net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Hands out connections from the configured pools, found by pool name or pool alias.
 *
 * @see AbstractDBConnectionLayer
 * @see StandardDBConnectionLayer
 */
public interface DBConnectionLayer
{
    /** Reads the layer's own parameters. */
    void init( Node pConfig ) throws ConfigurationException;

    /** Reads retries, diagnostics, drivers, pools and pool aliases from the dblayer document. */
    void init( Document pDocument ) throws ConfigurationException;

    /** Starts every pool. */
    void start() throws DBConnectionPoolException;

    /** Stops every pool. */
    void stop() throws DBConnectionPoolException;

    /** Starts the named pool. */
    void start( String pPoolName ) throws DBConnectionLayerException, DBConnectionPoolException;

    /** Stops the named pool. */
    void stop( String pPoolName ) throws DBConnectionLayerException, DBConnectionPoolException;

    /** Gets a connection, a new one when pForceNew is true. */
    Connection getConnection( String pPoolName, boolean pForceNew ) throws DBConnectionLayerException;

    /** Gets a connection. */
    Connection getConnection( String pPoolName ) throws DBConnectionLayerException;

    /** Gives a connection back to its pool. */
    void releaseConnection( Connection pConnection, String pPoolName ) throws DBConnectionLayerException;

    /** Takes a (broken) connection out of its pool. */
    void removeConnection( Connection pConnection, String pPoolName ) throws DBConnectionLayerException;

    /** The retry settings of the pool. */
    Retries getPoolRetries( String pPoolName ) throws DBConnectionLayerException;

    /** Whether the pool supports transactions. */
    boolean supportsTransactions( String pPoolName ) throws DBConnectionLayerException;

    /** The product name the pool's JDBC driver reports. */
    String getDatabaseProductName( String pPoolName ) throws DBConnectionLayerException;

    /** The pool's date format. */
    String getDateFormat( String pPoolName ) throws DBConnectionLayerException;

    /** The pool's time format. */
    String getTimeFormat( String pPoolName ) throws DBConnectionLayerException;
}
