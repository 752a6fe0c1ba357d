/*
 * Tests the DBLayer of the "Test" application against TestPool in three groups. The query group
 * covers plain, scalar, prepared, IN-list and callback forms. The transaction group covers
 * non-committing, failing, serial-linked and stream-carrying batches, and the stored procedure
 * group covers text calls, out parameters, result sets and failures. Before each test, setUp
 * registers the configuration, looks up the layer and resets test_table to the same three rows, so
 * every count asserted below starts from that state. Each test calls one job on the layer and then
 * checks its result or reads the table back with a query.
 */
package net.za.pwnconsulting.dblayer;

import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.query.DBQueryLayerException;
import net.za.pwnconsulting.dblayer.query.SQLQueryCallback;
import net.za.pwnconsulting.dblayer.sproc.DBStoredProcLayerException;
import net.za.pwnconsulting.dblayer.sproc.JavaJDBCTypeConversionException;
import net.za.pwnconsulting.dblayer.sproc.StoredProcCall;
import net.za.pwnconsulting.dblayer.sproc.StoredProcParameter;
import net.za.pwnconsulting.dblayer.sproc.StoredProcResult;
import net.za.pwnconsulting.dblayer.trans.DBTransactionLayerException;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLFailureEntry;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.dblayer.trans.TransactionResult;
import net.za.pwnconsulting.dblayer.trans.support.AsciiStreamField;
import net.za.pwnconsulting.dblayer.trans.support.BinaryStreamField;
import net.za.pwnconsulting.dblayer.trans.support.SerialField;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

/**
 * The query, transaction and stored procedure jobs of the DBLayer of the "Test" application, on
 * test_table holding (1, A, 1.5), (2, B, 2.5) and (3, C, null).
 */
public class DBLayerJobsTest extends TestCase
{
    /**
     * The layer of the "Test" application, fetched again by setUp before each test.
     */
    private DBLayer mDBLayer;

    protected void setUp()
    {
        // Registers j2ee-app.xml under "Test" so that the lookup on the next line can find its
        // DBLayer.
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration( "/properties/j2ee-app.xml", "Test" );
        mDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer( "Test" );
        // Deleting before inserting leaves exactly the three rows whatever earlier tests left
        // behind, which the row counts of 3 below rely on.
        mDBLayer.submitTransaction( new SQLStatement( "delete from test_table", null, false ), "TestPool" );
        mDBLayer.submitTransaction( new SQLStatement( "insert into test_table values (1,'A',1.5),(2,'B',2.5),(3,'C',null)", null, false ), "TestPool" );
    }

    /** Rows come back as maps keyed by column name or alias. */
    public void testQueryDatabase()
    {
        // The alias "a" becomes the map key for alpha, while beta keeps its column name; the one ?
        // is bound to 2, so only the row (2, B, 2.5) matches.
        List vRows = mDBLayer.queryDatabase( "select alpha as a, beta from test_table where alpha = ?", new Object[] { new Integer( 2 ) }, "TestPool" );
        assertEquals( 1, vRows.size() );
        assertEquals( new Integer( 2 ), ( (Map) vRows.get( 0 ) ).get( "a" ) );
        assertEquals( "B", ( (Map) vRows.get( 0 ) ).get( "beta" ) );
    }

    /** A scalar query gives the value of its one row and refuses a result of several rows. */
    public void testQueryDatabaseScalar()
    {
        // alpha = 3 selects the single row (3, C, null), and its beta comes back as the bare
        // value.
        assertEquals( "C", mDBLayer.queryDatabaseScalar( "select beta from test_table where alpha = ?", new Object[] { new Integer( 3 ) }, "TestPool" ) );
        try
        {
            // Without a where clause all three rows come back, which the scalar form must refuse.
            mDBLayer.queryDatabaseScalar( "select beta from test_table", null, "TestPool" );
            fail( "A result of several rows was accepted" );
        }
        catch( DBQueryLayerException e )
        {
            assertTrue( e.getMessage().indexOf( "vector data" ) != -1 );
        }
    }

