/*
 * Runs SELECT statements against a named connection pool and hands each row to an
 * SQLQueryCallback, which for the list-returning methods is an InternalSQLQueryCallback filling a
 * List of column-name-to-value maps. Overloads without XLayerProperties use a fresh default
 * instance; scalar variants reduce a single row to one value, and IN variants expand the IN clause
 * before running. Every path goes through queryDatabaseInternalExceptionWrapper, which retries
 * queryDatabaseInternal after broken connections or locked rows within the pool's limits, clearing
 * the internal list before each try. Each try takes a connection, runs a prepared or parsed plain
 * statement, feeds the rows, optionally commits, then releases or removes the connection.
 */
package net.za.pwnconsulting.dblayer.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.za.pwnconsulting.dblayer.conn.DBConnectionLayer;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayerException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.parser.SQLParser;
import net.za.pwnconsulting.dblayer.parser.SQLParserException;
import net.za.pwnconsulting.dblayer.parser.SQLParserParams;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendorFactory;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.exceptions.NestedException;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

/**
 * Keeps no per-call state of its own: every public method builds a fresh result list and callback,
 * and DEFAULT_ROW_FETCH_SIZE is the only field declared here.
 */
public class StandardQueryLayer extends AbstractQueryLayer {

    /**
     * The default for the number of rows to fetch
     * from the database if the JDBC driver has
     * implemented a fetch size (many JDBC drivers
     * ignore this setting).
     */
    private static final int    DEFAULT_ROW_FETCH_SIZE  = 100;

    /**
     * @see net.za.pwnconsulting.dblayer.query.AbstractQueryLayer#queryDatabaseScalar(java.lang.String, java.lang.Object[], java.lang.String)
     */
    public Object queryDatabaseScalar(String pSQL, Object[] pParameters, String pPoolName) throws DBQueryLayerException {
        // Reuses the list path with default XLayerProperties, so the single-row check below runs
        // only after the whole result has been read into memory.
        List vResult = queryDatabase(pSQL, pParameters, pPoolName, new XLayerProperties());

        if (vResult.size() > 0) {
            // More than one row is an error, so a query like SELECT name FROM t that returns 2
            // rows throws instead of picking one of them.
            if (vResult.size() > 1) {
                throw new DBQueryLayerException("This method cannot be used on SELECT queries that return vector data");
            } else {
                // Get the single element
                Iterator vIterator = ((Map)vResult.get(0)).values().iterator();
                // The row map is a HashMap keyed by column name, so for a single-column SELECT
                // this is that column's value; with several columns the value taken follows
                // HashMap iteration order, not SELECT order. A row with no columns gives null.
                if (vIterator.hasNext()) {
                    return vIterator.next();
                }
            }
        }

        // Null covers both an empty result and a single row whose one column is SQL NULL; callers
        // cannot tell these apart from the return value.
        return null;
    }

    /**
     * @see net.za.pwnconsulting.dblayer.query.AbstractQueryLayer#queryDatabase(java.lang.String, java.lang.Object[], java.lang.String)
     */
    public List queryDatabase(String pSQL, Object[] pParameters, String pPoolName) throws DBQueryLayerException {
        // Plain, non-prepared path with default XLayerProperties; the parameters are later merged
        // into the SQL text by SQLParser inside queryDatabaseInternal.
        return queryDatabase(pSQL, pParameters, pPoolName, new XLayerProperties());
    }

    /**
     * @see net.za.pwnconsulting.dblayer.query.AbstractQueryLayer#queryDatabase(java.lang.String, java.lang.Object[], java.lang.String, net.za.pwnconsulting.dblayer.locking.XLayerProperties)
     */
    public List queryDatabase(String pSQL, Object[] pParameters, String pPoolName, XLayerProperties pXLayerProperties) throws DBQueryLayerException {
        // Construct vector that will contain the result
        List vResult = new ArrayList();

        // Now get the result
        SQLQueryCallback vInternalSQLQueryCallback = new InternalSQLQueryCallback(vResult);
        // The callback fills vResult during this call, and the wrapper clears it before each
        // retry, so the returned list holds only the rows of the try that succeeded.
        queryDatabaseInternalExceptionWrapper(pSQL, pParameters, pPoolName, vInternalSQLQueryCallback, false, pXLayerProperties);

        return vResult;
    }

