/*
 * Runs stored procedure calls on pooled connections and collects every result set, update count
 * and output parameter into a StoredProcResult. Every public overload hands a StoredProcCall to a
 * wrapper that calls the internal method in a loop. The loop retries on broken connections and
 * locked rows until the call succeeds or a pool-specific retry limit from Retries is exceeded.
 * Broken connections are removed from the pool before the next attempt. On success the internal
 * method commits and releases the connection; on failure it rolls back and lets the
 * vendor-specific checks turn the error into a retryable exception. All other errors surface as
 * DBStoredProcLayerException.
 */
package net.za.pwnconsulting.dblayer.sproc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.conn.DBConnectionLayer;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayerException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.InternalSQLQueryCallback;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.query.SQLQueryCallback;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendorFactory;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.exceptions.InternalConsistencyException;
import net.za.pwnconsulting.javaconfig.exceptions.NestedException;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

public class StandardStoredProcLayer extends AbstractStoredProcLayer 
{
	/**
	 * Rows fetched per round trip; set on each statement before its parameters are bound.
	 */
	private static final int DEFAULT_ROW_FETCH_SIZE = 100;

	@Override
	public void executeStoredProcedure(String pStoredProcCall, String pPoolName) 
		throws DBStoredProcLayerException 
	{
		// Uses XLayerProperties built by its no-argument constructor, which supplies the isolation
		// level, result set type and concurrency used later.
		executeStoredProcedure(pStoredProcCall, pPoolName, new XLayerProperties());
	}

	@Override
	public void executeStoredProcedure(String pStoredProcCall, String pPoolName, XLayerProperties pXLayerProperties)
		throws DBStoredProcLayerException 
	{
		// The StoredProcResult is discarded, so this overload suits calls whose outputs are not
		// needed.
		executeStoredProcedureInternalExceptionWrapper(new StoredProcCall(pStoredProcCall, pPoolName, pXLayerProperties));
	}

	@Override
	public StoredProcResult executeStoredProcedure(StoredProcCall pStoredProcCall)
		throws DBStoredProcLayerException 
	{
		return executeStoredProcedureInternalExceptionWrapper(pStoredProcCall);
	}
	
