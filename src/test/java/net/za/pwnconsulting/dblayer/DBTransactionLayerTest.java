/*
 * JUnit 3 tests for how the DB layer commits SQL batches when some statements or batches fail,
 * judged by how many rows test_table holds afterwards. The constructor loads the "Test"
 * configuration and stores the DB layer in mDBLayer, which every helper and test uses. Each prep
 * helper first empties test_table with a standalone delete, then builds one or more SQLBatch
 * objects whose flags mark the batch or single statements as critical or not, and submits them;
 * the test then counts rows with a select. The expected counts depend on every insert into
 * test_table1, test_table2 or test_table3 failing. Because each scenario starts from a delete, the
 * results do not depend on the order in which JUnit runs the tests.
 */
package net.za.pwnconsulting.dblayer;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.trans.DBTransactionLayerException;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.dblayer.trans.TransactionResult;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;

public class DBTransactionLayerTest
    extends TestCase
{
    /**
     * Set by getDBLayer from the constructor; JUnit 3 builds a fresh instance for each test
     * method, so the configuration is loaded again for every test.
     */
    private DBLayer mDBLayer;

    /**
     * Loading happens in the constructor rather than in setUp, so a configuration failure shows up
     * while TestSuite is building the instances, before any test body runs.
     */
    public DBTransactionLayerTest(String pName)
                           throws ApplicationContextLocatorException,
                                  BeanFactoryException,
                                  ConfigurationException
    {
        super(pName);
        getDBLayer();
    }

    /**
     * Baseline: one critical batch of four valid inserts (alpha 1 to 4), so a successful commit
     * leaves exactly four rows.
     */
    private void prepDataCritBatchCritSQLOK()
            throws DBLayerException
    {
        // The batch is built before the delete but submitted after it; the delete goes in as its
        // own submission, so the batch starts on an empty table.
        SQLBatch vBatch = new SQLBatch("Critical", true, "TestPool");

        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",
                                                    null, false), "TestPool");

        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(1), "A",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(2), "B",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(3), "C",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(4), "D",
                                                               null }, false));
        
        mDBLayer.submitTransaction(vBatch);
        
    }
    
    /**
     * Same four rows, but the second insert targets test_table1 and is a critical statement in a
     * critical batch, so the whole batch is expected to fail with DBTransactionLayerException and
     * leave nothing behind.
     */
    private void prepDataCritBatchCritSQLOneBad()
            throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("Critical", true, "TestPool");

        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",
                                                    null, false), "TestPool");

        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(1), "A",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",
                                                new Object[] { new Integer(2), "B",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(3), "C",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(4), "D",
                                                               null }, false));
        
        mDBLayer.submitTransaction(vBatch);
        
    }
    
    /**
     * The failing insert uses the longer constructor, named NonCrit and marked non-critical, so
     * the batch is expected to commit the other three rows (alpha 1, 3 and 4).
     */
    private void prepDataCritBatchNonCritSQLOneBad()
            throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("Critical", true, "TestPool");

        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",
                                                    null, false), "TestPool");

        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(1), "A",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",
                                                new Object[] { new Integer(2), "B",
                                                               null }, false,
                                                               "NonCrit", false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(3), "C",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(4), "D",
                                                               null }, false));
        
        mDBLayer.submitTransaction(vBatch);
        
    }
    
    /**
     * Three non-critical failures, each with its own name, interleaved with good inserts. Alpha 4
     * is inserted twice, so the expected four rows (1, 3, 4, 4) assume test_table accepts the
     * duplicate.
     */
    private void prepDataCritBatchNonCritSQLThreeBad()
            throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("Critical", true, "TestPool");

        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",
                                                    null, false), "TestPool");

        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(1), "A",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",
                                                new Object[] { new Integer(2), "B",
                                                               null }, false, "NonCrit1", false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table2 values (?,?,?)",
                                                new Object[] { new Integer(2), "B",
                                                               null }, false, "NonCrit2", false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(3), "C",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table3 values (?,?,?)",
                                                new Object[] { new Integer(2), "B",
                                                               null }, false, "NonCrit3", false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(4), "D",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(4), "D",
                                                               null }, false));
        
        mDBLayer.submitTransaction(vBatch);
        
    }
    
    /**
     * A non-critical batch whose critical insert fails, followed by a critical batch of five rows
     * (alpha 5 to 9) in the same submission. The first batch is expected to vanish whole, leaving
     * only those five rows.
     */
    private void prepDataNonCritBatchCritSQLOneBad()
            throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("NonCritical", false, "TestPool");

        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",
                                                    null, false), "TestPool");

        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(1), "A",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",
                                                new Object[] { new Integer(2), "B",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(3), "C",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(4), "D",
                                                               null }, false));

        SQLBatch vBatch2 = new SQLBatch("Critical", true, "TestPool");

        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(5), "E",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(6), "F",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(7), "G",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(8), "H",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(9), "I",
                                                                null }, false));
        
        // Both batches go in one submission, the non-critical one first.
        mDBLayer.submitTransaction(Arrays.asList(new Object[]{vBatch, vBatch2}));
        
    }
    
    /**
     * As above, except that the failing insert is itself non-critical, so only that one statement
     * is dropped: 3 rows from the first batch plus 5 from the second give the 8 the test expects.
     */
    private void prepDataNonCritBatchNonCritSQLOneBad()
            throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("NonCritical", false, "TestPool");

        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",
                                                    null, false), "TestPool");

        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(1), "A",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",
                                                new Object[] { new Integer(2), "B",
                                                               null }, false, "NonCritical", false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(3), "C",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(4), "D",
                                                               null }, false));

        SQLBatch vBatch2 = new SQLBatch("Critical", true, "TestPool");

        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(5), "E",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(6), "F",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(7), "G",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(8), "H",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(9), "I",
                                                                null }, false));
        
        mDBLayer.submitTransaction(Arrays.asList(new Object[]{vBatch, vBatch2}));
        
    }
    
    /**
     * The critical batch comes first and fails on a critical statement. The test expects the
     * exception and zero rows, so the five inserts of the non-critical batch after it must not
     * survive either.
     */
    private void prepDataTwoCritBatchCritSQLOneBad()
            throws DBLayerException
    {
        SQLBatch vBatch = new SQLBatch("Critical", true, "TestPool");

        mDBLayer.submitTransaction(new SQLStatement("delete from test_table",
                                                    null, false), "TestPool");

        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(1), "A",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table1 values (?,?,?)",
                                                new Object[] { new Integer(2), "B",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(3), "C",
                                                               null }, false));
        vBatch.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                new Object[] { new Integer(4), "D",
                                                               null }, false));

        SQLBatch vBatch2 = new SQLBatch("NonCritical", false, "TestPool");

        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(5), "E",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(6), "F",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(7), "G",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(8), "H",
                                                                null }, false));
        vBatch2.addSQLStatement(new SQLStatement("insert into test_table values (?,?,?)",
                                                 new Object[] { new Integer(9), "I",
                                                                null }, false));
        
        mDBLayer.submitTransaction(Arrays.asList(new Object[]{vBatch, vBatch2}));
        
    }
    
    /**
     * Adds the basic configuration from /properties/j2ee-app.xml under the name Test, then asks a
     * new locator's context for the DB layer of that same name, so the add has to come before the
     * lookup.
     */
    void getDBLayer()
              throws ConfigurationException,
                     BeanFactoryException,
                     ApplicationContextLocatorException
    {
        new ApplicationContextLocator().
        getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml",
                                                      "Test");
        mDBLayer = new ApplicationContextLocator().
                             getApplicationContext().getDBLayer("Test");
    }

    public void testAllOK()
    {
        // There is no throws clause: any exception from the prep or the query escapes, and JUnit
        // reports the test as an error rather than a failure.
        prepDataCritBatchCritSQLOK();
        String     vSQL = "select alpha,beta,gamma from test_table";
        List vRes = mDBLayer.queryDatabase(vSQL, null, "TestPool");
        // Four valid inserts after the delete: alpha 1, 2, 3 and 4.
        assertEquals(4, vRes.size());
    }

    public void testOneBad()
    {
        try
        {
            prepDataCritBatchCritSQLOneBad();
        }
        catch (DBTransactionLayerException e)
        {
            // Only a DBTransactionLayerException counts as the expected outcome; other exceptions
            // escape. The table must be empty, meaning the good inserts of 1, 3 and 4 were undone
            // along with the failing one.
            String     vSQL = "select alpha,beta,gamma from test_table";
            List vRes = mDBLayer.queryDatabase(vSQL, null, "TestPool");
            assertEquals(0, vRes.size());
            return;
        }
        // Reached only if the submit did not throw, which this test treats as a failure.
        assertTrue(false);
    }

    public void testOneBadNonCritSQL()
    {
        prepDataCritBatchNonCritSQLOneBad();
        String     vSQL = "select alpha,beta,gamma from test_table";
        List vRes = mDBLayer.queryDatabase(vSQL, null, "TestPool");
        // Rows 1, 3 and 4 remain; the non-critical insert into test_table1 is the only statement
        // lost.
        assertEquals(3, vRes.size());
    }

    public void testThreeBadNonCritSQL()
    {
        prepDataCritBatchNonCritSQLThreeBad();
        String     vSQL = "select alpha,beta,gamma from test_table";
        List vRes = mDBLayer.queryDatabase(vSQL, null, "TestPool");
        // Rows 1, 3, 4 and 4 again remain; all three failing inserts were non-critical, so none of
        // them costs the batch its good rows.
        assertEquals(4, vRes.size());
    }

    public void testOneBadNonCritBatchCritSQLOneBad()
    {
        prepDataNonCritBatchCritSQLOneBad();
        String     vSQL = "select alpha,beta,gamma from test_table";
        List vRes = mDBLayer.queryDatabase(vSQL, null, "TestPool");
        // Only the second batch's rows 5 to 9 remain. The non-critical first batch is rolled back
        // whole, yet its failure does not stop the critical batch after it.
        assertEquals(5, vRes.size());
    }

    public void testOneBadNonCritBatchNonCritSQLOneBad()
    {
        prepDataNonCritBatchNonCritSQLOneBad();
        String     vSQL = "select alpha,beta,gamma from test_table";
        List vRes = mDBLayer.queryDatabase(vSQL, null, "TestPool");
        // 3 surviving rows from the first batch plus 5 from the second.
        assertEquals(8, vRes.size());
    }

    public void testTwoCritBatchCritSQLOneBad()
    {
        try
        {
            prepDataTwoCritBatchCritSQLOneBad();
        }
        catch (DBTransactionLayerException e)
        {
            String     vSQL = "select alpha,beta,gamma from test_table";
            List vRes = mDBLayer.queryDatabase(vSQL, null, "TestPool");
            // Zero rows even though the second batch is non-critical: the failure of the critical
            // batch before it takes the whole submission down.
            assertEquals(0, vRes.size());
            return;
        }
        // Reached only when the failing critical batch raised no exception.
        assertTrue(false);
    }

    /**
     * A non-critical batch that fails, in a critical statement or in its commit, rolls back only
     * itself: the critical batches before and after it keep their rows.
     */
    public void testNonCritBatchesFailBetweenCritBatches()
    {
        // Every batch here writes inline literals, so each statement is given null parameters.
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
        SQLBatch vFirst = new SQLBatch("First", true, "TestPool");
        vFirst.addSQLStatement(new SQLStatement("insert into test_table values (1,'A',null)", null, false));
        SQLBatch vBadSQL = new SQLBatch("BadSQL", false, "TestPool");
        vBadSQL.addSQLStatement(new SQLStatement("insert into test_table1 values (2,'B',null)", null, false));
        // The deferred unique check fails at the commit
        SQLBatch vBadCommit = new SQLBatch("BadCommit", false, "TestPool");
        // The table lives only inside this batch's transaction, so nothing of it remains for the
        // Last batch or for later runs.
        vBadCommit.addSQLStatement(new SQLStatement("create temp table test_deferred (id integer unique deferrable initially deferred) on commit drop", null, false));
        // The insert of the duplicate itself succeeds; the failure is left for the commit, which
        // makes this a commit-time failure rather than a statement failure.
        vBadCommit.addSQLStatement(new SQLStatement("insert into test_deferred values (3), (3)", null, false));
        SQLBatch vLast = new SQLBatch("Last", true, "TestPool");
        vLast.addSQLStatement(new SQLStatement("insert into test_table values (4,'D',null)", null, false));
        // Four batches in one submission: First and Last are critical, and the two between them
        // are non-critical.
        mDBLayer.submitTransaction(Arrays.asList(new Object[]{vFirst, vBadSQL, vBadCommit, vLast}));
        // Rows 1 and 4. Neither non-critical failure removes First's row or stops Last from
        // running, and the submit is expected not to throw.
        assertEquals(2, mDBLayer.queryDatabase("select alpha from test_table", null, "TestPool").size());
    }

    /**
     * Each serializable batch inserts its row while the other's is absent, so the second commit
     * fails once; the retry runs only that batch, which then inserts nothing.
     */
    public void testLockedRowInLaterCommit()
    {
        mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
        // Both critical batches share this object, which gives them the JDBC serializable
        // isolation level.
        XLayerProperties vSerializable = new XLayerProperties(true, Connection.TRANSACTION_SERIALIZABLE);
        // A non-critical batch that fails on test_table1. It sits first in the list, so it still
        // takes slot 0 of the results.
        SQLBatch vDropped = new SQLBatch("Dropped", false, "TestPool");
        vDropped.addSQLStatement(new SQLStatement("insert into test_table1 values (1,'A',null)", null, false));
        SQLBatch vFirst = new SQLBatch("First", true, "TestPool", vSerializable);
        // Inserts alpha 1 only while no alpha 2 row exists, and the next batch mirrors this. Under
        // serializable isolation each can read the other's row as absent, so both commits cannot
        // stand.
        vFirst.addSQLStatement(new SQLStatement("insert into test_table select 1,'A',null where not exists (select 1 from test_table where alpha = 2)", null, false));
        SQLBatch vSecond = new SQLBatch("Second", true, "TestPool", vSerializable);
        vSecond.addSQLStatement(new SQLStatement("insert into test_table select 2,'B',null where not exists (select 1 from test_table where alpha = 1)", null, false));
        // The results are read as one TransactionResult per submitted batch in list order: index 0
        // is Dropped, 1 is First and 2 is Second.
        TransactionResult[] vResults = mDBLayer.submitTransaction(Arrays.asList(new Object[]{vDropped, vFirst, vSecond}));
        // Second's only statement reports 0 rows: by the time of the retry, First has committed
        // alpha 1, so the not-exists check is false and nothing is inserted.
        assertEquals(new Integer(0), vResults[2].getRowsAffected()[0]);
        // Only First's alpha 1 remains.
        assertEquals(1, mDBLayer.queryDatabase("select alpha from test_table", null, "TestPool").size());
    }

    /**
     * Collects every public test method of this class; JUnit runs each one on its own instance.
     */
    public static Test suite()
    {
        return new TestSuite(DBTransactionLayerTest.class);
    }

    public static void main(String[] args)
    {
        // Runs the suite with the text runner, which prints the results to the console.
        TestRunner.run(suite());
    }
}