    /**
     * @see net.za.pwnconsulting.dblayer.query.AbstractQueryLayer#queryDatabasePrepared(java.lang.String, java.lang.Object[], java.lang.String)
     */
    public List queryDatabasePrepared(String pSQL, Object[] pParameters, String pPoolName) throws DBQueryLayerException {
        // Prepared-statement path with default XLayerProperties; pParameters are bound by position
        // instead of being parsed into the SQL text.
        return queryDatabasePrepared(pSQL, pParameters, pPoolName, new XLayerProperties());
    }

    /**
     * @see net.za.pwnconsulting.dblayer.query.AbstractQueryLayer#queryDatabasePrepared(java.lang.String, java.lang.Object[], java.lang.String, net.za.pwnconsulting.dblayer.locking.XLayerProperties)
     */
    public List queryDatabasePrepared(String pSQL, Object[] pParameters, String pPoolName, XLayerProperties pXLayerProperties) throws DBQueryLayerException {
        // Construct vector that will contain the result
        List vResult = new ArrayList();

        // Now get the result
        SQLQueryCallback vInternalSQLQueryCallback = new InternalSQLQueryCallback(vResult);
        // Passing true selects PreparedStatement execution; on a retried failure the list is
        // cleared and refilled just as in queryDatabase.
        queryDatabaseInternalExceptionWrapper(pSQL, pParameters, pPoolName, vInternalSQLQueryCallback, true, pXLayerProperties);

        return vResult;
    }

    /**
     * @see net.za.pwnconsulting.dblayer.query.AbstractQueryLayer#queryDatabaseUsingIn(java.lang.String, java.lang.Object[], java.lang.Object[], java.lang.String)
     */
    public List queryDatabaseUsingIn(String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName) throws DBQueryLayerException {
        return queryDatabaseUsingIn(pSQL, pParameters, pInParameters, pPoolName, new XLayerProperties());
    }

    /**
     * @see net.za.pwnconsulting.dblayer.query.AbstractQueryLayer#queryDatabaseScalarUsingIn(java.lang.String, java.lang.Object[], java.lang.Object[], java.lang.String)
     */
    public Object queryDatabaseScalarUsingIn(String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName) throws DBQueryLayerException {
        // Same single-row rules as queryDatabaseScalar: null for no rows, an exception for more
        // than one, otherwise one value taken from the row map.
        List vResult = queryDatabaseUsingIn(pSQL, pParameters, pInParameters, pPoolName, new XLayerProperties());

        if (vResult.size() > 0) {
            if (vResult.size() > 1) {
                throw new DBQueryLayerException("This method cannot be used on SELECT queries that return vector data");
            } else {
                // Get the single element
                Iterator vIterator = ((Map)vResult.get(0)).values().iterator();
                if (vIterator.hasNext()) {
                    return vIterator.next();
                }
            }
        }

        return null;
    }

    /**
     * @see net.za.pwnconsulting.dblayer.query.AbstractQueryLayer#queryDatabaseUsingIn(java.lang.String, java.lang.Object[], java.lang.Object[], java.lang.String, net.za.pwnconsulting.dblayer.locking.XLayerProperties)
     */
    public List queryDatabaseUsingIn(String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName, XLayerProperties pXLayerProperties) throws DBQueryLayerException {
        // The pool's date and time formats are looked up here because SQLParser.expandIn needs
        // them to render the IN values into the SQL text; the expanded statement then runs on the
        // plain, non-prepared path.
        try {
            // Construct vector that will contain the result
            List vResult = new ArrayList();

            // Get the default date and time format
            String vDateFormat = getConfiguration().getDBConnectionLayer().getDateFormat(pPoolName);
            String vTimeFormat = getConfiguration().getDBConnectionLayer().getTimeFormat(pPoolName);

            SQLQueryCallback vInternalSQLQueryCallback = new InternalSQLQueryCallback(vResult);
            // Now try and expand the IN clause in the SQL statement
            // and then get the result from the database connection
            queryDatabaseInternalExceptionWrapper(SQLParser.expandIn(pSQL, pInParameters, vDateFormat, vTimeFormat),
                    pParameters,
                    pPoolName,
                    vInternalSQLQueryCallback,
                    false,
                    pXLayerProperties);

            // Return the result
            return vResult;
        } catch (SQLParserException pException) {
            // Expansion is evaluated before the wrapper is called, so a parser failure sends no
            // query; it becomes a DBQueryLayerException with the parser exception kept as cause.
            throw new DBQueryLayerException("Could not parse SQL statement: " + pException.getMessage(), pException);
        } catch (DBConnectionLayerException pException) {
            // A DBConnectionLayerException reaching here is reported as a date/time format
            // failure; failures inside the wrapper already arrive as DBQueryLayerException and
            // pass through unchanged.
            throw new DBQueryLayerException("Could not determine default date/time format: " + pException.getMessage(), pException);
        }
    }

