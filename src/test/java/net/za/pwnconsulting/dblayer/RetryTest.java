package net.za.pwnconsulting.dblayer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import junit.framework.TestCase;

import net.za.pwnconsulting.dblayer.config.DBLayerConfiguration;
import net.za.pwnconsulting.dblayer.query.DBQueryLayerException;
import net.za.pwnconsulting.dblayer.sproc.DBStoredProcLayerException;
import net.za.pwnconsulting.dblayer.trans.DBTransactionLayerException;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * The retry loop of the query, transaction and stored procedure layers, on a pool whose
 * DataSource never connects.
 */
public class RetryTest extends TestCase
{
    /** getConnection calls on the dead DataSource */
    private int mCalls;

    /**
     * A connection that cannot be made is retried retry_count times, then fails: the pool's own
     * retry_count (2), or the global one (1) for a pool without retries.
     */
    public void testBrokenConnectionRetryCountExceeded() throws Exception
    {
        PGSimpleDataSource vDataSource = new PGSimpleDataSource()
        {
            public Connection getConnection() throws SQLException
            {
                mCalls++;
                return super.getConnection();
            }
        };
        vDataSource.setServerNames( new String[] { "localhost" } );
        vDataSource.setPortNumbers( new int[] { 1 } );
        vDataSource.setDatabaseName( "dblayer" );
        Hashtable vEnv = new Hashtable();
        vEnv.put( Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.SimpleContextFactory" );
        // Closing any simple-jndi context empties the shared one, and each pool closes its context
        // after its look-up; the binding must outlive TestPool's start, so closing is off until then.
        String vIgnoreClose = System.setProperty( "org.osjava.sj.jndi.ignoreClose", "true" );
        DBLayerConfiguration vConfig;
        try
        {
            new InitialContext( vEnv ).rebind( "jdbc/DeadDS", vDataSource );
            vConfig = ShippedConfiguration.load( "<pool_alias",
                "<jdbc2ds_pool name=\"DeadPool\" class=\"net.za.pwnconsulting.dblayer.conn.pool.vendor_datasource.JDBC2DSDBConnectionPool\""
                    + " datasource_jndi_name=\"jdbc/DeadDS\" initial_context_factory=\"org.osjava.sj.SimpleContextFactory\" supports_transactions=\"true\">"
                    + "<retries><broken_conn retry_count=\"2\" retry_delay=\"0\"/><locked_row retry_count=\"0\" retry_delay=\"0\"/></retries>"
                    + "</jdbc2ds_pool><jdbc2ds_pool name=\"GlobalRetriesPool\" class=\"net.za.pwnconsulting.dblayer.conn.pool.vendor_datasource.JDBC2DSDBConnectionPool\""
                    + " datasource_jndi_name=\"jdbc/DeadDS\" initial_context_factory=\"org.osjava.sj.SimpleContextFactory\" supports_transactions=\"true\"/><pool_alias" );
        }
        finally
        {
            if( vIgnoreClose == null )
                System.clearProperty( "org.osjava.sj.jndi.ignoreClose" );
            else
                System.setProperty( "org.osjava.sj.jndi.ignoreClose", vIgnoreClose );
        }
        DBLayer vDBLayer = (DBLayer) vConfig.getBeanFactory().getBean( DBLayer.class );
        try
        {
            mCalls = 0;
            try
            {
                vDBLayer.queryDatabase( "select * from test_table", null, "DeadPool" );
                fail( "The query cannot connect" );
            }
            catch( DBQueryLayerException e )
            {
                assertExceeded( e, 3 );
            }
            mCalls = 0;
            try
            {
                vDBLayer.queryDatabase( "select * from test_table", null, "GlobalRetriesPool" );
                fail( "The query cannot connect" );
            }
            catch( DBQueryLayerException e )
            {
                assertExceeded( e, 2 );
            }
            mCalls = 0;
            try
            {
                vDBLayer.submitTransaction( new SQLStatement( "delete from test_table", null, false ), "DeadPool" );
                fail( "The transaction cannot connect" );
            }
            catch( DBTransactionLayerException e )
            {
                assertExceeded( e, 3 );
            }
            mCalls = 0;
            try
            {
                vDBLayer.executeStoredProcedure( "call test_double(?)", "DeadPool" );
                fail( "The stored procedure cannot connect" );
            }
            catch( DBStoredProcLayerException e )
            {
                assertExceeded( e, 3 );
            }
        }
        finally
        {
            vConfig.shutdown();
        }
    }

    private void assertExceeded( DBLayerException pException, int pCalls )
    {
        assertEquals( pCalls, mCalls );
        assertTrue( pException.getMessage(), pException.getMessage().contains( "Broken connection retry count exceeded" ) );
    }
}
