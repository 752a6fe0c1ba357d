package net.za.pwnconsulting.dblayer;

import java.util.List;

import net.za.pwnconsulting.dblayer.cache.DBDataCache;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.query.QueryLayer;
import net.za.pwnconsulting.dblayer.query.SQLQueryCallback;
import net.za.pwnconsulting.dblayer.sproc.StoredProcCall;
import net.za.pwnconsulting.dblayer.sproc.StoredProcLayer;
import net.za.pwnconsulting.dblayer.sproc.StoredProcResult;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLFailureEntry;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.dblayer.trans.TransactionLayer;
import net.za.pwnconsulting.dblayer.trans.TransactionResult;
import net.za.pwnconsulting.javaconfig.beans.BeanFactory;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.exceptions.InternalConsistencyException;

import org.dom4j.Node;

/**
 * The base-class of the Abstract DBLayer.
 *
 */
public abstract class AbstractDBLayer extends AbstractBaseDBLayerConfiguration implements DBLayer {

	/**
	 * Set only by initDBLayer(); every delegating method below reaches its sub-layer through this
	 * factory, so it stays null until initDBLayer() has run.
	 */
	private BeanFactory mBeanFactory;

	/**
	 * Execute the given SQL statement and return a result. The SQL must be a query.
	 * 
	 * The database connection pool to get a connection from is named by pPoolName.
	 * 
	 * @param pSQL The SQL to execute
	 * @param pParameters The parameters to the SQL
	 * @param pPoolName The database connection pool to get a connection from
	 * @return The single value returned by the query
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	public Object queryDatabaseScalar( final String pSQL, final Object[] pParameters,
	    final String pPoolName )
			throws DBLayerException
	{
		// Each call looks the QueryLayer up again through getCheckedBean() instead of caching it,
		// so whatever bean the factory hands out at call time is the one used.
		return(( QueryLayer ) getCheckedBean( QueryLayer.class )).queryDatabaseScalar( pSQL, pParameters,
		    pPoolName );
	}

	/**
	 * Execute the given SQL statement and return a result. The SQL must be a query.
	 *
	 * The database connection pool to get a connection from is named by pPoolName.
	 *
	 * @param pSQL The SQL to execute
	 * @param pParameters The parameters to the SQL
	 * @param pPoolName The database connection pool to get a connection from
	 * @return A Vector that will contain Hashtable(s) with the elements being database
	 * column names of the result set.
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	@SuppressWarnings( { "unchecked" })
	public List queryDatabase( final String pSQL, final Object[] pParameters, final String pPoolName )
			throws DBLayerException
	{
		// Returns the raw List from the query layer; callers in this package read each row as a
		// Map keyed by column name or alias.
		return(( QueryLayer ) getCheckedBean( QueryLayer.class )).queryDatabase( pSQL, pParameters,
		    pPoolName );
	}

	/**
	 * Execute the given SQL statement and return a result. The SQL must be a query.
	 *
	 * The database connection pool to get a connection from is named by pPoolName.
	 *
	 * @param pSQL The SQL to execute
	 * @param pParameters The parameters to the SQL
	 * @param pPoolName The database connection pool to get a connection from
	 * @param pXLayerProperties Any advanced xLayer properties
	 * @return A Vector that will contain Hashtable(s) with the elements being database
	 * column names of the result set.
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	@SuppressWarnings( { "unchecked" })
	public List queryDatabase( final String pSQL, final Object[] pParameters, final String pPoolName,
	    final XLayerProperties pXLayerProperties )
			throws DBLayerException
	{
		// Same as the three-argument form, but forwards the xLayer properties untouched to the
		// query layer.
		return(( QueryLayer ) getCheckedBean( QueryLayer.class )).queryDatabase( pSQL, pParameters,
		    pPoolName, pXLayerProperties );
	}

	/**
	 * Forwards to the query layer's prepared-statement path; the arguments pass through unchanged.
	 */
	@Override
	public List queryDatabasePrepared( final String pSQL, final Object[] pParameters,
	    final String pPoolName )
			throws DBLayerException
	{
		return(( QueryLayer ) getCheckedBean( QueryLayer.class )).queryDatabasePrepared( pSQL, pParameters,
		    pPoolName );
	}

	/**
	 * Prepared-statement variant that also forwards the xLayer properties untouched.
	 */
	@Override
	public List queryDatabasePrepared( final String pSQL, final Object[] pParameters,
	    final String pPoolName,
	    final XLayerProperties pXLayerProperties )
			throws DBLayerException
	{
		// No checks are made here; null SQL, parameters or pool name reach the query layer
		// unchanged.
		return(( QueryLayer ) getCheckedBean( QueryLayer.class )).queryDatabasePrepared( pSQL,
		    pParameters,
		    pPoolName, pXLayerProperties );
	}