    /**
     * @see net.za.pwnconsulting.dblayer.query.AbstractQueryLayer#queryDatabaseUsingCallback(java.lang.String, java.lang.Object[], java.lang.String, net.za.pwnconsulting.dblayer.query.SQLQueryCallback)
     */
    public void queryDatabaseUsingCallback(String pSQL, Object[] pParameters, String pPoolName, SQLQueryCallback pCallback) throws DBQueryLayerException {
        queryDatabaseUsingCallback(pSQL, pParameters, pPoolName, pCallback, new XLayerProperties());
    }

    /**
     * @see net.za.pwnconsulting.dblayer.query.AbstractQueryLayer#queryDatabaseUsingCallback(java.lang.String, java.lang.Object[], java.lang.String, net.za.pwnconsulting.dblayer.query.SQLQueryCallback, net.za.pwnconsulting.dblayer.locking.XLayerProperties)
     */
    public void queryDatabaseUsingCallback(String pSQL, Object[] pParameters, String pPoolName, SQLQueryCallback pCallback, XLayerProperties pXLayerProperties) throws DBQueryLayerException {
        // Rows go straight to the caller's callback. Unlike the internal list callback it is not
        // reset between retries, so it may receive rows from a try that later fails, followed by
        // the rows of the try that succeeds.
        queryDatabaseInternalExceptionWrapper(pSQL, pParameters, pPoolName, pCallback, false, pXLayerProperties);
    }

    /*-------------------------------------------------------------------------*\
       Private methods
    \*-------------------------------------------------------------------------*/