    /** A prepared query binds its parameters instead of substituting them. */
    public void testQueryDatabasePrepared()
    {
        // The second value reads like SQL text; bound as a parameter it only matches a beta
        // literally equal to it, so only row 2 matches, whereas substituted into the text its or
        // 'x' = 'x' would match all three rows.
        List vRows = mDBLayer.queryDatabasePrepared( "select alpha from test_table where beta = ? or beta = ?", new Object[] { "B", "x' or 'x' = 'x" }, "TestPool" );
        assertEquals( 1, vRows.size() );
        assertEquals( new Integer( 2 ), ( (Map) vRows.get( 0 ) ).get( "alpha" ) );
    }

    /** The in () of a query is filled from a list, in the row and the scalar form, also after a function's (). */
    public void testQueryDatabaseUsingIn()
    {
        // The empty () is filled from the list A, C; rows 1 and 3 match, and order by alpha puts 3
        // at index 1.
        List vRows = mDBLayer.queryDatabaseUsingIn( "select alpha from test_table where beta in () order by alpha", null, new Object[] { "A", "C" }, "TestPool" );
        assertEquals( 2, vRows.size() );
        assertEquals( new Integer( 3 ), ( (Map) vRows.get( 1 ) ).get( "alpha" ) );
        // The ? takes the ordinary parameter 1 and the () takes the list 1, 2, 3; alpha > 1 leaves
        // 2 and 3, so count(*) gives 2 as a Long.
        assertEquals( new Long( 2 ), mDBLayer.queryDatabaseScalarUsingIn( "select count(*) from test_table where alpha > ? and alpha in ()", new Object[] { new Integer( 1 ) }, new Object[] { new Integer( 1 ), new Integer( 2 ), new Integer( 3 ) }, "TestPool" ) );
        // The () of pi() must be left alone and only the later in () filled; alpha 1 and 3 are
        // both below pi, so the count is 2.
        assertEquals( new Long( 2 ), mDBLayer.queryDatabaseScalarUsingIn( "select count(*) from test_table where alpha < pi() and alpha in ()", null, new Object[] { new Integer( 1 ), new Integer( 3 ) }, "TestPool" ) );
    }

    /** Every row reaches the callback, then its finalisation. */
    public void testQueryDatabaseUsingCallback()
    {
        // An array so that the anonymous callback can change it: slot 0 counts rows, slot 1 copies
        // that count at finalisation.
        final int[] vCounts = new int[2];
        mDBLayer.queryDatabaseUsingCallback( "select alpha from test_table", null, "TestPool", new SQLQueryCallback()
        {
            public void handleRow( ResultSet pRow )
            {
                vCounts[0]++;
            }

            public void finalisation()
            {
                // vCounts[1] ends at 3 only if finalisation ran after all three handleRow calls.
                vCounts[1] = vCounts[0];
            }
        } );
        assertEquals( 3, vCounts[1] );
    }

    /** A non-committing transaction runs its statements, then rolls them back. */
    public void testNonCommittingTransaction()
    {
        SQLBatch vBatch = new SQLBatch( "NonCommitting", true, "TestPool" );
        vBatch.addSQLStatement( new SQLStatement( "delete from test_table", null, false ) );
        // The delete reports 3 rows affected, yet the query after it still finds 3, so its work
        // was not kept.
        assertEquals( new Integer( 3 ), mDBLayer.submitTransaction( vBatch, true ).getRowsAffected()[0] );
        assertEquals( 3, mDBLayer.queryDatabase( "select alpha from test_table", null, "TestPool" ).size() );
    }

    /** A failed statement is recorded with its batch index, its index in the batch and itself. */
    public void testSQLFailureEntry()
    {
        SQLBatch vBatch = new SQLBatch( "Failing", true, "TestPool" );
        // Inserts into test_table1 rather than test_table, so this second statement fails after
        // the first one succeeds.
        SQLStatement vBad = new SQLStatement( "insert into test_table1 values (1)", null, false );
        vBatch.addSQLStatement( new SQLStatement( "insert into test_table values (4,'D',null)", null, false ) );
        vBatch.addSQLStatement( vBad );
        // Filled in by submitTransaction when a statement fails, and then read in the catch block.
        SQLFailureEntry vEntry = new SQLFailureEntry();
        try
        {
            mDBLayer.submitTransaction( vBatch, vEntry );
            fail( "The critical statement did not fail the transaction" );
        }
        catch( DBTransactionLayerException e )
        {
            // Batch 0 because this is the only batch, and statement 1 because the failing
            // statement was added second, counting from 0.
            assertEquals( 0, vEntry.getBatchID() );
            assertEquals( 1, vEntry.getSQLStatementID() );
            // assertSame shows that the entry holds the very statement object that was added.
            assertSame( vBad, vEntry.getSQLStatement() );
        }
    }

