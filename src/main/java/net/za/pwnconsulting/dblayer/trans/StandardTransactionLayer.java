/*
 * Runs lists of SQL batches through JDBC, one pooled connection per batch, and commits each
 * batch's connection (or rolls it back in non-committing mode) only after every batch has run. The
 * public overloads wrap their input in a list and pass it to a retry loop. That loop calls the
 * executor again after a broken connection or a locked row, up to the pool's limits, with a wait
 * between tries. The executor walks the batches in order, runs each statement, and gathers serials
 * and row counts into one TransactionResult per batch, resolving SerialField parameters from
 * serials gathered earlier. Failure handlers roll back and release connections, then rerun a batch
 * without a non-critical statement, drop a non-critical batch, abort everything, or pass a
 * retryable exception up to the loop. A resume index and the result list are shared across
 * retries, so a retry starts after the last committed batch.
 */
package net.za.pwnconsulting.dblayer.trans;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.za.pwnconsulting.dblayer.conn.DBConnectionLayer;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayerException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.parser.SQLParser;
import net.za.pwnconsulting.dblayer.parser.SQLParserParams;
import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.trans.support.AbstractStreamField;
import net.za.pwnconsulting.dblayer.trans.support.AsciiStreamField;
import net.za.pwnconsulting.dblayer.trans.support.BinaryStreamField;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendor;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendorFactory;
import net.za.pwnconsulting.dblayer.trans.support.DBMSVendorException;
import net.za.pwnconsulting.dblayer.trans.support.SerialField;
import net.za.pwnconsulting.dblayer.trans.support.SerialFieldException;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.exceptions.NestedException;
import net.za.pwnconsulting.javaconfig.exceptions.ProgrammerMistakeException;
import net.za.pwnconsulting.javaconfig.exceptions.RuntimeFailureException;
import net.za.pwnconsulting.javaconfig.utils.MutableInteger;
import net.za.pwnconsulting.javaconfig.utils.Utils;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

/**
 * Use this class to perform the DB Transaction Layer DataBase Query functions
 * through JDBC
 */
public class StandardTransactionLayer extends AbstractTransactionLayer {

    /**
     * Runs one statement against the named pool with default XLayerProperties, in committing mode.
     */
    @Override
    public TransactionResult submitTransaction(SQLStatement aSQLStatement, String aPoolName) throws DBTransactionLayerException {
        return (submitTransaction(aSQLStatement, aPoolName, new XLayerProperties()));
    }

    /**
     * Runs one statement in committing mode, with the batch's transaction, result set and
     * generated-key settings taken from aXLayerProperties.
     */
    @Override
    public TransactionResult submitTransaction(SQLStatement aSQLStatement, String aPoolName,
                                               XLayerProperties aXLayerProperties) throws DBTransactionLayerException {
        return (submitTransaction(aSQLStatement, aPoolName, aXLayerProperties, false));
    }

    /**
     * Wraps the statement in a new single-statement batch. A failure to add it surfaces as
     * DBTransactionLayerException. With aNonCommitting set, the work is rolled back instead of
     * committed once it has run.
     */
    private TransactionResult submitTransaction(SQLStatement aSQLStatement, String aPoolName,
                                                XLayerProperties aXLayerProperties, boolean aNonCommitting) throws DBTransactionLayerException {
        try {
            List vSQLBatches = new ArrayList();
            SQLBatch vSQLBatch = new SQLBatch(true, aPoolName, aXLayerProperties);
            vSQLBatch.addSQLStatement(aSQLStatement);
            vSQLBatches.add(vSQLBatch);
            // The list holds one batch, so the returned array holds one element.
            return (submitTransactionInternalExceptionWrapper(vSQLBatches, null, aNonCommitting)[0]);
        } catch (SQLBatchException e) {
            String vMessage = "Could not add SQL Batch: " + e.getMessage();
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
            throw new DBTransactionLayerException(vMessage, e);
        }
    }

    /**
     * The null literal picks the SQLFailureEntry overload, because a boolean parameter can't take
     * null. This runs in committing mode with no failure entry filled.
     */
    @Override
    public TransactionResult submitTransaction(SQLBatch aSQLBatch) throws DBTransactionLayerException {
        return (submitTransaction(aSQLBatch, null));
    }

    @Override
    public TransactionResult submitTransaction(SQLBatch aSQLBatch, boolean aNonCommitting)
            throws DBTransactionLayerException {
        List vSQLBatches = new ArrayList();
        vSQLBatches.add(aSQLBatch);
        // Only one result will be returned here.
        return (submitTransactionInternalExceptionWrapper(vSQLBatches, null, aNonCommitting)[0]);
    }

    /**
     * As above, null resolves to the List and SQLFailureEntry overload, so no failure details are
     * reported back.
     */
    @Override
    public TransactionResult[] submitTransaction(List aSQLBatches) throws DBTransactionLayerException {
        return (submitTransaction(aSQLBatches, null));
    }

    /**
     * When aFailureEntry is non-null, a failed statement's batch index, statement index and
     * statement are written into it.
     */
    @Override
    public TransactionResult submitTransaction(SQLBatch aSQLBatch, SQLFailureEntry aFailureEntry)
            throws DBTransactionLayerException {
        List vSQLBatches = new ArrayList();
        vSQLBatches.add(aSQLBatch);
        // Only one result will be returned here.
        return (submitTransactionInternalExceptionWrapper(vSQLBatches, aFailureEntry, false)[0]);
    }

    @Override
    public TransactionResult[] submitTransaction(List aSQLBatches, SQLFailureEntry aFailureEntry) throws DBTransactionLayerException {
        return (submitTransactionInternalExceptionWrapper(aSQLBatches, aFailureEntry, false));
    }

