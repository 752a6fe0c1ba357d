package net.za.pwnconsulting.dblayer.cache;

import java.util.List;

import net.za.pwnconsulting.dblayer.cache.parser.InvalidOrUnsupportedSQLSyntaxException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * An application level cache of database data that answers SQL selects
 * from memory instead of from the database.
 */
public interface DBDataCache
{

    /**
     * Initializes the cache from the given XML node.
     * @param pConfig the XML node holding the cache parameters, may be null
     * @throws ConfigurationException
     */
    void init( Node pConfig )
        throws ConfigurationException;


    /**
     * Answers a SQL select from the cached data.
     * @param pSQL the SQL select, possibly with placeholders
     * @param pParameters the values of the placeholders, may be null
     * @param pPoolName the name of the connection pool the data comes from
     * @return the rows, each a Map of column name to value
     * @throws InvalidOrUnsupportedSQLSyntaxException when the cache cannot handle the SQL
     * @throws CacheMissException when the data cannot be cached
     * @throws ConfigurationException when the cache or the DBLayer is not set up properly
     */
    List queryDatabase( String pSQL, Object[] pParameters, String pPoolName )
        throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, ConfigurationException;


    /**
     * Drops the cached data of every pool.
     */
    void invalidateAllCaches();


    /**
     * Drops the cached data of one pool.
     * @param pPoolName the name of the connection pool
     */
    void invalidateAllCaches( String pPoolName );


    /**
     * Drops the cached data of one table in one pool.
     * @param pTableName the name of the table
     * @param pPoolName the name of the connection pool
     * @throws InvalidOrUnsupportedSQLSyntaxException
     */
    void invalidateSpecificCaches( String pTableName, String pPoolName )
        throws InvalidOrUnsupportedSQLSyntaxException;
}