	/**
	 * Execute the given SQL statement and return a result. The SQL must be a query.
	 *
	 * The database connection pool to get a connection from is named by pPoolName.
	 *
	 * @param pSQL The SQL to execute
	 * @param pParameters A list of objects that 'fill in' the NamedParameters IN part of the sql.  Note
	 * that the order of objects here must match the order of the named parameters, e.g.
	 * if you have a parameter list containing :a and :b, when you construct the object
	 * list to be supplied to the method, you must place them in the correct order.
	 * @param pInParameters The values for the IN part of the sql
	 * @param pPoolName The database connection pool to get a connection from
	 * @return A Vector that will contain Hashtable(s) with the elements being database
	 * column names of the result set.
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	@SuppressWarnings( { "unchecked" })
	public List queryDatabaseUsingIn( final String pSQL, final Object[] pParameters,
	    final Object[] pInParameters,
	    final String pPoolName )
			throws DBLayerException
	{
		// pParameters and pInParameters are forwarded as two separate arrays, so their order must
		// match the order the SQL expects.
		return(( QueryLayer ) getCheckedBean( QueryLayer.class )).queryDatabaseUsingIn( pSQL, pParameters,
		    pInParameters,
		    pPoolName );
	}

	/**
	 * Execute the given SQL statement and return a result. The SQL must be a query.
	 *
	 * The database connection pool to get a connection from is named by pPoolName.
	 *
	 * @param pSQL The SQL to execute
	 * @param pParameters A list of objects that 'fill in' the NamedParameters IN part of the sql.  Note
	 * that the order of objects here must match the order of the named parameters, e.g.
	 * if you have a parameter list containing :a and :b, when you construct the object
	 * list to be supplied to the method, you must place them in the correct order.
	 * @param pInParameters The values for the IN part of the sql
	 * @param pPoolName The database connection pool to get a connection from
	 * @return The single value returned by the query
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	@SuppressWarnings( { "unchecked" })
	public Object queryDatabaseScalarUsingIn( final String pSQL, final Object[] pParameters,
	    final Object[] pInParameters,
	    final String pPoolName )
			throws DBLayerException
	{
		// Scalar form of the IN query; it returns one value instead of a list of rows.
		return(( QueryLayer ) getCheckedBean( QueryLayer.class )).queryDatabaseScalarUsingIn( pSQL,
		    pParameters,
		    pInParameters,
		    pPoolName );
	}

	/**
	 * Execute the given SQL statement and return a result. The SQL must be a query.
	 *
	 * The database connection pool to get a connection from is named by pPoolName.
	 *
	 * @param pSQL The SQL to execute
	 * @param pParameters A list of objects that 'fill in' the NamedParameters IN part of the sql.  Note
	 * that the order of objects here must match the order of the named parameters, e.g.
	 * if you have a parameter list containing :a and :b, when you construct the object
	 * list to be supplied to the method, you must place them in the correct order.
	 * @param pInParameters The values for the IN part of the sql
	 * @param pPoolName The database connection pool to get a connection from
	 * @param pXLayerProperties Any advanced xLayer properties
	 * @return A Vector that will contain Hashtable(s) with the elements being database
	 * column names of the result set.
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	@SuppressWarnings( { "unchecked" })
	public List queryDatabaseUsingIn( final String pSQL, final Object[] pParameters,
	    final Object[] pInParameters, final String pPoolName,
	    final XLayerProperties pXLayerProperties )
			throws DBLayerException
	{
		// IN query that also carries xLayer properties; the argument order matches the
		// four-argument form with the properties added last.
		return(( QueryLayer ) getCheckedBean( QueryLayer.class )).queryDatabaseUsingIn( pSQL, pParameters,
		    pInParameters,
		    pPoolName,
		    pXLayerProperties );
	}

	/**
	 * Execute the given SQL statement as a single transaction. A single SQLStatement
	 * represents a transaction.
	 *
	 * @param pSQLStatement The SQL statement to execute
	 * @param pPoolName The database connection pool to get a connection from
	 * @return A TransactionResult object that details whether or not the transaction succeeded
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	public TransactionResult submitTransaction( final SQLStatement pSQLStatement, final String pPoolName )
			throws DBLayerException
	{
		// Each SQLStatement runs as its own transaction on the named pool; the result reports
		// whether it succeeded.
		return(( TransactionLayer ) getCheckedBean( TransactionLayer.class )).submitTransaction(
		    pSQLStatement,
		    pPoolName );
	}

	/**
	 * Execute the given SQL statement as a single transaction. A single SQLStatement represents
	 * a transaction.
	 *
	 * @param pSQLStatement The SQL statement to execute
	 * @param pPoolName The database connection pool to get a connection from
	 * @param pXLayerProperties Any advanced xLayer properties
	 * @return A TransactionResult object that details whether or not the transaction succeeded
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	public TransactionResult submitTransaction( final SQLStatement pSQLStatement, final String pPoolName,
	    final XLayerProperties pXLayerProperties )
			throws DBLayerException
	{
		// Same as the two-argument form, but forwards the xLayer properties to the transaction
		// layer.
		return(( TransactionLayer ) getCheckedBean( TransactionLayer.class )).submitTransaction(
		    pSQLStatement, pPoolName, pXLayerProperties );
	}

	/**
	 * Execute the given SQL as a single transaction.
	 *
	 * @param pSQLBatch The SQL transaction to execute
	 * @return A TransactionResult object that details whether or not the transaction succeeded
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	public TransactionResult submitTransaction( final SQLBatch pSQLBatch )
			throws DBLayerException
	{
		// An SQLBatch carries its own statements, so no pool name is passed here.
		return(( TransactionLayer ) getCheckedBean( TransactionLayer.class )).submitTransaction(
		    pSQLBatch );
	}

	/**
	 * pNonCommitting is passed straight to the transaction layer, which decides whether the batch
	 * is committed.
	 */
	@Override
	public TransactionResult submitTransaction( final SQLBatch pSQLBatch, final boolean pNonCommitting )
			throws DBLayerException
	{
		// Any commit or rollback for this batch is left to the transaction layer.
		return(( TransactionLayer ) getCheckedBean( TransactionLayer.class )).submitTransaction(
		    pSQLBatch, pNonCommitting );
	}