    private void queryDatabaseInternalExceptionWrapper(String pSQL, Object[] pParameters, String pPoolName, SQLQueryCallback pCallback, boolean pUsePreparedStatement, XLayerProperties pXLayerProperties) throws DBQueryLayerException {
        // The outer try turns every DBConnectionLayerException raised here, including the
        // retry-limit ones thrown below and a failure to read the pool's retry settings, into a
        // logged DBQueryLayerException.
        try {
            // Always do a finite maximum of retries
            // for a broken connection, then it's probably
            // something unrecoverable in nature...
            int vBrokenConnectionRetryCount = 0;
            // Broken connections and locked rows have separate budgets; each failed try spends
            // from exactly one of them.
            int vLockedRowRetryCount = 0;
            Retries vRetries = getConfiguration().getDBConnectionLayer().getPoolRetries(pPoolName);
            NestedException vLastException = null;
            // The loop keeps trying while both counters are within their limits, so a limit of N
            // allows N+1 tries of that kind. Example: broken limit 2 and locked limit 1 give at
            // most 2+1+1 = 4 tries, such as broken, locked, broken, then a third broken connection
            // that pushes that counter to 3 and ends the loop.
            while ((vBrokenConnectionRetryCount <= vRetries.getBrokenConnectionRetryCount())
                    && (vLockedRowRetryCount <= vRetries.getLockedRowRetryCount())) {
                // A DBQueryLayerException from queryDatabaseInternal is not caught here, so any
                // failure other than a broken connection or a locked row ends the call on the
                // first try without retry.
                try {
                    // Each try starts from an empty result, so rows of a failed try are not kept.
                    if (pCallback instanceof InternalSQLQueryCallback) {
                        ((InternalSQLQueryCallback) pCallback).clear();
                    }
                    // The flag is true once any broken connection has been seen, which makes
                    // queryDatabaseInternal ask the pool for a connection through the two-argument
                    // getConnection call instead of the plain one.
                    queryDatabaseInternal(pSQL, pParameters, pPoolName, pCallback, pUsePreparedStatement, (vBrokenConnectionRetryCount > 0), pXLayerProperties);
                    // All went well, so we can return now
                    return;
                } catch (BrokenConnectionException pException) {
                    vBrokenConnectionRetryCount++;
                    // The try that pushes a counter past its limit is always the last one, so the
                    // exception kept here matches the limit named in the message below.
                    vLastException = pException;
                    BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Broken connection while executing queryDatabase in pool [" + pPoolName + "], retry [" + vBrokenConnectionRetryCount + "/" + vRetries.getBrokenConnectionRetryCount() + "] ");
                    // Advise pool to remove the broken connection
                    getConfiguration().getDBConnectionLayer().removeConnection(pException.getConnection(), pException.getPoolName());
                    try {
                        // The wait setting is multiplied by 1000 for Thread.sleep, so it is in
                        // seconds: a wait of 2 sleeps 2000 ms. An interrupt only cuts the wait
                        // short and the next try still runs.
                        Thread.sleep(vRetries.getBrokenConnectionRetryWait() * 1000);
                    } catch (InterruptedException pIntException) {
                        // Ignore this exception
                    }
                } catch (LockedRowException pException) {
                    vLockedRowRetryCount++;
                    vLastException = pException;
                    // A locked row does not remove the connection; the query is simply tried again
                    // after the locked-row wait, also given in seconds.
                    BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Locked row while executing queryDatabase in pool [" + pPoolName + "], retry [" + vLockedRowRetryCount + "/" + vRetries.getLockedRowRetryCount() + "] ");
                    try {
                        Thread.sleep(vRetries.getLockedRowRetryWait() * 1000);
                    } catch (InterruptedException pIntException) {
                        // Ignore this exception
                    }
                }
            }

            // The loop ends only once a counter has passed its limit, and the broken-connection
            // limit is checked first.
            if (vBrokenConnectionRetryCount > vRetries.getBrokenConnectionRetryCount()) {
                throw new DBConnectionLayerException("Broken connection retry count exceeded in queryDatabase in pool [" + pPoolName + "] - [" + vBrokenConnectionRetryCount + "/" + vRetries.getBrokenConnectionRetryCount() + "] - " +
                        "failing because of [" + vLastException.getMessage() + "]", vLastException);
            } else if (vLockedRowRetryCount > vRetries.getLockedRowRetryCount()) {
                throw new DBConnectionLayerException("Locked row retry count exceeded in queryDatabase in pool [" + pPoolName + "] - [" + vLockedRowRetryCount + "/" + vRetries.getLockedRowRetryCount() + "] - " +
                        "failing because of [" + vLastException.getMessage() + "]", vLastException);
            } else {
                // Reached only if neither counter is over its limit, which the loop condition
                // rules out after a normal exit.
                throw new DBConnectionLayerException("Internal Exception: Assert failed in queryDatabaseInternalExceptionWrapper()");
            }
        } catch (DBConnectionLayerException pException) {
            // Logged at error level once here, then rethrown with the connection-layer exception
            // kept as cause.
            String vMessage = "Could not execute query: " + pException.getMessage();
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
            throw new DBQueryLayerException(vMessage, pException);
        }
    }

