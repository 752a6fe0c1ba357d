/*
 * Demonstrates the DBLayer of the "Test" application by running its main calls in order and
 * printing each result. It registers the configuration, fetches the layer, then replaces the rows
 * of test_table in one batch transaction. It then queries those rows back, runs a cached aggregate
 * query and calls a stored procedure. The later queries expect the two rows the batch inserts.
 */
package net.za.pwnconsulting.dblayer;

import java.util.Arrays;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.dblayer.sproc.StoredProcCall;
import net.za.pwnconsulting.dblayer.sproc.StoredProcParameter;
import net.za.pwnconsulting.dblayer.sproc.StoredProcResult;
import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

/**
 * A short example: loads the "Test" application, runs a transaction, a query, a cached query and
 * a stored procedure on TestPool and prints what came back.
 */
public class DBLayerExample
{
    public static void main( String[] args )
    {
        // The configuration is added before getDBLayer is asked for the layer of the same
        // application name.
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration( "/properties/j2ee-app.xml", "Test" );
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer( "Test" );

        SQLBatch vBatch = new SQLBatch( "Example", true, "TestPool" );
        // Deleting first lets the two inserts leave only rows 1 and 2, whatever the table held
        // before.
        vBatch.addSQLStatement( new SQLStatement( "delete from test_table", null, false ) );
        vBatch.addSQLStatement( new SQLStatement( "insert into test_table values (?,?,?)", new Object[] { new Integer( 1 ), "One", new Double( 1.5 ) }, false ) );
        vBatch.addSQLStatement( new SQLStatement( "insert into test_table values (?,?,?)", new Object[] { new Integer( 2 ), "Two", new Double( 2.5 ) }, false ) );
        System.out.println( "Transaction rows affected: " + Arrays.asList( vDBLayer.submitTransaction( vBatch ).getRowsAffected() ) );

        // Both inserted rows have alpha above 0, so they come back ordered 1 then 2.
        System.out.println( "Query: " + vDBLayer.queryDatabase( "select alpha, beta, gamma from test_table where alpha > ? order by alpha", new Object[] { new Integer( 0 ) }, "TestPool" ) );

        // Dropping TestPool's cached data first keeps the cached query from answering with rows
        // cached before the batch ran.
        vDBLayer.getDBDataCache().invalidateAllCaches( "TestPool" );
        // With gamma values 1.5 and 2.5 this is expected to give one row: count 2, sum 4.0.
        System.out.println( "Cached query: " + vDBLayer.queryDatabaseCached( "select count(*), sum(gamma) from test_table", null, "TestPool" ) );

        StoredProcCall vCall = new StoredProcCall( "call test_double(?, ?)", "TestPool", new XLayerProperties() );
        // The two parameters fill the two placeholders of the call, in list order.
        vCall.setParameters( Arrays.asList( new StoredProcParameter( new Integer( 21 ), 0 ), new StoredProcParameter( new Integer( 0 ), 1 ) ) );
        StoredProcResult vResult = vDBLayer.executeStoredProcedure( vCall );
        // The first out parameter holds the procedure's answer for the input 21.
        System.out.println( "Stored procedure test_double(21): " + ( (StoredProcParameter) vResult.getOutParameters().get( 0 ) ).getParameterValue() );
    }
}