    /**
     * Calls submitTransactionInternal until it returns. A BrokenConnectionException or
     * LockedRowException bumps its own counter, and the attempt is repeated after a wait unless a
     * counter has passed the limit of the pool named in the exception. In that case a
     * DBConnectionLayerException is thrown, which, like any connection-layer failure here, is
     * logged and rethrown wrapped in a DBTransactionLayerException.
     */
    private TransactionResult[] submitTransactionInternalExceptionWrapper(List aSQLBatches, SQLFailureEntry aSQLFailureEntry, boolean aNonCommitting) throws DBTransactionLayerException {
        try {
            int vBrokenConnectionRetryCount = 0;
            int vLockedRowRetryCount = 0;
            boolean vBrokenConnectionRetryCountExceeded = false;
            boolean vLockedRowRetryCountExceeded = false;
            // Used only in the final error message, set to the pool of the exception that ended
            // the retries.
            String vPoolName = "Undefined";
            // One past the index of the last batch whose connection has been committed, or rolled
            // back in non-committing mode. It lives across retries, so a retry starts at this
            // index. The results already gathered for the batches before it are kept rather than
            // rebuilt.
            MutableInteger vLastSuccessfulBatch = new MutableInteger(0);
            // One result per batch, in grouped order. submitTransactionInternal appends to this
            // same list, so results from committed batches survive into the next attempt.
            List vTransactionResults = new ArrayList();
            // groupSQLBatches returns the same list, so grouped indexes match the caller's batch
            // order.
            List vGroupedSQLBatches = groupSQLBatches(aSQLBatches);
            // The last retryable exception seen; it becomes the cause of the exception thrown once
            // a limit is passed.
            NestedException vReason = null;
            // Left only by return on success or by a break when a retry limit is passed; any other
            // exception leaves the loop at once.
            while (true) {
                try {
                    // Only the results of already committed batches are kept across retries
                    vTransactionResults.subList(vLastSuccessfulBatch.getInteger().intValue(), vTransactionResults.size()).clear();
                    // Timing covers only the attempt that succeeds; failed attempts and retry
                    // waits are not counted.
                    long vStart = System.currentTimeMillis();
                    // The sixth argument turns true once any broken connection has been seen and
                    // stays true, so later attempts request connections through the two-argument
                    // getConnection. Example: with three batches where batches 0 and 1 were
                    // committed and the commit of batch 2 hit a broken connection, the resume
                    // index is 2, the result list has just been cut to two entries, and this call
                    // restarts at batch 2.
                    TransactionResult[] vTR = submitTransactionInternal(aSQLBatches, vLastSuccessfulBatch, vTransactionResults, vGroupedSQLBatches, (vBrokenConnectionRetryCount > 0) ? true : false, aSQLFailureEntry, aNonCommitting);
                    // Logs the successful attempt's duration in milliseconds, labelled with the
                    // string form of the batch list.
                    BasicLogger.getBasicLogger().performance(
                            mLogger,
                            LMS.OWNER_DBLAYER,
                            new LogMonPerfCounter[] { new LogMonPerfCounter("JDBCTransactionExecutionTime",
                                    new Long(System.currentTimeMillis() - vStart),
                                    "milliseconds", aSQLBatches.toString())});
                    return (vTR);
                } catch (BrokenConnectionException e) {
                    vReason = e;
                    // Takes the failed connection out of its pool before retrying. The exception
                    // carries a null connection when the failure was in obtaining one.
                    getConfiguration().getDBConnectionLayer().removeConnection(e.getConnection(), e.getPoolName());
                    vBrokenConnectionRetryCount++;
                    Retries vRetries = getConfiguration().getDBConnectionLayer().getPoolRetries(e.getPoolName());
                    // Limits come from the pool named in the exception, and the broken-connection
                    // limit is checked first. Example: with a limit of 3, the fourth broken
                    // connection makes the count 4, which is over 3, so the first attempt is
                    // followed by at most three retries.
                    if (vBrokenConnectionRetryCount > vRetries.getBrokenConnectionRetryCount()) {
                        vBrokenConnectionRetryCountExceeded = true;
                        vPoolName = e.getPoolName();
                        break;
                    } else if (vLockedRowRetryCount > vRetries.getLockedRowRetryCount()) {
                        vLockedRowRetryCountExceeded = true;
                        vPoolName = e.getPoolName();
                        break;
                    } else {
                        BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Broken connection while executing submitTransaction in pool [" + e.getPoolName() + "], retry [" + vBrokenConnectionRetryCount + "/" + vRetries.getBrokenConnectionRetryCount() + "] ");
                        try {
                            // The configured wait is in seconds: a wait of 2 sleeps 2000 ms. An
                            // interrupt only cuts the wait short, and the retry still goes ahead.
                            Thread.sleep(vRetries.getBrokenConnectionRetryWait() * 1000);
                        } catch (InterruptedException ix) {
                            // Must just continue
                        }
                    }
                } catch (LockedRowException e) {
                    // The connection is not removed from its pool here. The failure handlers have
                    // already rolled back and released every pending connection.
                    vReason = e;
                    vLockedRowRetryCount++;
                    Retries vRetries = getConfiguration().getDBConnectionLayer().getPoolRetries(e.getPoolName());
                    if (vBrokenConnectionRetryCount > vRetries.getBrokenConnectionRetryCount()) {
                        vBrokenConnectionRetryCountExceeded = true;
                        vPoolName = e.getPoolName();
                        break;
                    } else if (vLockedRowRetryCount > vRetries.getLockedRowRetryCount()) {
                        vLockedRowRetryCountExceeded = true;
                        vPoolName = e.getPoolName();
                        break;
                    } else {
                        BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Locked row while executing submitTransaction in pool [" + e.getPoolName() + "], retry [" + vLockedRowRetryCount + "/" + vRetries.getLockedRowRetryCount() + "] ");
                        try {
                            // Waits the pool's locked-row wait, in seconds, before the next
                            // attempt.
                            Thread.sleep(vRetries.getLockedRowRetryWait() * 1000);
                        } catch (InterruptedException ix) {
                            // Must just continue
                        }
                    }
                }
            }
            // Each break sets one of the two flags, so one of the first two branches applies. The
            // last branch covers reaching here with neither set.
            if (vBrokenConnectionRetryCountExceeded) {
                throw new DBConnectionLayerException("Broken connection retry count exceeded in submitTransaction in pool [" + vPoolName + "] - failing because of [" + vReason.getMessage() + "]", vReason);
            } else if (vLockedRowRetryCountExceeded) {
                throw new DBConnectionLayerException("Locked row retry count exceeded in submitTransaction in pool [" + vPoolName + "] - failing because of [" + vReason.getMessage() + "]", vReason);
            } else {
                throw new DBConnectionLayerException("Internal Exception: Assert failed in submitTransactionInternalExceptionWrapper()");
            }
        } catch (DBConnectionLayerException e) {
            // Connection-layer failures, including the retry-limit ones thrown above, are logged
            // and wrapped for the caller.
            String vMessage = "Could not execute transaction: " + e.getMessage();
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
            throw new DBTransactionLayerException(vMessage, e);
        }
    }