    /** A SerialField takes the serial of a named statement of the same batch or of an earlier one. */
    public void testSerialField() throws Exception
    {
        SQLBatch vParents = new SQLBatch( "Parents", true, "TestPool" );
        // The extra arguments name this statement "parent" and give it the sequence
        // test_serial_seq, so the SerialFields below can find its serial.
        vParents.addSQLStatement( new SQLStatement( "insert into test_serial (name) values (?)", new Object[] { "parent" }, true, "parent", true, "test_serial_seq" ) );
        // This SerialField refers to a statement of its own batch, "Parents".
        vParents.addSQLStatement( new SQLStatement( "insert into test_serial (name, parent_id) values (?, ?)", new Object[] { "sibling", new SerialField( "Parents", "parent" ) }, false ) );
        SQLBatch vChildren = new SQLBatch( "Children", true, "TestPool" );
        // This one refers to the earlier batch "Parents", so both batches go in one call with
        // Parents first.
        vChildren.addSQLStatement( new SQLStatement( "insert into test_serial (name, parent_id) values (?, ?)", new Object[] { "child", new SerialField( "Parents", "parent" ) }, false ) );
        TransactionResult[] vResults = mDBLayer.submitTransaction( Arrays.asList( new Object[] { vParents, vChildren } ) );
        // Serial of statement 0 of batch 0, the parent row.
        Integer vSerial = vResults[0].getSerials()[0];
        assertEquals( vSerial, mDBLayer.queryDatabaseScalar( "select id from test_serial where name = 'parent' and id = ?", new Object[] { vSerial }, "TestPool" ) );
        // Both the sibling and the child point at the parent, giving a count of 2.
        assertEquals( new Long( 2 ), mDBLayer.queryDatabaseScalar( "select count(*) from test_serial where parent_id = ?", new Object[] { vSerial }, "TestPool" ) );
    }

    /** A skipped non-critical statement keeps its index, so a later SerialField finds its serial. */
    public void testSkippedNonCriticalStatement() throws Exception
    {
        SQLBatch vBatch = new SQLBatch( "Mixed", true, "TestPool" );
        // Named "bad2" and non-critical, so its failure is recorded without failing the batch.
        SQLStatement vBad = new SQLStatement( "insert into no_such_table values (1)", null, false, "bad2", false );
        vBatch.addSQLStatement( vBad );
        vBatch.addSQLStatement( new SQLStatement( "insert into test_serial (name) values (?)", new Object[] { "Root2" }, true, "root2", true, "test_serial_seq" ) );
        vBatch.addSQLStatement( new SQLStatement( "insert into test_serial (name, parent_id) values (?, ?)", new Object[] { "Leaf2", new SerialField( "Mixed", "root2" ) }, false ) );
        TransactionResult vResult = mDBLayer.submitTransaction( vBatch );
        // The root's serial is read at index 1, not 0: the failed statement keeps index 0.
        Integer vSerial = vResult.getSerials()[1];
        assertEquals( vSerial, mDBLayer.queryDatabaseScalar( "select parent_id from test_serial where name = 'Leaf2' and parent_id = ?", new Object[] { vSerial }, "TestPool" ) );
        // The failed statement itself is reported in the result's list of failed statements.
        assertSame( vBad, vResult.getFailedSQLStatements().get( 0 ) );
    }

