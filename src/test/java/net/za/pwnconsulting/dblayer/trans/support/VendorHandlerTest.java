package net.za.pwnconsulting.dblayer.trans.support;

import java.net.SocketException;
import java.sql.SQLException;

import junit.framework.TestCase;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;
import org.postgresql.util.ServerErrorMessage;

import com.ibm.websphere.ce.cm.StaleConnectionException;

/**
 * How each vendor handler of the "Test" application classifies a failure: a broken connection
 * ("B") or a locked row ("L") is retried by the layers, anything else ("") fails at once.
 */
public class VendorHandlerTest extends TestCase
{
    protected void setUp()
    {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration( "/properties/j2ee-app.xml", "Test" );
    }

    /** PostgreSQL: SQLState class 08 and the listed server states are broken, 40001 locked, others and none neither. */
    public void testPostgreSQL() throws Exception
    {
        DBMSIndependentVendor vVendor = vendor( "PostgreSQL" );
        assertEquals( "B", classify( vVendor, new PSQLException( "refused", PSQLState.CONNECTION_UNABLE_TO_CONNECT ) ) );
        for( String vState : new String[] { "57P01", "57P02", "57P03", "58030", "53300" } )
            assertEquals( vState, "B", classify( vVendor, new PSQLException( new ServerErrorMessage( "SFATAL\0C" + vState + "\0Mgone\0" ) ) ) );
        assertEquals( "L", classify( vVendor, new PSQLException( "conflict", PSQLState.SERIALIZATION_FAILURE ) ) );
        assertEquals( "", classify( vVendor, new PSQLException( "no table", PSQLState.UNDEFINED_TABLE ) ) );
        assertEquals( "", classify( vVendor, new PSQLException( "no state", null ) ) );
    }

    /** Both MySQL handlers: codes 0 and 1203 and a SocketException are broken, 1015/1192/1205/1206/1213 locked, others neither. */
    public void testMySQL() throws Exception
    {
        for( String vName : new String[] { "MySQL", "MM.MySQL" } )
        {
            DBMSIndependentVendor vVendor = vendor( vName );
            for( int vCode : new int[] { 0, 1203 } )
                assertEquals( vName + vCode, "B", classify( vVendor, new SQLException( "x", "08S01", vCode ) ) );
            assertEquals( vName, "B", classify( vVendor, new SocketException( "reset" ) ) );
            for( int vCode : new int[] { 1015, 1192, 1205, 1206, 1213 } )
                assertEquals( vName + vCode, "L", classify( vVendor, new SQLException( "x", "HY000", vCode ) ) );
            assertEquals( vName, "", classify( vVendor, new SQLException( "syntax", "42000", 1064 ) ) );
            assertEquals( vName, "", classify( vVendor, new IllegalStateException( "other" ) ) );
        }
    }

    /** Derby: SQLState XSDA4 or the message "No current connection" (with or without a state) is broken; nothing is a locked row. */
    public void testDerby() throws Exception
    {
        DBMSIndependentVendor vVendor = vendor( "Apache Derby" );
        assertEquals( "B", classify( vVendor, new SQLException( "io", "XSDA4" ) ) );
        assertEquals( "B", classify( vVendor, new SQLException( "No current connection.", "08003" ) ) );
        assertEquals( "B", classify( vVendor, new SQLException( "No current connection." ) ) );
        assertEquals( "", classify( vVendor, new SQLException( "no state" ) ) );
        assertEquals( "", classify( vVendor, new SQLException( "Lock could not be obtained", "40XL1" ) ) );
        assertEquals( "", classify( vVendor, new IllegalStateException( "No current connection." ) ) );
    }

    /** Oracle: error code 7 and a SocketException are broken, other codes neither; nothing is a locked row. */
    public void testOracle() throws Exception
    {
        DBMSIndependentVendor vVendor = vendor( "Oracle" );
        assertEquals( "B", classify( vVendor, new SQLException( "ORA-00007", "61000", 7 ) ) );
        assertEquals( "B", classify( vVendor, new SocketException( "reset" ) ) );
        assertEquals( "", classify( vVendor, new SQLException( "ORA-00054", "61000", 54 ) ) );
    }

    /** Informix: its lost-connection codes and a SocketException are broken, its lock codes locked, others and null neither. */
    public void testInformix() throws Exception
    {
        DBMSIndependentVendor vVendor = vendor( "Informix Dynamic Server" );
        for( int vCode : new int[] { -79716, -27002, -25599, -908, -907 } )
            assertEquals( "" + vCode, "B", classify( vVendor, new SQLException( "x", "IX000", vCode ) ) );
        assertEquals( "B", classify( vVendor, new SocketException( "reset" ) ) );
        for( int vCode : new int[] { -6022, -563, -271, -243, -233 } )
            assertEquals( "" + vCode, "L", classify( vVendor, new SQLException( "x", "IX000", vCode ) ) );
        assertEquals( "", classify( vVendor, new SQLException( "x", "IX000", -201 ) ) );
        assertEquals( "", classify( vVendor, null ) );
    }

    /** WebSphere: a StaleConnectionException (by class name) is broken; locked rows are judged by the RealDBMSName handler (PostgreSQL). */
    public void testWebSphere() throws Exception
    {
        DBMSIndependentVendor vVendor = vendor( "IBM WebSphere JDBC2DS" );
        assertEquals( "B", classify( vVendor, new StaleConnectionException() ) );
        assertEquals( "L", classify( vVendor, new PSQLException( "conflict", PSQLState.SERIALIZATION_FAILURE ) ) );
        assertEquals( "", classify( vVendor, new PSQLException( "no table", PSQLState.UNDEFINED_TABLE ) ) );
    }

    /** The factory gives the handler configured for a product name and refuses an unknown one. */
    public void testFactory() throws Exception
    {
        assertTrue( vendor( "PostgreSQL" ) instanceof PostgreSQLRDBMSVendor );
        try
        {
            vendor( "Sybase" );
            fail( "An unknown product name has no handler" );
        }
        catch( DBMSVendorException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "Sybase" ) );
        }
    }

    private static DBMSIndependentVendor vendor( String pName ) throws DBMSVendorException
    {
        return new DBMSIndependentVendorFactory( pName ).getCurrentRDBMSVendor();
    }

    /** "B" and/or "L" for what pVendor makes of pException; both exceptions must name the pool. */
    private static String classify( DBMSIndependentVendor pVendor, Exception pException ) throws DBMSVendorException
    {
        String vPool = "SomePool";
        String vResult = "";
        try
        {
            pVendor.checkExceptionForBrokenConnection( pException, null, vPool );
        }
        catch( BrokenConnectionException e )
        {
            assertEquals( vPool, e.getPoolName() );
            vResult += "B";
        }
        try
        {
            pVendor.checkExceptionForLockedRow( pException, null, vPool );
        }
        catch( LockedRowException e )
        {
            assertEquals( vPool, e.getPoolName() );
            vResult += "L";
        }
        return vResult;
    }
}