    /**
     * Runs the batches from the resume index, each on its own connection. It then commits the
     * connections in run order, or rolls them back when aNonCommitting is set, and returns the
     * results in the caller's batch order. Every connection stays pending until all batches have
     * run, so no batch is committed before the last one has executed. aLastSuccessfulBatch and
     * aTransactionResults belong to the retry loop and are updated here so that a retry can
     * resume.
     */
    private TransactionResult[] submitTransactionInternal(List aSQLBatches, MutableInteger aLastSuccessfulBatch,
                                                          List aTransactionResults, List aGroupedSQLBatches, boolean aHasFailedConnection,
                                                          SQLFailureEntry aSQLFailureEntry, boolean aNonCommitting) throws DBTransactionLayerException, BrokenConnectionException, LockedRowException {
        // A null or empty list fails before any connection is taken.
        if ((aSQLBatches == null) || (aSQLBatches.size() <= 0)) {
            throw new DBTransactionLayerException("No SQL Batches were specified to be executed");
        }
        try {
            DBConnectionLayer vDBConLayer = getConfiguration().getDBConnectionLayer();
            // Non-critical statements of the current batch that failed on an earlier run. A rerun
            // of that batch skips them, and the list is cleared once the batch finishes.
            List vPersistentFailedSQLStatements = new ArrayList();
            // Batches holding an open, uncommitted connection, in run order. While a batch runs,
            // its entry is the last one, which the failure handlers rely on.
            List vPendingConnections = new ArrayList();
            // The start index is one past the last batch finished by an earlier attempt. On the
            // first attempt it is 0.
            for (int i = aLastSuccessfulBatch.getInteger(); i < aGroupedSQLBatches.size(); i++) {
                // Reset our stats
                List vSerials = new ArrayList();
                // Each statement that succeeds or is skipped adds one entry to the serials and
                // row-count lists and one to the failed list (null on success). A statement's
                // position in the batch is therefore its index in these lists, which
                // getRealParameter depends on for serials within the batch.
                List vNumRowsAffected = new ArrayList();
                SQLBatch vBatch = (SQLBatch) aGroupedSQLBatches.get(i);
                // Rewinds the batch's statement cursor, since an earlier run of this batch or a
                // dump may have left it at the end.
                vBatch.rewindSQLStatement();
                List vFailedSQLStatements = new ArrayList();
                try {
                    // Query text for error messages. It becomes each statement's SQL, and for
                    // normal statements the SQL with parameters filled in.
                    String vSQLQueryDetails = "<<Unavailable>>";
                    Connection vCon;
                    try {
                        if (aHasFailedConnection) {
                            vCon = vDBConLayer.getConnection(vBatch.getPoolName(), true);
                        } else {
                            vCon = vDBConLayer.getConnection(vBatch.getPoolName());
                        }
                    } catch (DBConnectionLayerException e) {
                        // Connection could not be established
                        BrokenConnectionException vBCE = new BrokenConnectionException("Connection could not be made: " + e.getMessage(), e);
                        // A failure to obtain a connection becomes a retryable broken-connection
                        // failure with no connection attached, so the retry loop counts it against
                        // the pool's broken-connection limit.
                        vBCE.setConnection(null);
                        vBCE.setPoolName(vBatch.getPoolName());
                        throw vBCE;
                    }
                    // Registered before any statement runs, so the failure handlers find this
                    // batch's connection as the last pending entry and can roll it back.
                    vPendingConnections.add(new WrappedActiveBatch(vBatch, vCon));
                    // The isolation level is set only for pools reported to support transactions.
                    if (vDBConLayer.supportsTransactions(vBatch.getPoolName())) {
                        vCon.setTransactionIsolation(vBatch.getXLayerProperties().getTransactionIsolationLevel());
                    }
                    // The pool's date and time formats are used when parameters are written into
                    // the text of normal statements.
                    String vDateFormat = vDBConLayer.getDateFormat(vBatch.getPoolName());
                    String vTimeFormat = vDBConLayer.getTimeFormat(vBatch.getPoolName());
                    while (vBatch.hasNextSQLStatement()) {
                        SQLStatement vSQLStatement = vBatch.nextSQLStatement();
                        vSQLQueryDetails = vSQLStatement.getSQL();
                        // Skip if this is in our persistent failed SQL list.
                        if (vPersistentFailedSQLStatements.contains(vSQLStatement)) {
                            // Only non-critical SQL Commands may be skipped
                            if (vSQLStatement.isCritical()) {
                                throw new ProgrammerMistakeException("Only non-critical SQL Statements may be skipped in a retry.  There is a bug in the code.");
                            }
                            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Skipping SQL statement [" + vSQLQueryDetails + "] since it is non-critical and failed on the previous attempt...");
                            // The skipped statement keeps its index in the result lists.
                            vSerials.add(null);
                            vNumRowsAffected.add(null);
                            // A skipped statement counts as failed in the batch result, and the
                            // rest of the batch runs without it.
                            vFailedSQLStatements.add(vSQLStatement);
                            continue;
                        }
                        try {
                            Statement vStatement;
                            // Prepared statements bind parameters through JDBC; normal statements
                            // have them written into the SQL text by SQLParser.
                            if (vSQLStatement.isUsePreparedStatements()) {
                                // Generated keys are requested only when both the batch properties
                                // and the statement ask for a serial. Such a prepared statement
                                // then uses the driver's default result set type and concurrency
                                // instead of the batch's.
                                if (vBatch.getXLayerProperties().isGeneratedKeys()
                                        && vSQLStatement.isReturningSerial()) {
                                    vStatement = vCon.prepareStatement(vSQLStatement.getSQL(),
                                            Statement.RETURN_GENERATED_KEYS);
                                } else {
                                    vStatement = vCon.prepareStatement(vSQLStatement.getSQL(),
                                            vBatch.getXLayerProperties().getResultSetType(),
                                            vBatch.getXLayerProperties().getResultSetConcurrency());
                                }
                            } else {
                                vStatement = vCon.createStatement(
                                        vBatch.getXLayerProperties().getResultSetType(),
                                        vBatch.getXLayerProperties().getResultSetConcurrency());
                            }
                            try {
                                // With transactions off, each statement commits on its own. The
                                // finally block below returns the connection to manual commit for
                                // the rest of the batch and for the later commit or rollback.
                                if (!vBatch.getXLayerProperties().isUseTransactions()) {
                                    vCon.setAutoCommit(true);
                                }
                                try {
                                    int vRowCount = 0;
                                    if (vSQLStatement.isUsePreparedStatements()) {
                                        PreparedStatement vPreparedStatement = (PreparedStatement) vStatement;
                                        if (vSQLStatement.getParameters() != null) {
                                            for (int p = 1; p <= vSQLStatement.getParameters().length; p++) {
                                                // SerialField parameters are replaced with the
                                                // serial of an earlier statement. JDBC parameter
                                                // positions start at 1, so position p reads array
                                                // element p-1.
                                                Object vParam = getRealParameter(vSQLStatement.getParameters()[p - 1], aTransactionResults, vSerials, aGroupedSQLBatches, vBatch);
                                                if (vParam instanceof AsciiStreamField) {
                                                    // Stream fields are bound with the length they
                                                    // declare.
                                                    vPreparedStatement.setAsciiStream(p, ((AbstractStreamField) vParam).getInputStream(), ((AbstractStreamField) vParam).getLength());
                                                } else if (vParam instanceof BinaryStreamField) {
                                                    vPreparedStatement.setBinaryStream(p, ((AbstractStreamField) vParam).getInputStream(), ((AbstractStreamField) vParam).getLength());
                                                } else if (vParam instanceof Date) {
                                                    // Date values are bound with the SQL TIMESTAMP type.
                                                    vPreparedStatement.setObject(p, vParam, Types.TIMESTAMP);
                                                } else if (vParam instanceof java.sql.Date) {
                                                    vPreparedStatement.setObject(p, vParam, Types.TIMESTAMP);
                                                } else if (vParam instanceof Timestamp) {
                                                    vPreparedStatement.setObject(p, vParam, Types.TIMESTAMP);
                                                } else {
                                                    // Any other value goes through setObject and the
                                                    // driver's own type mapping.
                                                    vPreparedStatement.setObject(p, vParam);
                                                }
                                            }
                                        }
                                        vSQLQueryDetails = vSQLStatement.getSQL();
                                        
                                        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYERSQL, "Received [PreparedStatement] SQL Command: [" + vSQLStatement.getSQL() + "]");
                                        // Prepared statements have pre-parsed statements
                                        vRowCount = vPreparedStatement.executeUpdate();
                                    } else {
                                        // NORMAL STATEMENT
                                        List vRealParameters = new ArrayList();
                                        if (vSQLStatement.getParameters() != null) {
                                            for (int z = 0; z < vSQLStatement.getParameters().length; z++) {
                                                vRealParameters.add(getRealParameter(vSQLStatement.getParameters()[z], aTransactionResults, vSerials, aGroupedSQLBatches, vBatch));
                                            }
                                        }
                                        vSQLQueryDetails = vSQLStatement.getSQL();
                                        // SQLParser fills the parameters into the SQL using the
                                        // batch's paranoia level and the pool's date and time
                                        // formats. The filled text then replaces the raw SQL in
                                        // error messages.
                                        String vSQLQuery = SQLParser.parseSQL(new SQLParserParams(vSQLStatement.getSQL(), vRealParameters.toArray(), vBatch.getXLayerProperties().getParanoiaLevel(), vDateFormat, vTimeFormat));
                                        vSQLQueryDetails = vSQLQuery;

                                        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYERSQL, "Received [Normal] SQL Command [" + vSQLQuery + "]");
                                        if (vBatch.getXLayerProperties().isGeneratedKeys()
                                                && vSQLStatement.isReturningSerial()) {
                                            // Generated keys are requested only for
                                            // serial-returning statements when the batch
                                            // properties enable them.
                                            vRowCount = vStatement.executeUpdate(vSQLQuery,
                                                    Statement.RETURN_GENERATED_KEYS);
                                        } else {
                                            vRowCount = vStatement.executeUpdate(vSQLQuery);
                                        }
                                    }
                                    // A null here marks this statement as succeeded in the
                                    // failed-statement list.
                                    vFailedSQLStatements.add(null);
                                    vNumRowsAffected.add(new Integer(vRowCount));
                                    // The serial is read before the finally blocks close the
                                    // statement, since the vendor layer is handed the still-open
                                    // statement.
                                    if (vSQLStatement.isReturningSerial()) {
                                        // Get the serial for this last statement
                                        String vDBProductName = vDBConLayer.getDatabaseProductName(vBatch.getPoolName());

                                        // Get the RDBMS abstraction layer
                                        DBMSIndependentVendor vRDBMS =
                                                (new DBMSIndependentVendorFactory(vDBProductName)).getCurrentRDBMSVendor();

                                        // The vendor object is chosen from the pool's database
                                        // product name and asked for this statement's serial.
                                        vSerials.add(new Integer(vRDBMS.getSerial(vStatement, vSQLStatement, vBatch.getPoolName())));
                                    } else {
                                        // A null keeps the serial list aligned with statement
                                        // positions.
                                        vSerials.add(null);
                                    }
                                } finally {
                                    if (!vBatch.getXLayerProperties().isUseTransactions()) {
                                        vCon.setAutoCommit(false);
                                    }
                                }
                            } finally {
                                vStatement.close();
                            }

                        } catch (Exception e) {
                            // handleFailedSQLStatement never returns normally. It rolls back,
                            // releases and removes this batch's connection, then throws a
                            // critical, non-critical or retryable exception. A non-critical
                            // exception makes the batch rerun on a new connection, skipping the
                            // failed statement; i and the statement index locate the failure for
                            // aSQLFailureEntry.
                            handleFailedSQLStatement(vSQLStatement, vBatch, vPendingConnections, vDBConLayer, e,
                                    vFailedSQLStatements, aSQLFailureEntry, i, vBatch.getCurrentSQLStatementIndex(), vSQLQueryDetails);
                        }
                    }
                } catch (NonCriticalSQLStatementFailedException e) {
                    // Retry after rollback (already done)
                    // Rewind index back
                    i--;
                    // vFailedSQLStatements holds null for each statement that succeeded before the
                    // failure, the statements skipped on this attempt, plus the failed statement.
                    // Only the non-null entries can match the contains() check on the rerun.
                    vPersistentFailedSQLStatements.addAll(vFailedSQLStatements);
                    // Continue with SQL Execution
                    continue;
                } catch (Exception e) {
                    // Any other failure, including a critical statement failure and retryable
                    // exceptions passed up from the statement handler, goes to handleFailedBatch.
                    // That call throws for retryable failures and critical batches. For a
                    // non-critical batch it returns, and the result recorded below still lists the
                    // failed statements.
                    handleFailedBatch(vBatch, vPendingConnections, vDBConLayer, e);
                }

                // Reset our persistent failure list
                vPersistentFailedSQLStatements.clear();

                // Add to result list
                aTransactionResults.add(new TransactionResult(Utils.toIntegerArray(vSerials.toArray()),
                        Utils.toIntegerArray(vNumRowsAffected.toArray()),
                        vFailedSQLStatements));
            }
            // A copy taken before the commit loop removes entries, so the dump can still list
            // every batch and find the failing batch's position.
            List vBackupPendingConnections = new ArrayList(vPendingConnections);
            // Connections are committed in the order their batches ran, and each is removed only
            // after a successful commit. If a commit fails, handleFailedBatch decides whether to
            // stop. For a critical batch it rolls back every connection still pending and throws.
            // For a non-critical batch it rolls back and drops that batch's own entry.
            while (vPendingConnections.size() > 0) {
                // Always takes the head entry. Entries leave only through a successful commit or
                // through handleFailedBatch, which either throws or removes this batch's entry.
                WrappedActiveBatch vWAB = (WrappedActiveBatch) vPendingConnections.get(0);
                try {
                    if (aNonCommitting) {
                        // Non-committing mode rolls every batch back after it has run, yet still
                        // advances the resume index and returns results.
                        vWAB.getConnection().rollback();
                    } else {
                        vWAB.getConnection().commit();
                    }
                    // Set past this batch's index, so a retry caused by a later batch runs neither
                    // this batch nor a non-critical one dropped before it again.
                    aLastSuccessfulBatch.setInteger(aGroupedSQLBatches.indexOf(vWAB.getSQLBatch()) + 1);
                    try {
                        // A release failure is only logged, because the batch is already
                        // committed.
                        vDBConLayer.releaseConnection(vWAB.getConnection(), vWAB.getSQLBatch().getPoolName());
                    } catch (DBConnectionLayerException e) {
                        BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Could not release connection back to pool [" + vWAB.getSQLBatch().getPoolName() + "]: " + e.getMessage());
                    }
                    // It is ok to remove this one, since the rest still stands
                    // if we can commit all
                    vPendingConnections.remove(0);
                } catch (SQLException e) {
                    try {
                        // For a critical batch this rolls back the still-pending connections and
                        // throws SQLBatchException; batches committed before it stay committed.
                        // For a non-critical batch it rolls back and drops this entry, and the
                        // loop goes on with the next one.
                        handleFailedBatch(vWAB.getSQLBatch(), vPendingConnections, vDBConLayer, e);
                    } catch (SQLBatchException e1) {
                        // Dump all batches to help with debugging
                        dumpAllBatchSQL(vBackupPendingConnections, vWAB);
                        throw e1;
                    }
                }
            }
            // Un-group our SQL Statements
            List vTransactionResults = unGroupTransactionResults(aSQLBatches, aGroupedSQLBatches, aTransactionResults);
            // Results come back in the order of aSQLBatches.
            return (toTransactionResultArray(vTransactionResults.toArray()));
        } catch (SQLBatchException e) {
            // A critical batch failure ends the call here and reaches the caller as
            // DBTransactionLayerException. It is not one of the two exceptions the retry loop
            // repeats on.
            String vMessage = "Could not execute SQL Transaction because: " + e.getMessage();
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
            throw new DBTransactionLayerException(vMessage, e);
        }
    }

    /**
     * Casts each element into a typed array; a null input gives null.
     */
    private TransactionResult[] toTransactionResultArray(Object[] aArray) {
        if (aArray == null) {
            return (null);
        }
        TransactionResult[] vArray = new TransactionResult[aArray.length];
        for (int i = 0; i < aArray.length; i++) {
            vArray[i] = (TransactionResult) aArray[i];
        }
        return (vArray);
    }

    /**
     * This method replaces serial fields with the serials previously
     * returned by the referenced SQL statements
     */
    private Object getRealParameter(Object aParameter, List aTransactionResults, List aSerials, List aGroupedSQLBatches, SQLBatch aBatch) throws SerialFieldException {
        // Non-serial parameters pass through unchanged.
        if (!(aParameter instanceof SerialField)) {
            return (aParameter);
        }
        SerialField vSerialField = (SerialField) aParameter;
        // Finds the batch by name, then the statement by name within it; the first batch holding
        // both wins. In the running batch the serial comes from aSerials, which holds only
        // statements already run, so the referenced statement must come earlier. For another
        // batch, the result at that batch's index in aTransactionResults is used, which exists
        // only for batches already run. Example: a field naming statement 'ins' at position 1 of
        // batch 0, read while batch 2 runs, gives element 1 of batch 0's serial array.
        for (int i = 0; i < aGroupedSQLBatches.size(); i++) {
            SQLBatch vSQLBatch = (SQLBatch) aGroupedSQLBatches.get(i);
            if (vSQLBatch.getName().equals(vSerialField.getBatchName())) {
                int vSQLStatementIndex = vSQLBatch.findSQLStatementIndexByName(vSerialField.getSQLCommandName());
                if (vSQLStatementIndex != -1) {
                    if (aGroupedSQLBatches.indexOf(aBatch) == i) {
                        // Specified batch, return serial from current serial
                        // array
                        return (aSerials.get(vSQLStatementIndex));
                    } else {
                        // Different batch, so return the result from the
                        // corresponding TransactionResult array
                        return (((TransactionResult) aTransactionResults.get(i)).getSerials()[vSQLStatementIndex]);
                    }
                }
            }
        }
        // No batch and statement pair matched the field's names.
        throw new SerialFieldException("Could not locate the serial number for the SQL request [" + vSerialField.getSQLCommandName() +
                "] in batch [" + vSerialField.getBatchName() + "]");
    }

    /**
     * Logs the SQL of every batch that had a pending connection when a critical commit failed,
     * using the copy made before commits began. The passed heading prints before the first entry
     * only when the failing batch is not first. The failed heading prints at the failing batch's
     * position. Example: with four batches and a failure at index 2, batches 0 and 1 follow the
     * passed heading, and 2 and 3 follow the failed heading.
     */
    private void dumpAllBatchSQL(List aBackupPendingConnections, WrappedActiveBatch aWAB) {
        int vIndexOfFirstCriticalFailure = aBackupPendingConnections.indexOf(aWAB);
        BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "========== START OF BATCH DUMP ==========");
        for (int i = 0; i < aBackupPendingConnections.size(); i++) {
            if ((i < vIndexOfFirstCriticalFailure) && (i == 0)) {
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "========== DUMP OF PASSED BATCHES ==========");
            } else if (i == vIndexOfFirstCriticalFailure) {
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "========== DUMP OF FAILED BATCHES ==========");
            }
            WrappedActiveBatch vWAB = (WrappedActiveBatch) aBackupPendingConnections.get(i);
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "---------- BATCH START [" + vWAB.getSQLBatch().getName() + "] ----------");
            // Rewinds the statement cursor so that the whole batch is listed.
            vWAB.getSQLBatch().rewindSQLStatement();
            while (vWAB.getSQLBatch().hasNextSQLStatement()) {
                SQLStatement vSQLStatement = vWAB.getSQLBatch().nextSQLStatement();
                try {
                    // Parameters are written into the text as given, through the two-argument
                    // parseSQL. A parse failure is logged and the next statement is still listed.
                    BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "SQL Statement [" + vSQLStatement.getName() + "]: [" + SQLParser.parseSQL(vSQLStatement.getSQL(), vSQLStatement.getParameters()) + "]");
                } catch (Exception e) {
                    BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "SQL Statement [" + vSQLStatement.getName() + "]: [Failed to parse SQL: " + e.getMessage() + "]");
                    // Just keep trying to parse them all
                }
            }
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "---------- BATCH END [" + vWAB.getSQLBatch().getName() + "] ----------");
        }
        BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "========== END OF BATCH DUMP ==========");
    }

    /*****************************************************************************
     * handleFailedSQLStatement code makes use of the following variables:
     *
     * VARIABLE ROLE
     *
     * aSQLStatement Passed in to know exception context
     * aBatch Passed in to know other pertinent details
     * aPendingConnections Rollback and remove last one if required
     * aDBConnectionLayer For database related corrections
     * aException We need the exception to analyse it
     * aFailedSQLStatements Report back to invoker
     * aSQLFailureEntry Used if set
     * aBatchIndex Identify where this entity originated from
     * aSQLStatementIndex Identify which SQL statement failed
     * aSQLQueryDetails Query text reported for critical failures
     *
     * a* = Argument
     *****************************************************************************/
    private void handleFailedSQLStatement(SQLStatement aSQLStatement, SQLBatch aBatch,
                                          List aPendingConnections, DBConnectionLayer aDBConnectionLayer,
                                          Exception aException, List aFailedSQLStatements,
                                          SQLFailureEntry aSQLFailureEntry, int aBatchIndex, int aSQLStatementIndex,
                                          String aSQLQueryDetails)
            throws CriticalSQLStatementFailedException, NonCriticalSQLStatementFailedException, BrokenConnectionException, LockedRowException {

        // Asks the vendor layer whether the exception means a broken connection or a locked row,
        // checked against the current batch's connection, which is the last pending entry. If
        // either check throws its retryable exception, that connection is rolled back, released
        // and removed, and the exception goes up toward the retry loop. A failure of the check
        // itself is only logged.
        try {
            Connection vCon = ((WrappedActiveBatch) aPendingConnections.get(aPendingConnections.size() - 1)).getConnection();
            DBMSIndependentVendorFactory vRDBMS = new DBMSIndependentVendorFactory(aDBConnectionLayer.getDatabaseProductName(aBatch.getPoolName()));
            vRDBMS.getCurrentRDBMSVendor().checkExceptionForBrokenConnection(aException, vCon, aBatch.getPoolName());
            vRDBMS.getCurrentRDBMSVendor().checkExceptionForLockedRow(aException, vCon, aBatch.getPoolName());
        } catch (DBMSVendorException e) {
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "Could not determine whether there is a locked row or broken connection in pool [" + aBatch.getPoolName() + "]: " + e.getMessage());
        } catch (DBConnectionLayerException e) {
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "Could not determine whether there is a locked row or broken connection in pool [" + aBatch.getPoolName() + "]: " + e.getMessage());
        } catch (Exception e) {
            if ((e instanceof BrokenConnectionException) || (e instanceof LockedRowException)) {
                // Must propagate this
                int vIndex = aPendingConnections.size() - 1;
                rollbackBatch(((WrappedActiveBatch) aPendingConnections.get(vIndex)), aDBConnectionLayer);
                aPendingConnections.remove(vIndex);

                if (e instanceof BrokenConnectionException) {
                    throw (BrokenConnectionException) e;
                } else if (e instanceof LockedRowException) {
                    throw (LockedRowException) e;
                }
            } else {
                // Any other exception from the checks is logged with its stack trace, and the
                // failure is then handled as a plain statement failure below.
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "Internal Error: Should catch all non-retry exceptions and handle them before catching Exception in handleFailedSQLStatement() [" + e.getClass().getName() + "]: " + e.getMessage());
                ByteArrayOutputStream vBOS = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(vBOS));
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "Stack Trace: " + vBOS.toString());
            }
        }

        String vErrorMessage = "";
        // Critical messages use the query details, which for normal statements include the
        // filled-in parameters. They also add the message of the chained SQLException when one is
        // present.
        if (aSQLStatement.isCritical()) {
            vErrorMessage = "Error in executing critical SQL statement [" + aSQLQueryDetails + "] in pool [" + aBatch.getPoolName() + "]: " + aException.getMessage() + ((aException instanceof SQLException) ? ("(Detail: " + (((SQLException) aException).getNextException() == null ? "<<Unavailable>>" : ((SQLException) aException).getNextException().getMessage()) + ")") : (""));
        } else {
            vErrorMessage = "Error in executing non-critical SQL statement [" + aSQLStatement.getSQL() + "] in pool [" + aBatch.getPoolName() + "]: " + aException.getMessage() + ". Will roll back current batch and retry it without the problematic SQL statement since it is non-critical";
        }

        BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, vErrorMessage);
        // The current batch's connection is rolled back, released and removed before the caller
        // reruns or abandons the batch, so a rerun takes a fresh connection.
        int vIndex = aPendingConnections.size() - 1;
        rollbackBatch((WrappedActiveBatch) aPendingConnections.get(vIndex), aDBConnectionLayer);
        aPendingConnections.remove(vIndex);

        // Overwritten on each failure, so the entry holds the last failure seen; the batch index
        // is the position in the grouped list.
        if (aSQLFailureEntry != null) {
            aSQLFailureEntry.setBatchID(aBatchIndex);
            aSQLFailureEntry.setSQLStatementID(aSQLStatementIndex);
            aSQLFailureEntry.setSQLStatement(aSQLStatement);
        }
        // Appended after the nulls of the statements that succeeded before it in this run.
        aFailedSQLStatements.add(aSQLStatement);
        // The exception type tells the batch-level caller whether to rerun the batch without this
        // statement or to pass the failure to handleFailedBatch.
        if (aSQLStatement.isCritical()) {
            throw new CriticalSQLStatementFailedException(vErrorMessage, aException);
        } else {
            // We have put the SQL in the failed SQL Statement queue, it should
            // be able to be resumed from here.
            throw new NonCriticalSQLStatementFailedException(vErrorMessage, aException);
        }
    }

    /**
     * This method either throws or returns normally. It returns only for a non-critical batch,
     * after rolling back that batch's own pending connection. The caller then still records a
     * result for that batch.
     */
    private void handleFailedBatch(SQLBatch aBatch, List aPendingConnections, DBConnectionLayer aDBConnectionLayer, Exception aException)
            throws SQLBatchException, BrokenConnectionException, LockedRowException {
        // The failed batch's own pending entry. Index -1 means the connection was already rolled
        // back and removed by handleFailedSQLStatement.
        int vIndex = aPendingConnections.size() - 1;
        // Searches from the end for this batch's pending entry. Example: with pending entries for
        // batches A, B and C and a failure in B, the search stops at index 1.
        while ((vIndex >= 0) && (((WrappedActiveBatch) aPendingConnections.get(vIndex)).getSQLBatch() != aBatch)) {
            vIndex--;
        }
        try {
            // Retryable exceptions from the statement handler are rethrown into the catch below,
            // which rolls back every pending connection before passing them on.
            if (aException instanceof BrokenConnectionException) {
                throw (BrokenConnectionException) aException;
            } else if (aException instanceof LockedRowException) {
                throw (LockedRowException) aException;
            } else {
                // Other failures are checked by the vendor layer against this batch's connection,
                // but only while that connection is still pending.
                if (vIndex >= 0) {
                    Connection vCon = ((WrappedActiveBatch) aPendingConnections.get(vIndex)).getConnection();
                    DBMSIndependentVendorFactory vRDBMS = new DBMSIndependentVendorFactory(aDBConnectionLayer.getDatabaseProductName(aBatch.getPoolName()));
                    vRDBMS.getCurrentRDBMSVendor().checkExceptionForBrokenConnection(aException, vCon, aBatch.getPoolName());
                    vRDBMS.getCurrentRDBMSVendor().checkExceptionForLockedRow(aException, vCon, aBatch.getPoolName());
                }
            }
        } catch (DBMSVendorException e) {
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "Could not determine whether there is a locked row or broken connection in pool [" + aBatch.getPoolName() + "]: " + e.getMessage());
        } catch (DBConnectionLayerException e) {
            BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "Could not determine whether there is a locked row or broken connection in pool [" + aBatch.getPoolName() + "]: " + e.getMessage());
        } catch (Exception e) {
            if ((e instanceof BrokenConnectionException) || (e instanceof LockedRowException)) {
                // Must propagate this
                for (int p = 0; p < aPendingConnections.size(); p++) {
                    // A retryable failure undoes every pending batch, not only this one, since the
                    // retry loop reruns everything from the resume index.
                    rollbackBatch((WrappedActiveBatch) aPendingConnections.get(p), aDBConnectionLayer);
                }
                aPendingConnections.clear();

                if (e instanceof BrokenConnectionException) {
                    throw (BrokenConnectionException) e;
                } else if (e instanceof LockedRowException) {
                    throw (LockedRowException) e;
                }
            } else {
                // Any other exception from the checks is logged with its stack trace and rethrown
                // as RuntimeFailureException.
                String vMessage = "Internal Error: Should catch all non-retry exceptions and handle them before catching Exception in handleFailedBatch() [" + e.getClass().getName() + "]: " + e.getMessage();
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
                ByteArrayOutputStream vBOS = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(vBOS));
                BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, "Stack Trace: " + vBOS.toString());
                throw new RuntimeFailureException(vMessage, e);
            }
        }

        // A critical batch failure rolls back and releases all pending connections, earlier
        // batches included, and aborts the call with SQLBatchException.
        if (aBatch.isCritical()) {
            String vErrorMessage = "Error in executing/committing critical Batch [" + aBatch.getName() + "] in pool [" + aBatch.getPoolName() + "]: " + aException.getMessage();
            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, vErrorMessage);

            for (int p = 0; p < aPendingConnections.size(); p++) {
                rollbackBatch((WrappedActiveBatch) aPendingConnections.get(p), aDBConnectionLayer);
            }
            aPendingConnections.clear();

            throw new SQLBatchException(vErrorMessage, aException);
        } else {
            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Error in executing/committing non-critical Batch [" + aBatch.getName() + "] in pool [" + aBatch.getPoolName() + "]: " + aException.getMessage());
            // A non-critical batch undoes only its own connection, if still pending. The caller
            // then goes on and records the batch's result.
            if (vIndex >= 0) {
                rollbackBatch((WrappedActiveBatch) aPendingConnections.get(vIndex), aDBConnectionLayer);
                aPendingConnections.remove(vIndex);
            }
        }
    }

    /**
     * Rolls back and releases one connection, logging rather than throwing either failure, so
     * cleanup of the other pending connections goes on. Release is attempted even when the
     * rollback fails.
     */
    private void rollbackBatch(WrappedActiveBatch aWrappedBatch, DBConnectionLayer aDBConnectionLayer) {
        try {
            // Here we do not throw any exception, it will be called from an error handler so we add to the error context
            aWrappedBatch.getConnection().rollback();
        } catch (SQLException e1) {
            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Could not roll back transaction in pool [" + aWrappedBatch.getSQLBatch().getPoolName() + "]: " + e1.getMessage());
        }
        try {
            aDBConnectionLayer.releaseConnection(aWrappedBatch.getConnection(), aWrappedBatch.getSQLBatch().getPoolName());
        } catch (DBConnectionLayerException e1) {
            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Could not release connection back to pool [" + aWrappedBatch.getSQLBatch().getPoolName() + "]: " + e1.getMessage());
        }
    }

    /**
     * Maps results from grouped order back to the caller's order, and the three lists must be the
     * same size. Each grouped batch's index in aSQLBatches is where its result goes. The copy
     * serves only to give the list the right size for set().
     */
    private List unGroupTransactionResults(List aSQLBatches, List aGroupedSQLBatches, List aTransactionResults) throws DBTransactionLayerException {
        List vUnGroupedTransactionResults = new ArrayList(aTransactionResults);
        if ((aSQLBatches.size() != aGroupedSQLBatches.size()) || (aSQLBatches.size() != aTransactionResults.size())) {
            throw new DBTransactionLayerException("Internal Consistency Error: The dimensions of SQLBatches, GroupedSQLBatches and TransactionResults are different");
        }

        for (int i = 0; i < aTransactionResults.size(); i++) {
            int vOriginalIndex = aSQLBatches.indexOf(aGroupedSQLBatches.get(i));
            vUnGroupedTransactionResults.set(vOriginalIndex, aTransactionResults.get(i));
        }
        return (vUnGroupedTransactionResults);
    }

    private List groupSQLBatches(List aSQLBatches) {
        // SQL Batches are not grouped; the original list is returned
        return (aSQLBatches);
    }

    /**
     * Thrown by handleFailedSQLStatement for a failed critical statement; the batch-level catch
     * passes it to handleFailedBatch.
     */
    class CriticalSQLStatementFailedException extends NestedException {
        public CriticalSQLStatementFailedException(String aMessage) {
            super(aMessage);
        }
        public CriticalSQLStatementFailedException(String aMessage, Throwable aRootCause) {
            super(aMessage, aRootCause);
        }
    }

    /**
     * Signals that the current batch's connection was rolled back and the batch should be rerun
     * without the failed non-critical statement.
     */
    class NonCriticalSQLStatementFailedException extends NestedException {
        public NonCriticalSQLStatementFailedException(String aMessage) {
            super(aMessage);
        }
        public NonCriticalSQLStatementFailedException(String aMessage, Throwable aRootCause) {
            super(aMessage, aRootCause);
        }
    }

    /**
     * Pairs a batch with its open connection while the batch waits for commit or rollback.
     */
    class WrappedActiveBatch {
        private SQLBatch mSQLBatch;
        private Connection mConnection;
        public WrappedActiveBatch(SQLBatch aSQLBatch, Connection aConnection) {
            mSQLBatch = aSQLBatch;
            mConnection = aConnection;
        }

        public SQLBatch getSQLBatch() {
            return (mSQLBatch);
        }
        public Connection getConnection() {
            return (mConnection);
        }
    }
}