	/**
	 * Execute the given SQL List as a batch of transactions.
	 *
	 * @param pSQLBatches The SQL batches to execute
	 * @return An array of TransactionResult objects that detail how each transaction succeeded
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	public TransactionResult[] submitTransaction( final List pSQLBatches )
			throws DBLayerException
	{
		// Returns one TransactionResult per batch in the list, as the javadoc above states.
		return(( TransactionLayer ) getCheckedBean( TransactionLayer.class )).submitTransaction(
		    pSQLBatches );
	}

	/**
	 * Execute the given SQL as a single transaction.
	 *
	 * @param pSQLBatch The SQL transaction to execute
	 * @param pSQLFailureEntry A FailureEntry to be saved for this
	 * @return A TransactionResult object that details whether or not the transaction succeeded
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	public TransactionResult submitTransaction( final SQLBatch pSQLBatch,
	    final SQLFailureEntry pSQLFailureEntry )
			throws DBLayerException
	{
		// The failure entry is handed to the transaction layer together with the batch.
		return(( TransactionLayer ) getCheckedBean( TransactionLayer.class )).submitTransaction( pSQLBatch,
		    pSQLFailureEntry );
	}

	/**
	 * Execute the given SQL List as a batch of transactions.
	 *
	 * @param pSQLBatches The SQL batches to execute
	 * @param pSQLFailureEntry A FailureEntry to be saved for this
	 * @return An array of TransactionResult objects that detail how each transaction succeeded
	 * @throws DBLayerException if something goes wrong while speaking to the database.
	 */
	@Override
	public TransactionResult[] submitTransaction( final List pSQLBatches,
	    final SQLFailureEntry pSQLFailureEntry )
			throws DBLayerException
	{
		// The same failure entry is passed for the whole list of batches.
		return(( TransactionLayer ) getCheckedBean( TransactionLayer.class )).submitTransaction(
		    pSQLBatches,
		    pSQLFailureEntry );
	}

	/**
	 * Allows simple scrolling through the ResultSet.
	 *
	 * @param pSQL The SQL to execute on the database to retrieve data
	 * @param pParameters The parameters to the SQL statement
	 * @param pPoolName The connection pool to use
	 * @param pCallback The callback that will be called for each row in the ResultSet
	 * @throws DBLayerException if the query fails
	 */
	@Override
	public void queryDatabaseUsingCallback( final String pSQL, final Object[] pParameters,
	    final String pPoolName,
	    final SQLQueryCallback pCallback )
			throws DBLayerException
	{
		(( QueryLayer ) getCheckedBean( QueryLayer.class )).queryDatabaseUsingCallback( pSQL, pParameters,
		    pPoolName, pCallback );
	}