	/**
	 * Each retry limit allows limit + 1 attempts for its error kind. With a broken-connection
	 * limit of 2, attempts run at counts 0, 1 and 2; the third BrokenConnectionException makes the
	 * count 3, which ends the loop and selects the first throw below. Because the counts are
	 * independent, mixed failures allow up to both limits + 1 attempts in total.
	 */
	private StoredProcResult executeStoredProcedureInternalExceptionWrapper(StoredProcCall pStoredProcCall) 
			throws DBStoredProcLayerException 
	{
		try 
		{
			int vBrokenConnectionRetryCount = 0;
			int vLockedRowRetryCount = 0;
			Retries vRetries = getConfiguration().getDBConnectionLayer().getPoolRetries(pStoredProcCall.getPoolName());
			NestedException vLastException = null;
			while(vBrokenConnectionRetryCount <= vRetries.getBrokenConnectionRetryCount() && vLockedRowRetryCount <= vRetries.getLockedRowRetryCount()) 
			{
				try 
				{
					// Passes true once any broken connection has occurred, even if the latest
					// failure was a locked row.
					return executeStoredProcedureInternal(pStoredProcCall, (vBrokenConnectionRetryCount > 0));
				} 
				catch(BrokenConnectionException vBrokenConnectionException) 
				{
					vBrokenConnectionRetryCount ++;
					vLastException = vBrokenConnectionException;
					BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Broken connection while executing executeStoredProcedure in pool [" + pStoredProcCall.getPoolName() + "], retry [" + vBrokenConnectionRetryCount + "/" + vRetries.getBrokenConnectionRetryCount() + "] ");
					// The exception's connection is null when the failure came from obtaining a
					// connection rather than using one.
					getConfiguration().getDBConnectionLayer().removeConnection(vBrokenConnectionException.getConnection(), vBrokenConnectionException.getPoolName());
					try 
					{ 
						// Wait settings are in seconds, so they are multiplied by 1000 for sleep.
						// An interrupt only cuts the wait short; the loop still goes on to the
						// next attempt.
						Thread.sleep(vRetries.getBrokenConnectionRetryWait() * 1000); 
					} 
					catch(InterruptedException vInterruptedException) 
					{
						// Interrupted while sleeping
					}
				} 
				catch(LockedRowException vLockedRowException) 
				{
					vLockedRowRetryCount ++;
					vLastException = vLockedRowException;
					BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Locked row while executing executeStoredProcedure in pool [" + pStoredProcCall.getPoolName() + "], retry [" + vLockedRowRetryCount + "/" + vRetries.getLockedRowRetryCount() + "] ");
					try 
					{ 
						Thread.sleep(vRetries.getLockedRowRetryWait() * 1000); 
					} 
					catch(InterruptedException vInterruptedException) 
					{
						// Interrupted while sleeping
					}
				}
			}
			// vLastException is never null here, because a count only rises in the same catch
			// block that sets it.
			if(vBrokenConnectionRetryCount > vRetries.getBrokenConnectionRetryCount()) 
			{
				throw new DBConnectionLayerException("Broken connection retry count exceeded in executeStoredProcedure in pool [" + pStoredProcCall.getPoolName() + "] - [" + vBrokenConnectionRetryCount + "/" + vRetries.getBrokenConnectionRetryCount() + "] - failing because of [" + vLastException.getMessage() + "]", vLastException);
			}
			if(vLockedRowRetryCount > vRetries.getLockedRowRetryCount()) 
			{
				throw new DBConnectionLayerException("Locked row retry count exceeded in executeStoredProcedure in pool [" + pStoredProcCall.getPoolName() + "] - [" + vLockedRowRetryCount + "/" + vRetries.getLockedRowRetryCount() + "] - failing because of [" + vLastException.getMessage() + "]", vLastException);
			}
			// Not reached in practice, since the loop ends only after one of the counts has passed
			// its limit.
			throw new DBConnectionLayerException("Internal Exception: Assert failed in executeStoredProcedureInternalExceptionWrapper()");
		}
		catch(DBConnectionLayerException e) 
		{
			// This catch also covers a DBConnectionLayerException thrown by getPoolRetries, before
			// any attempt is made.
			String vMessage = "Could not execute stored procedure: " + e.getMessage();
			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
			throw new DBStoredProcLayerException(vMessage, e);
		}		
	}
	