    /**
     * Performs one try. Only BrokenConnectionException and LockedRowException leave it unwrapped,
     * so the wrapper can decide whether to retry; everything else becomes DBQueryLayerException.
     */
    private void queryDatabaseInternal(String pSQL, Object[] pParameters, String pPoolName, SQLQueryCallback pCallback, boolean pUsePreparedStatement, boolean pHasFailedConnection, XLayerProperties pXLayerProperties) throws DBQueryLayerException, BrokenConnectionException, LockedRowException {
        // Checked before any connection is taken, so a null callback fails without touching the
        // pool, and the wrapper does not retry it.
        if (pCallback == null) {
            throw new DBQueryLayerException("No Callback was specified to handle the result set rows");
        }

        try {
            // Get the default date and time format

            String vDateFormat = getConfiguration().getDBConnectionLayer().getDateFormat(pPoolName);
            String vTimeFormat = getConfiguration().getDBConnectionLayer().getTimeFormat(pPoolName);

            DBConnectionLayer vDBConLayer = getConfiguration().getDBConnectionLayer();

            // If the connection cannot be obtained then send
            // notification of the broken connection
            Connection vCon;
            // Failure to obtain a connection is recast as a BrokenConnectionException with a null
            // connection, so it spends the broken-connection retry budget instead of failing at
            // once; the outer catch rethrows it as is.
            try {
                if (pHasFailedConnection) {
                    vCon = vDBConLayer.getConnection(pPoolName, true);
                } else {
                    vCon = vDBConLayer.getConnection(pPoolName);
                }
            } catch (DBConnectionLayerException pException) {
                BrokenConnectionException vBCE = new BrokenConnectionException("Connection could not be made: " + pException.getMessage(), pException);
                vBCE.setConnection(null);
                vBCE.setPoolName(pPoolName);
                throw vBCE;
            }

            try {
                // The isolation level from XLayerProperties is set only for pools that report
                // transaction support; other pools keep whatever level the connection already has.
                if (vDBConLayer.supportsTransactions(pPoolName)) {
                    // Ensure that the correct transaction level is
                    // set for the connection
                    vCon.setTransactionIsolation(pXLayerProperties.getTransactionIsolationLevel());
                }

                // The finally block below runs whether or not the statement succeeded, so the
                // optional commit or rollback happens before the connection goes back to the pool
                // or the exception moves on.
                try {
                    // Create the statement
                    Statement vStatement = null;
                    if (pUsePreparedStatement) {
                        // Result set type and concurrency come from XLayerProperties for both
                        // statement kinds.
                        vStatement = vCon.prepareStatement(pSQL, pXLayerProperties.getResultSetType(), pXLayerProperties.getResultSetConcurrency());
                    } else {
                        vStatement = vCon.createStatement(pXLayerProperties.getResultSetType(), pXLayerProperties.getResultSetConcurrency());
                    }

                    // Starts as the raw SQL; the plain path replaces it with the parsed text so
                    // the performance counters record the SQL actually executed.
                    String vSQLForLogging = pSQL;

                    try {
                        // Asks the driver to fetch 100 rows per round trip.
                        vStatement.setFetchSize(StandardQueryLayer.DEFAULT_ROW_FETCH_SIZE);

                        // Create the result set
                        ResultSet vResultSet = null;

                        // The prepared path binds pParameters to placeholders; the plain path
                        // instead hands them to SQLParser, which builds one SQL string using the
                        // paranoia level and the pool's date and time formats, and executes it
                        // with nothing bound.
                        if (pUsePreparedStatement) {
                            // Calculate and set the parameters for the statement
                            if (pParameters != null) {
                                int vSize = pParameters.length;
                                // JDBC parameter indices start at 1, so index i binds
                                // pParameters[i - 1]: with three parameters, positions 1, 2 and 3
                                // get elements 0, 1 and 2. A null array binds nothing.
                                for (int i = 1; i <= vSize; i++) {
                                    Object vParam = pParameters[i - 1];
                                    ((PreparedStatement)vStatement).setObject(i, vParam);
                                }
                            }

                            // Execute the query
                            BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYERSQL, "Received [PreparedStatement] SQL Query: [" + pSQL + "]");
                            // This timing covers only executeQuery, not reading the rows.
                            long vStart = System.currentTimeMillis();

                            vResultSet = ((PreparedStatement)vStatement).executeQuery();
                            BasicLogger.getBasicLogger().performance(mLogger, LMS.OWNER_DBLAYER,
                                    new LogMonPerfCounter[]{
                                        new LogMonPerfCounter("JDBCQueryExecutionTimePStmt", new Long(System.currentTimeMillis() - vStart), "milliseconds", vSQLForLogging)});

                        } else {
                            // Get the parsed SQL string
                            String vParsedSQL = SQLParser.parseSQL(new SQLParserParams(pSQL, pParameters, pXLayerProperties.getParanoiaLevel(), vDateFormat, vTimeFormat));
                            vSQLForLogging = vParsedSQL;

                            // Execute the query
                            BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYERSQL, "Received [Normal] SQL Query: [" + vParsedSQL + "]");
                            long vStart = System.currentTimeMillis();

                            vResultSet = vStatement.executeQuery(vParsedSQL);
                            BasicLogger.getBasicLogger().performance(mLogger, LMS.OWNER_DBLAYER,
                                    new LogMonPerfCounter[]{
                                        new LogMonPerfCounter("JDBCQueryExecutionTime", new Long(System.currentTimeMillis() - vStart), "milliseconds", vSQLForLogging)});

                        }

                        try {
                            long vStart = System.currentTimeMillis();
                            long vIncTime = 0;
                            long vPrev = vStart;
                            int vCounter = 0;

                            // vIncTime adds only time spent inside next(): vPrev is reset after
                            // handleRow, so callback time is left out. Example: three rows give
                            // three timed next() calls, while the fourth call, which returns
                            // false, is not timed. vCounter ends as the number of rows handled.
                            while (vResultSet.next()) {
                                vIncTime += System.currentTimeMillis() - vPrev;
                                // Use the callback to actually handle the next
                                // row in the result set
                                pCallback.handleRow(vResultSet);
                                vPrev = System.currentTimeMillis();
                                vCounter++;
                            }

                            // Notify the callback of the completion
                            // of the handling
                            pCallback.finalisation();

                            // finalisation is reached only when every row was handled; if next or
                            // handleRow throws, it is skipped and the result set is still closed
                            // below. The cumulative counter spans next, handleRow and finalisation
                            // together.
                            BasicLogger.getBasicLogger().performance(mLogger, LMS.OWNER_DBLAYER,
                                    new LogMonPerfCounter[]{
                                        new LogMonPerfCounter("QueryCallbackCumulativeTime", new Long(System.currentTimeMillis() - vStart), "milliseconds"),
                                        new LogMonPerfCounter("QueryCallbackCumulativeResultSet.next()", new Long(vIncTime), "milliseconds", "[" + vCounter + "] iterations for SQL [" + vSQLForLogging + "]")});

                        } finally {
                            // The result set is closed before the statement, and both before the
                            // commit in the outer finally.
                            vResultSet.close();
                        }

                    } finally {
                        vStatement.close();
                    }
                } finally {
                    try {
                        // Commit the connection if that is the
                        // specified behaviour
                        if (pXLayerProperties.isCommitAfterSelect()) {
                            // Commits only when XLayerProperties asks for a commit after a select.
                            vCon.commit();
                        }

                    } catch (Exception pException) {
                        // We have failed to commit, so now
                        // we need to attempt a rollback - if
                        // this also fails then we should start
                        // to make sure that this connection is
                        // not reused further
                        try {
                            // A failed commit is followed by a rollback, and the commit exception
                            // itself is not rethrown.
                            vCon.rollback();
                        } catch (Exception pException2) {
                            // Mark the vCon object for having
                            // to be removed
                            vDBConLayer.removeConnection(vCon, pPoolName);
                            // Setting vCon to null makes the check below skip releasing a
                            // connection that was already removed from the pool.
                            vCon = null;
                            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Failed committing connection in QL - removing from pool...");
                        }
                    }

                }

                // Return the connection to the pool unless
                // it has been removed above
                if (vCon != null) {
                    // On a normal exit the connection goes back to the pool.
                    vDBConLayer.releaseConnection(vCon, pPoolName);
                }

            } catch (Exception pException) {
                // Special case here - if this is a broken connection
                // then we need to throw an exception to be caught by the
                // parent method
                DBMSIndependentVendorFactory vRDBMS = new DBMSIndependentVendorFactory(vDBConLayer.getDatabaseProductName(pPoolName));
                // The vendor is chosen from the pool's database product name. The
                // broken-connection check runs before the release below, so if it throws
                // BrokenConnectionException the connection is not handed back here and the wrapper
                // asks the pool to remove the connection carried by the exception. The locked-row
                // check runs after the release.
                vRDBMS.getCurrentRDBMSVendor().checkExceptionForBrokenConnection(pException, vCon, pPoolName);

                // Release the connection here...
                vDBConLayer.releaseConnection(vCon, pPoolName);

                // Check whether the exception indicates a locked row
                vRDBMS.getCurrentRDBMSVendor().checkExceptionForLockedRow(pException, vCon, pPoolName);

                // Otherwise pass the original exception back
                throw pException;
            }
        } catch (Exception pException) {
            // Broken-connection and locked-row exceptions pass through unchanged for the wrapper's
            // retry loop; anything else, including the original exception rethrown by the inner
            // catch, is logged and wrapped with the raw pSQL and the pool name in its message.
            if (pException instanceof BrokenConnectionException) {
                throw (BrokenConnectionException)pException;
            } else if (pException instanceof LockedRowException) {
                throw (LockedRowException)pException;
            } else {
                String vMessage = "Could not execute SQL query [" + pSQL + "] in pool [" + pPoolName + "] because: " + pException.getMessage();
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
                throw new DBQueryLayerException(vMessage, pException);
            }
        }
    }

}