	/**
	 * Allows simple scrolling through the ResultSet.
	 *
	 * @param pSQL The SQL to execute on the database to retrieve data
	 * @param pParameters The parameters to the SQL statement
	 * @param pPoolName The connection pool to use
	 * @param pCallback The callback that will be called for each row in the ResultSet
	 * @param pXLayerProperties Any advanced xLayer properties
	 * @throws DBLayerException if the query fails
	 */
	@Override
	@SuppressWarnings( { "unchecked" })
	public void queryDatabaseUsingCallback( final String pSQL, final Object[] pParameters,
	    final String pPoolName,
	    final SQLQueryCallback pCallback,
	    final XLayerProperties pXLayerProperties )
			throws DBLayerException
	{
		(( QueryLayer ) getCheckedBean( QueryLayer.class )).queryDatabaseUsingCallback( pSQL, pParameters,
		    pPoolName, pCallback, pXLayerProperties );
	}

	/**
	 * Execute a stored procedure on the database.
	 *
	 * @param pStoredProcCall The Stored Procedure syntax
	 * @param pPoolName The connection pool to use
	 * @throws DBLayerException if something goes wrong while speaking to the database
	 */
	@Override
	public void executeStoredProcedure( final String pStoredProcCall, final String pPoolName )
			throws DBLayerException
	{
		(( StoredProcLayer ) getCheckedBean( StoredProcLayer.class )).executeStoredProcedure(
		    pStoredProcCall,
		    pPoolName );
	}

	/**
	 * Execute a stored procedure on the database.
	 *
	 * @param pStoredProcCall The Stored Procedure syntax
	 * @param pPoolName The connection pool to use
	 * @param pXLayerProperties Any advanced xLayer properties
	 * @throws DBLayerException if something goes wrong while speaking to the database
	 */
	@Override
	public void executeStoredProcedure( final String pStoredProcCall, final String pPoolName,
	    final XLayerProperties pXLayerProperties )
			throws DBLayerException
	{
		(( StoredProcLayer ) getCheckedBean( StoredProcLayer.class )).executeStoredProcedure(
		    pStoredProcCall,
		    pPoolName, pXLayerProperties );
	}

	/**
	 * Execute a stored procedure described by a StoredProcCall, which may mix input parameters,
	 * output parameters and return values.
	 *
	 * @param pStoredProcCall A StoredProcCall object that gives the stored proc to execute and how it is to be
	 * parsed
	 * @return A StoredProcResult object with the resulting values
	 * @throws DBLayerException if something goes wrong while speaking to the database
	 */
	@Override
	public StoredProcResult executeStoredProcedure( final StoredProcCall pStoredProcCall )
			throws DBLayerException
	{
		// The StoredProcCall describes both the call and how its results are parsed, so no pool
		// name is passed here.
		return(( StoredProcLayer ) getCheckedBean( StoredProcLayer.class ))
		    .executeStoredProcedure( pStoredProcCall );
	}

	/**
	 * <p>Retrieves the DBDataCache bean.</p>
	 *
	 * @return A DBDataCache implementation
	 * @throws net.za.pwnconsulting.dblayer.DBLayerException if the DBDataCache bean could not be retrieved
	 */
	@Override
	public DBDataCache getDBDataCache()
			throws DBLayerException
	{
		// The cache comes from the same bean factory as the query layers, so initDBLayer() must
		// have run first.
		return ( DBDataCache ) getCheckedBean( DBDataCache.class );
	}

	/**
	 * Resolves a sub-layer bean by its class in the DBLayer scope. Calling this before
	 * initDBLayer() raises InternalConsistencyException, which is not turned into a
	 * DBLayerException here.
	 */
	protected Object getCheckedBean( final Class pClass )
			throws DBLayerException
	{
		try {
			if ( mBeanFactory == null ) {
				throw new InternalConsistencyException( "initDBLayer() should have been called before this method call" );
			}
			// DBLayer.class is passed as the second argument on every lookup, so all sub-layers
			// are resolved against the same DBLayer scope.
			return mBeanFactory.getBean( pClass, DBLayer.class );
		}
		catch ( BeanFactoryException e ) {
			// Only BeanFactoryException is wrapped; the message names the requested class and
			// keeps the cause.
			throw new DBLayerException( "Could not get the class ["
			    + pClass.getName()
			    + "] from the bean factory because: " + e.getMessage(), e );
		}
	}

	/**
	 * Must be called before any query, transaction or stored-procedure method above.
	 */
	@Override
	public void initDBLayer( final Node pConfig )
			throws ConfigurationException
	{
		// init() must come first, because getConfiguration() is only read after it has run.
		init( pConfig );

		// Setting the factory is the last step, so if init() throws, mBeanFactory stays null and
		// later calls fail fast.
		mBeanFactory = getConfiguration().getBeanFactory();
	}
}
