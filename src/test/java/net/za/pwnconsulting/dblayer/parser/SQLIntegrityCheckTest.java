package net.za.pwnconsulting.dblayer.parser;

import java.util.Arrays;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import junit.framework.TestCase;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.ShippedConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

/**
 * The injection check at each paranoia level, reading LOBs, and literal parameters.
 */
public class SQLIntegrityCheckTest extends TestCase
{
    /** SQLParser finds its integrity check in the application added last. */
    protected void setUp()
    {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration( "/properties/j2ee-app.xml", "Test" );
    }

    /** HIGH refuses a backslash-escaped quote, MEDIUM and HIGH a comment outside quotes, every enabled level odd quotes or no SQL, DISABLED nothing. */
    public void testParanoiaLevels()
    {
        String vEscaped = "select a from t where b = 'it\\'s'";
        assertTrue( refused( vEscaped, 10 ) );
        assertFalse( refused( vEscaped, 5 ) );
        for( String vComment : new String[] { "--", "#", "/*" } )
        {
            assertFalse( vComment, refused( "select a from t where b = '" + vComment + "'", 5 ) );
            assertTrue( vComment, refused( "select a from t where b = '" + vComment + "' " + vComment + " x", 5 ) );
            assertTrue( vComment, refused( "select a from t " + vComment + " x", 10 ) );
            assertFalse( vComment, refused( "select a from t " + vComment + " x", 0 ) );
        }
        for( int vLevel : new int[] { 0, 5, 10 } )
        {
            assertTrue( "" + vLevel, refused( "select a from t where b = 'x", vLevel ) );
            assertTrue( "" + vLevel, refused( "", vLevel ) );
        }
        assertFalse( refused( "select a from t where b = 'x\\' -- #", -1 ) );
        assertFalse( refused( null, -1 ) );
    }

    /** A ParanoiaLevel that is none of the four known values stops the DBLayer from starting. */
    public void testUnknownParanoiaLevel() throws Exception
    {
        try
        {
            ShippedConfiguration.load( "value=\"PARANOIA_HIGH\"", "value=\"PARANOIA_EXTREME\"" );
            fail( "An unknown ParanoiaLevel must be refused" );
        }
        catch( ConfigurationException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "PARANOIA_EXTREME" ) );
        }
    }

    /** A CLOB and a BLOB are read whole; a failing LOB gives SQLParserException. */
    public void testReadLobs() throws Exception
    {
        assertEquals( "one line of text", SQLParser.readClob( new SerialClob( "one line of text".toCharArray() ) ) );
        assertEquals( "line one\nline two\r\nline three", SQLParser.readClob( new SerialClob( "line one\nline two\r\nline three".toCharArray() ) ) );
        assertTrue( Arrays.equals( new byte[] { 1, 2, 3 }, SQLParser.readBlob( new SerialBlob( new byte[] { 1, 2, 3 } ) ) ) );
        SerialClob vClob = new SerialClob( "gone".toCharArray() );
        vClob.free();
        try
        {
            SQLParser.readClob( vClob );
            fail( "A freed CLOB cannot be read" );
        }
        catch( SQLParserException e )
        {
            assertNotNull( e.getCause() );
        }
    }

    /** A LiteralField parameter goes into the SQL unquoted, so it is evaluated by the database. */
    public void testLiteralField()
    {
        DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer( "Test" );
        vDBLayer.submitTransaction( new SQLStatement( "delete from test_table", null, false ), "TestPool" );
        vDBLayer.submitTransaction( new SQLStatement( "insert into test_table values (?,?,?)", new Object[] { new Integer( 41 ), "literal", null }, false ), "TestPool" );
        vDBLayer.submitTransaction( new SQLStatement( "update test_table set alpha = ? where beta = ?", new Object[] { new LiteralField( "alpha + 1" ), "literal" }, false ), "TestPool" );
        assertEquals( new Integer( 42 ), vDBLayer.queryDatabaseScalar( "select alpha from test_table where beta = ?", new Object[] { "literal" }, "TestPool" ) );
    }

    private static boolean refused( String pQuery, int pLevel )
    {
        try
        {
            new SQLIntegrityCheck().checkSQLIntegrity( pQuery, pLevel );
            return false;
        }
        catch( IntegrityViolationException e )
        {
            return true;
        }
    }
}