    /** Stream fields are read into a prepared statement as text and as bytes. */
    public void testStreamFields()
    {
        // setUp resets only test_table, so test_stream is emptied here, leaving the inserted row
        // as the only one read below.
        mDBLayer.submitTransaction( new SQLStatement( "delete from test_stream", null, false ), "TestPool" );
        // Includes 0 and (byte) 255, the two ends of the unsigned byte range, which must both
        // survive the round trip.
        byte[] vBytes = { 0, 1, 2, (byte) 255 };
        // The lengths match the streams: "streamed" has 8 characters and vBytes holds 4 bytes.
        mDBLayer.submitTransaction( new SQLStatement( "insert into test_stream values (?, ?, ?)", new Object[] { new Integer( 1 ),
            new AsciiStreamField( new ByteArrayInputStream( "streamed".getBytes() ), 8 ), new BinaryStreamField( new ByteArrayInputStream( vBytes ), 4 ) },
            false, "stream", true, null, true ), "TestPool" );
        Map vRow = (Map) mDBLayer.queryDatabase( "select text_value, binary_value from test_stream", null, "TestPool" ).get( 0 );
        assertEquals( "streamed", vRow.get( "text_value" ) );
        // The binary column is read back as a byte[], and Arrays.equals compares its contents.
        assertTrue( Arrays.equals( vBytes, (byte[]) vRow.get( "binary_value" ) ) );
    }

    /** A stored procedure call given as text runs on the pool. */
    public void testExecuteStoredProcedureText()
    {
        // Passes as long as the call throws nothing; no result is checked.
        mDBLayer.executeStoredProcedure( "call test_rows()", "TestPool" );
    }

    /** A StoredProcCall gives back its out parameters and its result sets. */
    public void testExecuteStoredProcedureCall()
    {
        StoredProcCall vCall = new StoredProcCall( "call test_double(?, ?)", "TestPool", new XLayerProperties() );
        // Indexes 0 and 1 place the values at the two placeholders; the out value 0 is replaced by
        // 21 doubled.
        vCall.setParameters( Arrays.asList( new StoredProcParameter( new Integer( 21 ), 0 ), new StoredProcParameter( new Integer( 0 ), 1 ) ) );
        // Entry 0 of the out parameters holds 42 after the call.
        assertEquals( new Integer( 42 ), ( (StoredProcParameter) mDBLayer.executeStoredProcedure( vCall ).getOutParameters().get( 0 ) ).getParameterValue() );
        StoredProcResult vResult = mDBLayer.executeStoredProcedure( new StoredProcCall( "call test_rows()", "TestPool", new XLayerProperties() ) );
        // Each result set comes back as a list of row maps; test_rows yields the three rows of
        // test_table, with C as the third.
        List vRows = (List) vResult.getResultSets().get( 0 );
        assertEquals( 3, vRows.size() );
        assertEquals( "C", ( (Map) vRows.get( 2 ) ).get( "beta" ) );
    }

    /** A parameter of a Java type without a JDBC type is refused. */
    public void testStoredProcedureUnsupportedType()
    {
        StoredProcCall vCall = new StoredProcCall( "call test_double(?, ?)", "TestPool", new XLayerProperties() );
        // A plain Object has no JDBC type, so its parameter cannot be converted.
        vCall.setParameters( Arrays.asList( new StoredProcParameter( new Integer( 21 ), 0 ), new StoredProcParameter( new Object(), 1 ) ) );
        try
        {
            mDBLayer.executeStoredProcedure( vCall );
            fail( "An unsupported parameter type was accepted" );
        }
        catch( DBStoredProcLayerException e )
        {
            // The conversion failure arrives as the cause of the stored procedure layer exception.
            assertTrue( e.getCause() instanceof JavaJDBCTypeConversionException );
        }
    }

    /** A call that fails after the procedure wrote (an out parameter of the wrong type) keeps none of its work. */
    public void testStoredProcedureFailureRollsBack()
    {
        StoredProcCall vCall = new StoredProcCall( "call test_add_row(?, ?)", "TestPool", new XLayerProperties() );
        // "text" is a String where the out parameter needs another type, so the call fails after
        // the procedure has added row 4.
        vCall.setParameters( Arrays.asList( new StoredProcParameter( new Integer( 4 ), 0 ), new StoredProcParameter( "text", 1 ) ) );
        try
        {
            mDBLayer.executeStoredProcedure( vCall );
            fail( "An out parameter of the wrong type was accepted" );
        }
        catch( DBStoredProcLayerException e )
        {
            // The table still holds 3 rows, so the row that the procedure added was not kept.
            assertEquals( 3, mDBLayer.queryDatabase( "select alpha from test_table", null, "TestPool" ).size() );
        }
    }
}
