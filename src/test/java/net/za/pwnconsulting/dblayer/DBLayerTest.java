/*
 * JUnit 3 tests that run queries against test_table through the "Test" DBLayer and its "TestPool"
 * pool. Each test registers the configuration, gets the DBLayer and calls prepData3, which resets
 * the table to exactly 205 rows. The assertions depend on that row count.
 */
package net.za.pwnconsulting.dblayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import net.za.pwnconsulting.dblayer.cache.DBDataCache;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;

public class DBLayerTest extends TestCase {
	public DBLayerTest( String s ) throws ConfigurationException {
		super( s );
	}

	/**
	 * Registers the same configuration as the tests, then takes the DBDataCache directly from the
	 * "Test" bean factory instead of going through DBLayer.getDBDataCache.
	 */
	DBDataCache getBasicDBDataCache()
			throws ConfigurationException, BeanFactoryException, ApplicationContextLocatorException {
		new ApplicationContextLocator().getApplicationContext().addBasicConfiguration( "/properties/j2ee-app.xml",
		    "Test" );
		return ( DBDataCache ) new ApplicationContextLocator().getApplicationContext()
		    .getDBLayerBeanFactory( "Test" ).getBean( DBDataCache.class );
	}

	/**
	 * Empties test_table, then inserts 199 rows with ids 0 to 198 and six more by hand, 205 in
	 * all. Each insert is its own transaction.
	 */
	private void prepData3()
			throws DBLayerException {
		new ApplicationContextLocator().getApplicationContext().addBasicConfiguration( "/properties/j2ee-app.xml",
		    "Test" );
		DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer( "Test" );

		vDBLayer.submitTransaction( new SQLStatement( "delete from test_table", null, false ), "TestPool" );

		for ( int i = 0; i < 199; i++ ) {
			vDBLayer.submitTransaction( new SQLStatement( "insert into test_table values (?,?,?)", new Object[] {
			    new Integer( i ), "Something", new Double( 3453434 ) }, false ), "TestPool" );
		}

		// These rows put nulls in the first and second columns, and the last one reuses id 2 from
		// the loop, so the inserts succeed only if the table allows nulls and duplicate ids there.
		vDBLayer.submitTransaction( new SQLStatement( "insert into test_table values (?,?,?)", new Object[] {
		    null, "Something", new Double( 345333434 ) }, false ), "TestPool" );
		vDBLayer.submitTransaction( new SQLStatement( "insert into test_table values (?,?,?)", new Object[] {
		    null, null, new Double( 3453434 ) }, false ), "TestPool" );
		vDBLayer.submitTransaction( new SQLStatement( "insert into test_table values (?,?,?)", new Object[] { null,
		    "AAA", new Double(
		        345322434 ) }, false ), "TestPool" );
		vDBLayer.submitTransaction( new SQLStatement( "insert into test_table values (?,?,?)", new Object[] {
		    new Integer( 1222 ), "BBB", new Double( 34534434 ) }, false ), "TestPool" );
		vDBLayer.submitTransaction( new SQLStatement( "insert into test_table values (?,?,?)", new Object[] {
		    new Integer( 11122 ), null, new Double( 34513434 ) }, false ), "TestPool" );
		vDBLayer.submitTransaction( new SQLStatement( "insert into test_table values (?,?,?)", new Object[] {
		    new Integer( 2 ), "AAA", new Double( 4 ) }, false ), "TestPool" );
	}

	public void testDBLayerSimpleQuery()
			throws ApplicationContextLocatorException, ConfigurationException, DBLayerException {
		new ApplicationContextLocator().getApplicationContext().addBasicConfiguration( "/properties/j2ee-app.xml",
		    "Test" );
		DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer( "Test" );

		prepData3();

		// count(*) gives a single row whose map is keyed by the alias cnt.
		List vRes = vDBLayer.queryDatabase( "select count(*) as cnt from test_table", null, "TestPool" );

		assertEquals( 1, vRes.size() );
		// The count is expected to be a Long; 199 rows from the loop plus 6 extra inserts give
		// 205.
		assertEquals( 205, ( ( Long ) ( ( Map ) vRes.get( 0 ) ).get( "cnt" ) ).intValue() );
	}

	public void testDBLayerSimpleQueryAndWait()
			throws ApplicationContextLocatorException, ConfigurationException, DBLayerException {
		new ApplicationContextLocator().getApplicationContext().addBasicConfiguration( "/properties/j2ee-app.xml",
		    "Test" );
		DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer( "Test" );

		prepData3();

		List vRes = vDBLayer
		    .queryDatabase( "select * from test_table", null, "TestPool" );

		// There is one map per row, and the first row's map has one key for each of the table's
		// three columns, matching the three placeholders in prepData3's inserts.
		assertEquals( 205, vRes.size() );
		assertEquals( 3, ( ( HashMap ) vRes.get( 0 ) ).keySet().size() );
	}

	/**
	 * Builds a suite from every public test method of this class, so new tests are picked up
	 * without listing them.
	 */
	public static Test suite() {
		return new TestSuite( DBLayerTest.class );
	}
}