	/**
	 * This method will execute a stored procedure on a pooled connection. The query
	 * can return an arbitrary set of result sets, update counts and input output
	 * parameters.
	 * 
	 * @param pStoredProcCall the call to execute
	 * @param pHasFailedConnection whether a previous attempt had a broken connection
	 * @return the collected result sets, update counts and output parameters
	 * @throws DBStoredProcLayerException
	 * @throws BrokenConnectionException
	 * @throws LockedRowException
	 */
	private StoredProcResult executeStoredProcedureInternal(StoredProcCall pStoredProcCall, boolean pHasFailedConnection)
		throws DBStoredProcLayerException, BrokenConnectionException, LockedRowException 
	{
		// This check sits outside the try below, so the exception is thrown as is, without the
		// wrapping and logging done there.
		if (pStoredProcCall == null) 
		{
			throw new DBStoredProcLayerException("No StoredProcCall was specified");
		}

		try 
		{ 
			// For executing the statement
			boolean vResultSetAvailable = false;

			DBConnectionLayer vDBConLayer = getConfiguration().getDBConnectionLayer();
			Connection vCon = null;
			try
			{		
				// After a broken connection, the connection layer's overload with a true flag is
				// used instead of the plain one.
				if(pHasFailedConnection)
				{
					vCon = vDBConLayer.getConnection(pStoredProcCall.getPoolName(), true);
				}
				else
				{
					vCon = vDBConLayer.getConnection(pStoredProcCall.getPoolName());
				}
			}
			catch(DBConnectionLayerException e)
			{
				// A failure to obtain a connection is reported as a broken connection so that the
				// wrapper retries it. The connection is null because none was obtained.
				BrokenConnectionException vBCE = new BrokenConnectionException("Connection could not be made: " + e.getMessage(), e);
				vBCE.setConnection(null);
				vBCE.setPoolName(pStoredProcCall.getPoolName());
				throw vBCE;
			}

			try
			{
				// The isolation level is applied only to pools that report transaction support.
				if(vDBConLayer.supportsTransactions(pStoredProcCall.getPoolName()))
				{
					vCon.setTransactionIsolation(pStoredProcCall.getXLayerProperties().getTransactionIsolationLevel());					
				}
				CallableStatement vStatement = null;
				try
				{		
					// Braces turn the call text into JDBC escape syntax, so "call p(?, ?)" becomes
					// "{call p(?, ?)}".
					vStatement = vCon.prepareCall("{" + pStoredProcCall.getStoredProcCall() + "}", pStoredProcCall.getXLayerProperties().getResultSetType(), pStoredProcCall.getXLayerProperties().getResultSetConcurrency());
					StoredProcResult vStoredProcResult = new StoredProcResult();
					try
					{
						// Pre-set the fetch size
						vStatement.setFetchSize(DEFAULT_ROW_FETCH_SIZE);

						// JDBC parameter indexes start at 1 while the list starts at 0, hence
						// get(i - 1). Type codes are 0 for input, 1 for output and 2 for
						// input-output.
						for(int i = 1; i <= pStoredProcCall.getParameters().size(); i++) 
						{
							StoredProcParameter vSPP = (StoredProcParameter) pStoredProcCall.getParameters().get(i -1);

							Object vParam = vSPP.getParameterValue();
							switch(vSPP.getType()) 
							{
								case 0: // input
									vStatement.setObject(i, vParam);
									break;
								case 1: // output
									// For an output parameter the value only selects the SQL type.
									// For example, an Integer placeholder registers INTEGER, and a
									// null one registers Types.NULL.
									vStatement.registerOutParameter(i, MapJavaJDBCTypes.getJDBCTypeForJavaType(vSPP.getParameterValue()));
									break;
								case 2: // input and output
									vStatement.setObject(i, vParam);
									vStatement.registerOutParameter(i, MapJavaJDBCTypes.getJDBCTypeForJavaType(vSPP.getParameterValue()));
									break;
								default:
									throw new InternalConsistencyException("An unknown parameter type was specified [" + vSPP.getType() + "]");
							}
						}

						BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYERSQL, "Received Stored Procedure SQL: [" + pStoredProcCall.getStoredProcCall() + "]");
						long vStart = System.currentTimeMillis();
						// execute returns true when the first result is a result set and false
						// when it is an update count or there are no results.
						vResultSetAvailable = vStatement.execute();
						BasicLogger.getBasicLogger().performance(mLogger, LMS.OWNER_DBLAYER, new LogMonPerfCounter[] { new LogMonPerfCounter("JDBCStoredProcExecutionTime", new Long(System.currentTimeMillis() - vStart), "milliseconds", pStoredProcCall.getStoredProcCall())});
						// Results are walked in order. Each result set is read fully and each
						// update count is recorded; the loop stops only when no result set is
						// current and the update count is -1, which JDBC uses to mean no more
						// results.
						while(true)
						{
							if(vResultSetAvailable == false) 
							{ // We could have an update count
								// A return value of -1 means that we are done
								int vUpdateCount = vStatement.getUpdateCount();
								if(vUpdateCount == -1) 
								{
									// We are done here
									break;
								}
								// Add the update count to the stored procedure result
								vStoredProcResult.addUpdateCount(new Integer(vUpdateCount));
							} 
							else if(vResultSetAvailable == true) 
							{
								// This means that there is a result set available
								ResultSet vResultSet = vStatement.getResultSet();
								// Each result set gets its own list, filled row by row through
								// InternalSQLQueryCallback and stored in order.
								List vResultSetList = new ArrayList();
								SQLQueryCallback vCallback = new InternalSQLQueryCallback(vResultSetList);
								while(vResultSet.next()) 
								{
									vCallback.handleRow(vResultSet);
								} 
								// Add the result set to the stored procedure result
								vStoredProcResult.addResultSet(vResultSetList);
							}

							// Move to the next part of the result
							vResultSetAvailable = vStatement.getMoreResults();
						}

						// Now work off the output variables. These should be available now.
						for(int i = 1; i <= pStoredProcCall.getParameters().size(); i++) 
						{
							StoredProcParameter vSPP = (StoredProcParameter) pStoredProcCall.getParameters().get(i -1);

							switch(vSPP.getType()) 
							{
								case 1: // output
									// The copy keeps the declared type code. Input-only parameters
									// are skipped, so output values are added in declaration order
									// among output and input-output parameters.
									vStoredProcResult.addOutParameter(new StoredProcParameter(vStatement.getObject(i), vSPP.getType()));
									break;
								case 2: // input and output
									vStoredProcResult.addOutParameter(new StoredProcParameter(vStatement.getObject(i), vSPP.getType()));
									break;
								default:
							}
						}
					}
					finally
					{
						// Closing in finally means the statement is closed whether binding,
						// execution or reading the results fails.
						vStatement.close();					
					}	

					// Only a call that ran through is committed; the connection is released after.
					vCon.commit();
					// The connection goes back to the pool only after a successful commit.
					vDBConLayer.releaseConnection(vCon, pStoredProcCall.getPoolName());
					return vStoredProcResult;
				}
				catch(Exception e)
				{
					// A failed call's work is rolled back; a failing rollback does not hide the
					// original error.
					try
					{
						// Reached for any failure after the statement was prepared, including a
						// failing commit or release.
						vCon.rollback();
					}
					catch(Exception e2)
					{
						// The original error is the one passed on
					}
					// Rethrowing the original exception lets the vendor checks below inspect the
					// real cause.
					throw e;
				}
			} 
			catch(Exception e) 
			{
				// Did something bad happen
				DBMSIndependentVendorFactory vRDBMS = new DBMSIndependentVendorFactory(vDBConLayer.getDatabaseProductName(pStoredProcCall.getPoolName()));
				// The broken-connection check runs before the connection is released, so if it
				// throws, the connection is not returned to the pool and the wrapper removes it
				// instead. The locked-row check runs after the release.
				vRDBMS.getCurrentRDBMSVendor().checkExceptionForBrokenConnection(e, vCon, pStoredProcCall.getPoolName());
				vDBConLayer.releaseConnection(vCon, pStoredProcCall.getPoolName());
				vRDBMS.getCurrentRDBMSVendor().checkExceptionForLockedRow(e, vCon, pStoredProcCall.getPoolName());
				throw e;
			}
		} 
		catch(Exception e) 
		{
			// The two retryable types are rethrown unchanged so the wrapper can retry them. Every
			// other failure, such as a type mapping error or an unknown parameter type, is logged
			// and wrapped with the call text and pool name.
			if(e instanceof BrokenConnectionException) 
			{
				throw (BrokenConnectionException) e; // If this is a broken connection
			} 
			else if(e instanceof LockedRowException) 
			{
				throw (LockedRowException) e; // If this is a locked row
			}
			String vMessage = "Could not execute stored procedure [" + pStoredProcCall.getStoredProcCall() + "] in pool [" + pStoredProcCall.getPoolName() + "] because: " + e.getMessage();
			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
			throw new DBStoredProcLayerException(vMessage, e);
		}
	}
}
