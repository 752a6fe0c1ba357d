package net.za.pwnconsulting.dblayer;

import java.util.List;

import net.za.pwnconsulting.dblayer.cache.DBDataCache;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.query.SQLQueryCallback;
import net.za.pwnconsulting.dblayer.sproc.StoredProcCall;
import net.za.pwnconsulting.dblayer.sproc.StoredProcResult;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLFailureEntry;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.dblayer.trans.TransactionResult;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * The DBLayer as applications see it: queries, transactions, stored procedures and the data
 * cache, each reached by the name (or alias) of a connection pool.
 *
 * @see AbstractDBLayer
 * @see StandardDBLayer
 */
public interface DBLayer
{
    /** Returns the single value of a query that gives at most one row. */
    Object queryDatabaseScalar( String pSQL, Object[] pParameters, String pPoolName ) throws DBLayerException;

    /** Returns the rows of a query as Maps keyed by column name or alias. */
    List queryDatabase( String pSQL, Object[] pParameters, String pPoolName ) throws DBLayerException;

    /** As {@link #queryDatabase(String, Object[], String)} with xLayer properties. */
    List queryDatabase( String pSQL, Object[] pParameters, String pPoolName, XLayerProperties pXLayerProperties ) throws DBLayerException;

    /** Returns the rows of a query whose parameters are bound through a PreparedStatement. */
    List queryDatabasePrepared( String pSQL, Object[] pParameters, String pPoolName ) throws DBLayerException;

    /** As {@link #queryDatabasePrepared(String, Object[], String)} with xLayer properties. */
    List queryDatabasePrepared( String pSQL, Object[] pParameters, String pPoolName, XLayerProperties pXLayerProperties ) throws DBLayerException;

    /** Returns the rows of a query whose <code>in ()</code> is filled from pInParameters. */
    List queryDatabaseUsingIn( String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName ) throws DBLayerException;

    /** Scalar form of {@link #queryDatabaseUsingIn(String, Object[], Object[], String)}. */
    Object queryDatabaseScalarUsingIn( String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName ) throws DBLayerException;

    /** As {@link #queryDatabaseUsingIn(String, Object[], Object[], String)} with xLayer properties. */
    List queryDatabaseUsingIn( String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName, XLayerProperties pXLayerProperties ) throws DBLayerException;

    /** Answers a simple SELECT from the data cache, or from the database when the cache cannot. */
    List queryDatabaseCached( String pSQL, Object[] pParameters, String pPoolName ) throws DBLayerException;

    /** Runs one statement as a transaction. */
    TransactionResult submitTransaction( SQLStatement pSQLStatement, String pPoolName ) throws DBLayerException;

    /** Runs one statement as a transaction with xLayer properties. */
    TransactionResult submitTransaction( SQLStatement pSQLStatement, String pPoolName, XLayerProperties pXLayerProperties ) throws DBLayerException;

    /** Runs a batch as one transaction. */
    TransactionResult submitTransaction( SQLBatch pSQLBatch ) throws DBLayerException;

    /** Runs a batch and, when pNonCommitting is true, rolls it back instead of committing. */
    TransactionResult submitTransaction( SQLBatch pSQLBatch, boolean pNonCommitting ) throws DBLayerException;

    /** Runs a list of batches, one transaction each. */
    TransactionResult[] submitTransaction( List pSQLBatches ) throws DBLayerException;

    /** Runs a batch; a failed statement is recorded in pSQLFailureEntry. */
    TransactionResult submitTransaction( SQLBatch pSQLBatch, SQLFailureEntry pSQLFailureEntry ) throws DBLayerException;

    /** Runs a list of batches; a failed statement is recorded in pSQLFailureEntry. */
    TransactionResult[] submitTransaction( List pSQLBatches, SQLFailureEntry pSQLFailureEntry ) throws DBLayerException;

    /** Hands every row of a query to pCallback. */
    void queryDatabaseUsingCallback( String pSQL, Object[] pParameters, String pPoolName, SQLQueryCallback pCallback ) throws DBLayerException;

    /** As {@link #queryDatabaseUsingCallback(String, Object[], String, SQLQueryCallback)} with xLayer properties. */
    void queryDatabaseUsingCallback( String pSQL, Object[] pParameters, String pPoolName, SQLQueryCallback pCallback, XLayerProperties pXLayerProperties ) throws DBLayerException;

    /** Executes a stored procedure call. */
    void executeStoredProcedure( String pStoredProcCall, String pPoolName ) throws DBLayerException;

    /** Executes a stored procedure call with xLayer properties. */
    void executeStoredProcedure( String pStoredProcCall, String pPoolName, XLayerProperties pXLayerProperties ) throws DBLayerException;

    /** Executes a stored procedure call and returns its result sets, update counts and out parameters. */
    StoredProcResult executeStoredProcedure( StoredProcCall pStoredProcCall ) throws DBLayerException;

    /** Returns the data cache bean. */
    DBDataCache getDBDataCache() throws DBLayerException;

    /** Initialises the DBLayer; must be called before any other method. */
    void initDBLayer( Node pConfig ) throws ConfigurationException;
}
