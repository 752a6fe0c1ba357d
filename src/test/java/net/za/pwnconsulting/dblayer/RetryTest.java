package net.za.pwnconsulting.dblayer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import junit.framework.TestCase;

import net.za.pwnconsulting.dblayer.config.DBLayerConfiguration;
import net.za.pwnconsulting.dblayer.query.DBQueryLayerException;
import net.za.pwnconsulting.dblayer.sproc.DBStoredProcLayerException;
import net.za.pwnconsulting.dblayer.trans.DBTransactionLayerException;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

import org.postgresql.ds.PGSimpleDataSource;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * The retry loop of the query, transaction and stored procedure layers, on a pool whose
 * DataSource never connects or whose first connection breaks.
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
        // The count is taken before the super call, so every connection attempt counts, whether or
        // not it succeeds.
        PGSimpleDataSource vDataSource = new PGSimpleDataSource()
        {
            public Connection getConnection() throws SQLException
            {
                mCalls++;
                return super.getConnection();
            }
        };
        // Nothing is expected to listen on localhost port 1, so every getConnection fails and each
        // attempt still raises mCalls.
        vDataSource.setServerNames( new String[] { "localhost" } );
        vDataSource.setPortNumbers( new int[] { 1 } );
        vDataSource.setDatabaseName( "dblayer" );
        // DeadPool sets its own broken_conn retry_count of 2. GlobalRetriesPool has no retries
        // element, so it takes the global settings. Both look up the same dead DataSource.
        DBLayerConfiguration vConfig = load( "jdbc/DeadDS", vDataSource,
                "<jdbc2ds_pool name=\"DeadPool\" class=\"net.za.pwnconsulting.dblayer.conn.pool.vendor_datasource.JDBC2DSDBConnectionPool\""
                    + " datasource_jndi_name=\"jdbc/DeadDS\" initial_context_factory=\"org.osjava.sj.SimpleContextFactory\" supports_transactions=\"true\">"
                    + "<retries><broken_conn retry_count=\"2\" retry_delay=\"0\"/><locked_row retry_count=\"0\" retry_delay=\"0\"/></retries>"
                    + "</jdbc2ds_pool><jdbc2ds_pool name=\"GlobalRetriesPool\" class=\"net.za.pwnconsulting.dblayer.conn.pool.vendor_datasource.JDBC2DSDBConnectionPool\""
                    + " datasource_jndi_name=\"jdbc/DeadDS\" initial_context_factory=\"org.osjava.sj.SimpleContextFactory\" supports_transactions=\"true\"/>" );
        DBLayer vDBLayer = (DBLayer) vConfig.getBeanFactory().getBean( DBLayer.class );
        try
        {
            // Reset before each call so that assertExceeded sees only that call's attempts.
            mCalls = 0;
            try
            {
                vDBLayer.queryDatabase( "select * from test_table", null, "DeadPool" );
                fail( "The query cannot connect" );
            }
            catch( DBQueryLayerException e )
            {
                // 3 attempts: the first, plus the pool's 2 retries.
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
                // 2 attempts: the first, plus the global retry of 1.
                assertExceeded( e, 2 );
            }
            mCalls = 0;
            try
            {
                // The transaction and stored procedure layers are checked on DeadPool only,
                // against the same 3 attempts.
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
            // Shutdown is in finally so the pools stop even when an assertion fails.
            vConfig.shutdown();
        }
    }

    /**
     * A query whose first connection breaks after two rows is tried again on a new connection,
     * and its result holds each row once.
     */
    public void testQueryRetriedAfterSomeRows() throws Exception
    {
        PGSimpleDataSource vDataSource = new PGSimpleDataSource()
        {
            public Connection getConnection() throws SQLException
            {
                // Only the first connection handed out is wrapped to break; every later one is a
                // plain PostgreSQL connection.
                return ++mCalls > 1 ? super.getConnection() : (Connection) breaking( super.getConnection(), Connection.class );
            }
        };
        // Unlike the dead pool, this test needs a running PostgreSQL server with the dblayer
        // database and user.
        vDataSource.setURL( "jdbc:postgresql://localhost:5432/dblayer" );
        vDataSource.setUser( "dblayer" );
        vDataSource.setPassword( "dblayer" );
        // The broken connection is recognised by the vendor handler of the "Test" application.
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration( "/properties/j2ee-app.xml", "Test" );
        // Counting starts before the pools load, so the 2 asserted below also covers any
        // connection taken while they start.
        mCalls = 0;
        DBLayerConfiguration vConfig = load( "jdbc/BreakingDS", vDataSource,
            "<jdbc2ds_pool name=\"BreakingPool\" class=\"net.za.pwnconsulting.dblayer.conn.pool.vendor_datasource.JDBC2DSDBConnectionPool\""
                + " datasource_jndi_name=\"jdbc/BreakingDS\" initial_context_factory=\"org.osjava.sj.SimpleContextFactory\" supports_transactions=\"true\"/>" );
        try
        {
            DBLayer vDBLayer = (DBLayer) vConfig.getBeanFactory().getBean( DBLayer.class );
            // generate_series gives three rows, and the first attempt delivers two before
            // breaking. A size of 3 rather than 5 shows that the rows of the failed attempt were
            // dropped before the retry.
            assertEquals( 3, vDBLayer.queryDatabasePrepared( "select g from generate_series(1, 3) g", null, "BreakingPool" ).size() );
            // One broken connection plus one fresh connection for the retry.
            assertEquals( 2, mCalls );
        }
        finally
        {
            vConfig.shutdown();
        }
    }

    /** pTarget seen through pInterface, its statements and result sets likewise; a result set breaks at its third row. */
    private static Object breaking( final Object pTarget, Class pInterface )
    {
        // Each wrapped object gets its own handler and so its own mRows. Only a ResultSet has a
        // "next" method, so the row count runs per result set. Statements made on a later,
        // unwrapped connection are never wrapped.
        return Proxy.newProxyInstance( RetryTest.class.getClassLoader(), new Class[] { pInterface }, new InvocationHandler()
        {
            private int mRows;

            public Object invoke( Object pProxy, Method pMethod, Object[] pArgs ) throws Throwable
            {
                // The failure is raised before the call reaches the real result set. It is a
                // PSQLException with the connection-failure state, which the layer has to treat as
                // a broken connection and retry.
                if( pMethod.getName().equals( "next" ) && ++mRows > 2 )
                    throw new PSQLException( "Connection reset", PSQLState.CONNECTION_FAILURE );
                Object vResult = pMethod.invoke( pTarget, pArgs );
                // Statements and result sets are wrapped under the method's declared return type.
                // A caller casting the result of prepareStatement to PreparedStatement still
                // works, and the result sets it yields break in the same way.
                return vResult instanceof Statement || vResult instanceof ResultSet ? breaking( vResult, pMethod.getReturnType() ) : vResult;
            }
        } );
    }

    /** The shipped configuration with pPools added, pDataSource bound as pName for their start. */
    private static DBLayerConfiguration load( String pName, DataSource pDataSource, String pPools ) throws Exception
    {
        Hashtable vEnv = new Hashtable();
        vEnv.put( Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.SimpleContextFactory" );
        // Closing any simple-jndi context empties the shared one, and each pool closes its context
        // after its look-up; the binding must outlive TestPool's start, so closing is off until then.
        String vIgnoreClose = System.setProperty( "org.osjava.sj.jndi.ignoreClose", "true" );
        try
        {
            // rebind replaces an existing binding, so both tests can bind into the shared context
            // without a name clash.
            new InitialContext( vEnv ).rebind( pName, pDataSource );
            // The pools are placed in front of the shipped document's "<pool_alias" text;
            // ShippedConfiguration.load throws if that text is absent.
            return ShippedConfiguration.load( "<pool_alias", pPools + "<pool_alias" );
        }
        finally
        {
            // The earlier value is put back, or the property is removed if there was none, so the
            // flag does not outlast this load.
            if( vIgnoreClose == null )
                System.clearProperty( "org.osjava.sj.jndi.ignoreClose" );
            else
                System.setProperty( "org.osjava.sj.jndi.ignoreClose", vIgnoreClose );
        }
    }

    /**
     * Checks the attempts since mCalls was last reset, and that the message names the
     * broken-connection retry limit. The message doubles as the failure text.
     */
    private void assertExceeded( DBLayerException pException, int pCalls )
    {
        assertEquals( pCalls, mCalls );
        assertTrue( pException.getMessage(), pException.getMessage().contains( "Broken connection retry count exceeded" ) );
    }
}
