/*
 * Tests DBDataCache, which answers SQL selects from cached table rows, and the
 * DBLayer.queryDatabaseCached path, using JUnit 3 against the pool "TestPool". Each test clears
 * the caches with invalidateAllCaches and loads known rows into test_table (and test_table2)
 * through DBLayer.submitTransaction. It then runs a query and checks the row count and the values
 * in each returned row Map, keyed by column or expression text. The field mDBLayer is set by
 * getBasicDBDataCache, which the constructor calls, so the data helpers work before a test fetches
 * its own cache. testBasicDBDataCacheWhereAndEnsureCaching shows that rows written after a query
 * stay invisible to the cache until the caches are invalidated, so each test must invalidate
 * before its first query.
 */
package net.za.pwnconsulting.dblayer.cache;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.DBLayerException;
import net.za.pwnconsulting.dblayer.cache.parser.InvalidOrUnsupportedSQLSyntaxException;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.exceptions.NoMatchFoundException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;

/**
 * suite() builds one instance per test method, so the constructor runs, and loads the
 * configuration, once for each test.
 */
public class BasicDBDataCacheTest
		extends TestCase {
	/**
	 * Writes fixture rows straight to the database; per testBasicDBDataCacheWhereAndEnsureCaching,
	 * these writes do not change cached results until invalidateAllCaches is called.
	 */
	private DBLayer mDBLayer;

	/**
	 * Constructor for BasicDBDataCacheTest.
	 */
	public BasicDBDataCacheTest(String arg0)
			throws ApplicationContextLocatorException, BeanFactoryException, ConfigurationException {
		super(arg0);
		// Called for its side effect of loading the "Test" configuration and setting mDBLayer,
		// which the data helpers need; the returned cache is discarded here.
		getBasicDBDataCache();
	}

	/**
	 * Adds rows with alpha 10 and 22 plus an all-null row on top of what is already there. Both
	 * alphas exceed 5, so "alpha > 5" over prepData's rows goes from 1 match to 3 once the cache
	 * is reread.
	 */
	private void addData()
			throws DBLayerException {
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(10), "Something", new Double(3453434.00)}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(22), "Other", new Double(334.00)}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{null, null, null}, false), "TestPool");
	}

	/**
	 * Empties test_table and inserts four rows: (6, "Something", 3453434.0), (2, "Other", 334.0),
	 * all nulls, and (-34324, "Cat", 3.54). Most checks below are worked from these values, for
	 * example the non-null alphas sum to -34316.
	 */
	private void prepData()
			throws DBLayerException {
		// Deleting first means counts do not depend on rows left by an earlier test.
		mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(6), "Something", new Double(3453434.00)}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(2), "Other", new Double(334.00)}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{null, null, null}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(-34324), "Cat", new Double(3.54)}, false), "TestPool");
	}

	/**
	 * Writes 2005 rows with alpha 0 to 2004, used by testBasicDBDataTooManyEntries to exceed the
	 * cache's configured row limit.
	 */
	private void prepData3()
			throws DBLayerException {
		mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
		for (int i = 0; i < 2005; i++) {
			mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(i), "Something", new Double(3453434.00)}, false), "TestPool");
		}
	}

	/**
	 * Same four test_table rows as prepData, plus two test_table2 rows that both hold 6 in their
	 * first column (alpha2 in the join queries), so a join on it matches only test_table's alpha 6
	 * row.
	 */
	private void prepData2()
			throws DBLayerException {
		mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(6), "Something", new Double(3453434.00)}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(2), "Other", new Double(334.00)}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{null, null, null}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(-34324), "Cat", new Double(3.54)}, false), "TestPool");

		mDBLayer.submitTransaction(new SQLStatement("delete from test_table2", null, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table2 values (?,?,?)", new Object[]{new Integer(6), "Something", new Double(3453434.00)}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table2 values (?,?,?)", new Object[]{new Integer(6), "Something2", new Double(3453434.00)}, false), "TestPool");
	}

	/**
	 * Five rows with alphas 6, 2, null, 6, 6; among the (alpha, beta) pairs only (6, "Something")
	 * repeats. The distinct tests count on exactly these repeats.
	 */
	private void prepDuplicateData()
			throws DBLayerException {
		mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(6), "Something", new Double(3453434.00)}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(2), "Other", new Double(334.00)}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{null, null, null}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(6), "Other", new Double(3.54)}, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(6), "Something", new Double(3.54)}, false), "TestPool");
	}

	/**
	 * Registers the XML configuration under the name "Test", stores that configuration's DBLayer
	 * in mDBLayer, and returns the DBDataCache bean from the same configuration's bean factory.
	 * Every call repeats all three steps.
	 */
	DBDataCache getBasicDBDataCache()
			throws ConfigurationException, BeanFactoryException, ApplicationContextLocatorException {
		(new ApplicationContextLocator()).getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		mDBLayer = (new ApplicationContextLocator()).getApplicationContext().getDBLayer("Test");
		return (DBDataCache) ((new ApplicationContextLocator()).getApplicationContext().getDBLayerBeanFactory("Test")).getBean(DBDataCache.class);
	}

	/**
	 * Among prepData's rows only alpha 6 is greater than 5, so one row is expected. prepData runs
	 * before the cache is fetched, which works because the constructor already set mDBLayer.
	 */
	public void testBasicDBDataCacheInitialWhere()
			throws InvalidOrUnsupportedSQLSyntaxException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException, CacheMissException {
		prepData();
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		String vSQL = "select alpha,beta, gamma from test_table where alpha > ?";
		List vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
		assertEquals(1, vRes.size());
	}

	public void testBasicDBDataCacheComplex()
			throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException {
		DBDataCache vBD = getBasicDBDataCache();
		// The caches are cleared before the new rows are written; no query runs in between, so the
		// first query reads the fresh data.
		vBD.invalidateAllCaches("TestPool");
		prepData();

		// "alpha < 5" keeps 2 and -34324 and drops the null row; "gamma between 300 and 400" then
		// keeps only 334.0, the row with alpha 2 and beta "Other".
		String vSQL = "select alpha,gamma from test_table where alpha < ? and gamma between ? and ?";
		List vData = vBD.queryDatabase(vSQL, new Object[]{new Integer(5), new Double(300.00), new Double(400.00)}, "TestPool");
		System.out.println(">>>>>" + vData.toString() + "<<<<<<");
		assertTrue("List contains 1 entry", vData.size() == 1);
		assertTrue("List entry has a beta field with name \"Other\"", ((Map) vData.get(0)).get("beta").equals("Other"));
	}

	public void testBasicDBDataCacheComplex2()
			throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException {
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		prepData();

		// Only the -34324 row passes "alpha = ?"; its gamma 3.54 is not in (4,5,8) and "Cat"
		// matches "Ca%", so one row remains.
		String vSQL = "select alpha from test_table where alpha = ? and gamma  not in (4,5,8) and beta like ?";
		List vData = vBD.queryDatabase(vSQL, new Object[]{new Integer(-34324), "Ca%"}, "TestPool");
		System.out.println(">>>>>" + vData.toString() + "<<<<<<");
		assertTrue("List contains 1 entry", vData.size() == 1);
		assertTrue("List entry has a beta field with name \"Cat\"", ((Map) vData.get(0)).get("beta").equals("Cat"));
	}

	public void testBasicDBDataCacheComplex3()
			throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException {
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		prepData();

		// AND binds tighter than OR, so this reads (alpha = -34324 and ... and beta like 'Ca%') or
		// beta is not null. The second part alone keeps the three non-null betas, giving 3 rows;
		// the all-null row fails both parts.
		String vSQL = "select alpha from test_table where alpha = ? and gamma  not in (4,5,8) and beta like ? or beta is not null";
		List vData = vBD.queryDatabase(vSQL, new Object[]{new Integer(-34324), "Ca%"}, "TestPool");
		System.out.println(">>>>>" + vData.toString() + "<<<<<<");
		assertTrue("List contains 3 entries failed, it contains [" + vData.size() + "]", vData.size() == 3);
		// The expected order -34324, 6, 2 differs from the insertion order 6, 2, -34324, so these
		// checks break if the cache changes the order in which it returns matching rows.
		assertTrue(((Map) vData.get(0)).get("alpha").equals(new Integer(-34324)));
		assertTrue(((Map) vData.get(1)).get("alpha").equals(new Integer(6)));
		assertTrue(((Map) vData.get(2)).get("alpha").equals(new Integer(2)));
	}

	public void testBasicDBDataCacheAverage()
			throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException {
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		prepData();

		// avg skips the null alpha: (6 + 2 - 34324) / 3 = -34316 / 3, about -11438.667.
		String vSQL = "select avg(alpha) from test_table";
		List vData = vBD.queryDatabase(vSQL, null, "TestPool");
		System.out.println(">>>>>Cac" + vData.toString() + "<<<<<<");
		assertTrue("List contains 1 entry", vData.size() == 1);
		// The expected value is rounded half up to 17 decimal places; compareTo ignores scale, so
		// the cache's BigDecimal must equal that rounded value in magnitude but may carry any
		// scale.
		assertTrue("List average value of ", new BigDecimal(-34316.00).divide(new BigDecimal(3.00), 17, BigDecimal.ROUND_HALF_UP).compareTo((BigDecimal) ((Map) vData.get(0)).get("avg(alpha)")) == 0);
	}

	public void testBasicDBDataCacheAverageAs()
			throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException {
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		prepData();
		// With an alias the result key becomes "average" and the key "avg(alpha)" is absent, as
		// the following checks require.
		String vSQL = "select avg(alpha) as average from test_table";
		List vData = vBD.queryDatabase(vSQL, null, "TestPool");
		System.out.println(">>>>>Cac" + vData.toString() + "<<<<<<");
		assertTrue("List contains 1 entry", vData.size() == 1);
		assertTrue("No such element ", !((Map) vData.get(0)).containsKey("avg(alpha)"));
		assertTrue("Contains element ", ((Map) vData.get(0)).containsKey("average"));
		assertTrue("List average value of ", new BigDecimal(-34316.00).divide(new BigDecimal(3.00), 17, BigDecimal.ROUND_HALF_UP).compareTo((BigDecimal) ((Map) vData.get(0)).get("average")) == 0);
	}

	public void testBasicDBDataCacheColOpAll()
			throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException {
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		prepData();

		// sum(beta) adds up a text column; the catch below expects the cache to reject it with the
		// quoted message.
		String vSQL = "select count(*),avg(alpha),sum(alpha),sum(beta),sum(gamma),count(beta),min(alpha),min(beta),max(alpha),max(beta) from test_table";
		try {
			List vData = vBD.queryDatabase(vSQL, null, "TestPool");
			System.out.println(">>>>>Cac" + vData.toString() + "<<<<<<");
		} catch (InvalidOrUnsupportedSQLSyntaxException e) {
			assertTrue(e.getMessage().indexOf("Cannot determine the average or sum of a non numeric value") != -1);
		}
		// The same list without sum(beta) has nine expressions, so the single result row must hold
		// nine keys, one per expression text.
		vSQL = "select count(*),avg(alpha),sum(alpha),sum(gamma),count(beta),min(alpha),min(beta),max(alpha),max(beta) from test_table";
		List vData = vBD.queryDatabase(vSQL, null, "TestPool");
		System.out.println(">>>>>Cac" + vData.toString() + "<<<<<<");
		assertTrue("List contains 1 entry", vData.size() == 1);
		assertTrue("Map contains 9 entries", ((Map) vData.get(0)).size() == 9);
		Map vMap = (Map) vData.get(0);
		// count(*) counts all four rows, the all-null one included, and comes back as a Long.
		assertTrue("count(*) = 4", ((Long) vMap.get("count(*)")).intValue() == 4);
		assertTrue("avg(alpha) = " + new BigDecimal(-34316.00).divide(new BigDecimal(3.00), 17, BigDecimal.ROUND_HALF_UP), new BigDecimal(-34316.00).divide(new BigDecimal(3.00), 17, BigDecimal.ROUND_HALF_UP).compareTo((BigDecimal) vMap.get("avg(alpha)")) == 0);
		// 6 + 2 - 34324 = -34316, returned as a BigDecimal.
		assertTrue("sum(alpha) = -34316", ((BigDecimal) vMap.get("sum(alpha)")).longValue() == -34316);
		// 3453434.0 + 334.0 + 3.54 = 3453771.54. new BigDecimal(double) keeps the double's exact
		// binary value, so both sides are rounded to 8 decimals before comparing.
		assertTrue("sum(gamma) = 3453771.54", new BigDecimal(3453771.54).setScale(8, BigDecimal.ROUND_HALF_UP).compareTo(((BigDecimal) vMap.get("sum(gamma)")).setScale(8, BigDecimal.ROUND_HALF_UP)) == 0);
		// The expected 4 equals count(*), so the row whose beta is null is counted here too.
		assertTrue("count(beta) = 4", ((Long) vMap.get("count(beta)")).intValue() == 4);
		// min and max keep the column's own type: Integer for alpha, String for beta.
		assertTrue("min(alpha) = -34324", ((Integer) vMap.get("min(alpha)")).intValue() == -34324);
		// Strings compare as text, so "Cat" < "Other" < "Something".
		assertTrue("min(beta) = Cat", ((String) vMap.get("min(beta)")).equals("Cat"));
		assertTrue("max(alpha) = 6", ((Integer) vMap.get("max(alpha)")).intValue() == 6);
		assertTrue("max(beta) = Something", ((String) vMap.get("max(beta)")).equals("Something"));
	}

	public void testBasicDBDataCacheDistinct1()
			throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException {
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		prepDuplicateData();
		String vSQL = "select alpha from test_table";
		List vData = vBD.queryDatabase(vSQL, null, "TestPool");
		System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
		// All five rows come back, duplicates included, when distinct is not given.
		assertTrue("List contains 5 entries", vData.size() == 5);
		vSQL = "select distinct alpha from test_table";
		vData = vBD.queryDatabase(vSQL, null, "TestPool");
		System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
		// The distinct alphas are 6, 2 and null; null counts as one distinct value, giving 3.
		assertTrue("List contains 3 entries", vData.size() == 3);
	}

	public void testBasicDBDataCacheDistinct2()
			throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException {
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		prepDuplicateData();
		String vSQL = "select alpha,beta from test_table";
		List vData = vBD.queryDatabase(vSQL, null, "TestPool");
		System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
		assertTrue("List contains 5 entries", vData.size() == 5);
		vSQL = "select distinct alpha,beta from test_table";
		vData = vBD.queryDatabase(vSQL, null, "TestPool");
		System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
		// Of the five (alpha, beta) pairs only (6, "Something") occurs twice, so 4 distinct pairs
		// remain.
		assertTrue("List contains 4 entries", vData.size() == 4);
	}

	public void testBasicDBDataCacheDistinct3()
			throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException {
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		prepDuplicateData();
		String vSQL = "select sum(alpha) from test_table";
		List vData = vBD.queryDatabase(vSQL, null, "TestPool");
		System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
		assertTrue("List contains 1 entry", vData.size() == 1);
		// 6 + 2 + 6 + 6 = 20, with the null alpha skipped.
		assertTrue("sum(alpha) = 20", ((BigDecimal) ((Map) vData.get(0)).get("sum(alpha)")).compareTo(new BigDecimal(20.00)) == 0);
		vSQL = "select distinct sum(alpha) from test_table";
		vData = vBD.queryDatabase(vSQL, null, "TestPool");
		System.out.println(">>>>N>" + vData.toString() + "<<<<<<");
		// distinct over the single aggregate row leaves that row as it is.
		assertTrue("List contains 1 entry", vData.size() == 1);
		assertTrue("sum(alpha) = 20", ((BigDecimal) ((Map) vData.get(0)).get("sum(alpha)")).compareTo(new BigDecimal(20.00)) == 0);
	}

	public void testBasicDBDataCacheWhereAndJoin()
			throws InvalidOrUnsupportedSQLSyntaxException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException, CacheMissException {
		prepData2();
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		// alpha 6 is once in test_table and twice in test_table2, so the join yields 1 x 2 = 2 rows.
		String vSQL = "select * from test_table, test_table2 where alpha = alpha2 and alpha > ?";
		List vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
		assertEquals(2, vRes.size());
		// The same join with the tables listed in the opposite order, the equality written the
		// other way round and explicit columns; the row count must not depend on that order.
		vSQL = "select alpha, beta, gamma, alpha2, beta2, gamma2 from test_table2, test_table where alpha2 = alpha and alpha2 > ?";
		vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
		assertEquals(2, vRes.size());
	}

	public void testBasicDBDataCacheWhereAndEnsureCaching()
			throws InvalidOrUnsupportedSQLSyntaxException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException, CacheMissException {
		prepData();
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		String vSQL = "select * from test_table where alpha > ?";
		List vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
		// This query loads the cache from prepData's rows, where only alpha 6 qualifies.
		assertEquals(1, vRes.size());
		// addData writes through mDBLayer, so the cache does not see the rows with alpha 10 and
		// 22.
		addData();
		vSQL = "select alpha, beta, gamma from test_table where alpha > ?";
		vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
		// Still 1 despite a different select list, so this query is answered from the rows cached
		// above, not from the database.
		assertEquals(1, vRes.size());
		vBD.invalidateAllCaches("TestPool");
		vSQL = "select * from test_table where alpha > ?";
		vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(5)}, "TestPool");
		// After clearing, the table is read again: 6, 10 and 22 exceed 5, giving 3.
		assertEquals(3, vRes.size());
	}

	public void testBasicDBDataTooManyEntries()
			throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException {
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		prepData3();
		try {
			String vSQL = "select count(*) from test_table";
			vBD.queryDatabase(vSQL, null, "TestPool");
		} catch (CacheMissException e) {
			// The expected CacheMissException names the limit; the limit comes from the "Test"
			// configuration, and the test relies on 2005 rows exceeding it.
			assertTrue(e.getMessage().indexOf("more than the maximum") != -1);
		}
	}

	public void testBasicDBDataCacheWhereWithIn()
			throws InvalidOrUnsupportedSQLSyntaxException, NoMatchFoundException, ConfigurationException, BeanFactoryException, ApplicationContextLocatorException, DBLayerException, CacheMissException {
		prepData();
		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		String vSQL = "select * from test_table where alpha in (?,?)";
		// The IN list binds two parameters and matches the rows with alpha 6 and 2.
		List vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(6), new Integer(2)}, "TestPool");
		assertEquals(2, vRes.size());
		vSQL = "select * from test_table where alpha in (?,?)";
		// The identical query runs again after the first call has loaded the table and must return
		// the same two rows.
		vRes = vBD.queryDatabase(vSQL, new Object[]{new Integer(6), new Integer(2)}, "TestPool");
		assertEquals(2, vRes.size());
	}

	/**
	 * Loads the configuration and fetches its own DBLayer rather than using mDBLayer, then writes
	 * 15 rows: alpha 0 to 8 with "Something", three rows with null alpha, and rows with alpha
	 * 1222, 11122 and 2. Alpha 2 therefore appears twice, once with "Something" and once with
	 * "AAA" and gamma 4.0.
	 */
	private void prepData10()
			throws DBLayerException {
		(new ApplicationContextLocator()).getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		DBLayer vDBLayer = (new ApplicationContextLocator()).getApplicationContext().getDBLayer("Test");
		vDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
		for (int i = 0; i < 9; i++) {
			vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(i), "Something", new Double(3453434.00)}, false), "TestPool");
		}
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{null, "Something", new Double(345333434.00 * 1.00)}, false), "TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{null, null, new Double(3453434.00)}, false), "TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{null, "AAA", new Double(345322434.00 * 1.00)}, false), "TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(1222), "BBB", new Double(34534434.00)}, false), "TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(11122), null, new Double(34513434.00)}, false), "TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(2), "AAA", new Double(4.00)}, false), "TestPool");
	}

	public void testDBLayerCachedQuery()
			throws ApplicationContextLocatorException, ConfigurationException, DBLayerException {
		(new ApplicationContextLocator()).getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		DBLayer vDBLayer = (new ApplicationContextLocator()).getApplicationContext().getDBLayer("Test");

		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		// Add more test data	
		prepData10();
		// 9 looped rows plus 6 single rows give 15, each with three column keys.
		List vRes = vDBLayer.queryDatabaseCached("select * from test_table", null, "TestPool");
		assertEquals(15, vRes.size());
		// The cast requires each returned row to be a HashMap.
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		// Extra spaces in the SQL text must not change the result; the third call repeats this
		// exact text.
		vRes = vDBLayer.queryDatabaseCached("select *  from  test_table", null, "TestPool");
		assertEquals(15, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		vRes = vDBLayer.queryDatabaseCached("select *  from  test_table", null, "TestPool");
		assertEquals(15, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
	}

	public void testDBLayerCachedQueryOR()
			throws ApplicationContextLocatorException, ConfigurationException, DBLayerException {
		(new ApplicationContextLocator()).getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		DBLayer vDBLayer = (new ApplicationContextLocator()).getApplicationContext().getDBLayer("Test");

		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		// Add more test data	
		prepData10();
		// The first group keeps alpha 1, 2 or null, the second beta "AAA" or null. Only (null,
		// "AAA"), (null, null) and (2, "AAA") pass both; (1, "Something"), the looped (2,
		// "Something") and (null, "Something") fail the second group.
		List vRes = vDBLayer.queryDatabaseCached("select * from test_table where (alpha = 1 or alpha is null or alpha = 2) and (beta = 'AAA' or beta is null)", null, "TestPool");
		System.out.println(">>>>N>" + vRes.toString() + "<<<<<<");
		assertEquals(3, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		Map[] vRequiredRes = new HashMap[3];
		vRequiredRes[0] = new HashMap();
		vRequiredRes[0].put("alpha", null);
		vRequiredRes[0].put("beta", "AAA");
		// isEquals uses equals, so the cache must return gamma as a Double and alpha as an Integer
		// for these expected rows to match.
		vRequiredRes[0].put("gamma", new Double(345322434.00 * 1.00));
		vRequiredRes[1] = new HashMap();
		vRequiredRes[1].put("alpha", null);
		vRequiredRes[1].put("beta", null);
		vRequiredRes[1].put("gamma", new Double(3453434.00));
		vRequiredRes[2] = new HashMap();
		vRequiredRes[2].put("alpha", new Integer(2));
		vRequiredRes[2].put("beta", "AAA");
		vRequiredRes[2].put("gamma", new Double(4.00));

		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
		vRes = vDBLayer.queryDatabaseCached("select * from test_table where (alpha = 1 or alpha is null or alpha = 2) and (beta = 'AAA' or beta is null)", null, "TestPool");
		assertEquals(3, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
		// Naming the three columns instead of * must select the same three rows.
		vRes = vDBLayer.queryDatabaseCached("select alpha,beta, gamma from test_table where (alpha = 1 or alpha is null or alpha = 2) and (beta = 'AAA' or beta is null)", null, "TestPool");
		assertEquals(3, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
	}

	/**
	 * Null-safe equality: two nulls match, a single null does not, otherwise A.equals(B) decides.
	 * The comparison is type-sensitive, so an Integer 2 does not equal a Long 2.
	 */
	private boolean isEquals(Object A, Object B) {
		if (A == null && B == null) {
			return true;
		}
		if (A == null && B != null) {
			return false;
		}
		if (A != null && B == null) {
			return false;
		}
		return (A.equals(B));
	}

	/**
	 * Counts every (actual row, required row) pair that agrees on alpha, beta and gamma; other
	 * keys are ignored. When three actual rows each match one of three distinct required rows the
	 * result is 3, which the callers compare with pRequiredRes.length.
	 */
	private int checkIfEquals(Map[] pRequiredRes, List pActualRes) {
		int vEqCount = 0;
		for (int i = 0; i < pActualRes.size(); i++) {
			Map vRow = (Map) pActualRes.get(i);
			for (int j = 0; j < pRequiredRes.length; j++) {
				Map vRR = pRequiredRes[j];
				if (isEquals(vRR.get("alpha"), vRow.get("alpha")) && isEquals(vRR.get("beta"), vRow.get("beta")) && isEquals(vRR.get("gamma"), vRow.get("gamma"))) {
					vEqCount++;
				}
			}
		}
		return vEqCount;
	}

	public void testDBLayerCachedQueryOperatorPrecedence1()
			throws ApplicationContextLocatorException, ConfigurationException, DBLayerException {
		(new ApplicationContextLocator()).getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		DBLayer vDBLayer = (new ApplicationContextLocator()).getApplicationContext().getDBLayer("Test");

		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		// Add more test data	
		prepData10();
		// AND before OR gives alpha = 1 or (alpha is null and beta = 'AAA'), selecting (1,
		// "Something") and (null, "AAA").
		List vRes = vDBLayer.queryDatabaseCached("select * from test_table where alpha = 1 or alpha is null and beta = 'AAA'", null, "TestPool");
		System.out.println(">>>>N>" + vRes.toString() + "<<<<<<");
		assertEquals(2, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		Map[] vRequiredRes = new HashMap[2];
		vRequiredRes[0] = new HashMap();
		vRequiredRes[0].put("alpha", new Integer(1));
		vRequiredRes[0].put("beta", "Something");
		vRequiredRes[0].put("gamma", new Double(3453434.00));
		vRequiredRes[1] = new HashMap();
		vRequiredRes[1].put("alpha", null);
		vRequiredRes[1].put("beta", "AAA");
		vRequiredRes[1].put("gamma", new Double(345322434.00 * 1.00));
		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
		vRes = vDBLayer.queryDatabaseCached("select * from test_table where alpha = 1 or alpha is null and beta = 'AAA'", null, "TestPool");
		assertEquals(2, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
	}

	public void testDBLayerCachedQueryOperatorPrecedence2()
			throws ApplicationContextLocatorException, ConfigurationException, DBLayerException {
		(new ApplicationContextLocator()).getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		DBLayer vDBLayer = (new ApplicationContextLocator()).getApplicationContext().getDBLayer("Test");

		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		// Add more test data	
		prepData10();
		// The parentheses apply beta = 'AAA' to both alternatives, so only (null, "AAA") remains;
		// (1, "Something") now fails.
		List vRes = vDBLayer.queryDatabaseCached("select * from test_table where (alpha = 1 or alpha is null) and beta = 'AAA'", null, "TestPool");
		System.out.println(">>>>N>" + vRes.toString() + "<<<<<<");
		assertEquals(1, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		Map[] vRequiredRes = new HashMap[1];
		vRequiredRes[0] = new HashMap();
		vRequiredRes[0].put("alpha", null);
		vRequiredRes[0].put("beta", "AAA");
		vRequiredRes[0].put("gamma", new Double(345322434.00 * 1.00));

		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
		vRes = vDBLayer.queryDatabaseCached("select * from test_table where (alpha = 1 or alpha is null) and beta = 'AAA'", null, "TestPool");
		assertEquals(1, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
	}

	public void testDBLayerCachedQueryComplexBraces1()
			throws ApplicationContextLocatorException, ConfigurationException, DBLayerException {
		(new ApplicationContextLocator()).getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		DBLayer vDBLayer = (new ApplicationContextLocator()).getApplicationContext().getDBLayer("Test");

		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		// Add more test data	
		prepData10();
		// The outer "or beta is null" alone selects (null, null) and (11122, null), and alpha = 1
		// adds (1, "Something"). The middle branch needs alpha and beta both null, a row already
		// included, so the inner groups add nothing and 3 rows result.
		List vRes = vDBLayer.queryDatabaseCached("select * from test_table where (alpha = 1 or (alpha is null and beta is null) and ((alpha = 2 and gamma < 10000 or beta = 'AAA') or (alpha = 3 and gamma > 100000))) or ((((beta is null))))", null, "TestPool");
		System.out.println(">>>>N>" + vRes.toString() + "<<<<<<");
		assertEquals(3, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		Map[] vRequiredRes = new HashMap[3];
		vRequiredRes[0] = new HashMap();
		vRequiredRes[0].put("alpha", new Integer(11122));
		vRequiredRes[0].put("beta", null);
		vRequiredRes[0].put("gamma", new Double(34513434.00));
		vRequiredRes[1] = new HashMap();
		vRequiredRes[1].put("alpha", null);
		vRequiredRes[1].put("beta", null);
		vRequiredRes[1].put("gamma", new Double(3453434.00));
		vRequiredRes[2] = new HashMap();
		vRequiredRes[2].put("alpha", new Integer(1));
		vRequiredRes[2].put("beta", "Something");
		vRequiredRes[2].put("gamma", new Double(3453434.00));
		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
		vRes = vDBLayer.queryDatabaseCached("select * from test_table where (alpha = 1 or (alpha is null and beta is null) and ((alpha = 2 and gamma < 10000 or beta = 'AAA') or (alpha = 3 and gamma > 100000))) or ((((beta is null))))", null, "TestPool");
		assertEquals(3, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
	}

	public void testDBLayerCachedQueryComplexBraces2()
			throws ApplicationContextLocatorException, ConfigurationException, DBLayerException {
		(new ApplicationContextLocator()).getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		DBLayer vDBLayer = (new ApplicationContextLocator()).getApplicationContext().getDBLayer("Test");

		DBDataCache vBD = getBasicDBDataCache();
		vBD.invalidateAllCaches("TestPool");
		// Add more test data	
		prepData10();
		// Without parentheses this reads alpha = 1, or (alpha is null and beta is null and alpha =
		// 2 and gamma < 10000), or beta = 'AAA', or (alpha = 3 and gamma > 100000), or beta is
		// null. The second term can never hold; the others select alpha 1, (null, "AAA"), (2,
		// "AAA"), alpha 3 with gamma 3453434, (null, null) and (11122, null), giving 6 rows.
		List vRes = vDBLayer.queryDatabaseCached("select * from test_table where alpha = 1 or alpha is null and beta is null and alpha = 2 and gamma < 10000 or beta = 'AAA' or alpha = 3 and gamma > 100000 or beta is null", null, "TestPool");
		System.out.println(">>>>N>" + vRes.toString() + "<<<<<<");
		assertEquals(6, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());

		Map[] vRequiredRes = new HashMap[6];
		vRequiredRes[0] = new HashMap();
		vRequiredRes[0].put("alpha", new Integer(11122));
		vRequiredRes[0].put("beta", null);
		vRequiredRes[0].put("gamma", new Double(34513434.00));
		vRequiredRes[1] = new HashMap();
		vRequiredRes[1].put("alpha", null);
		vRequiredRes[1].put("beta", null);
		vRequiredRes[1].put("gamma", new Double(3453434.00));
		vRequiredRes[2] = new HashMap();
		vRequiredRes[2].put("alpha", new Integer(1));
		vRequiredRes[2].put("beta", "Something");
		vRequiredRes[2].put("gamma", new Double(3453434.00));
		vRequiredRes[3] = new HashMap();
		vRequiredRes[3].put("alpha", null);
		vRequiredRes[3].put("beta", "AAA");
		vRequiredRes[3].put("gamma", new Double(345322434.00 * 1.00));
		vRequiredRes[4] = new HashMap();
		vRequiredRes[4].put("alpha", new Integer(2));
		vRequiredRes[4].put("beta", "AAA");
		vRequiredRes[4].put("gamma", new Double(4.00));
		vRequiredRes[5] = new HashMap();
		vRequiredRes[5].put("alpha", new Integer(3));
		vRequiredRes[5].put("beta", "Something");
		vRequiredRes[5].put("gamma", new Double(3453434.00));

		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
		vRes = vDBLayer.queryDatabaseCached("select * from test_table where alpha = 1 or alpha is null and beta is null and alpha = 2 and gamma < 10000 or beta = 'AAA' or alpha = 3 and gamma > 100000 or beta is null", null, "TestPool");
		assertEquals(6, vRes.size());
		assertEquals(3, ((HashMap) vRes.get(0)).keySet().size());
		assertTrue(checkIfEquals(vRequiredRes, vRes) == vRequiredRes.length);
	}

	/**
	 * TestSuite collects every public test method of this class.
	 */
	public static Test suite() {
		return new TestSuite(BasicDBDataCacheTest.class);
	}

	/**
	 * Runs all tests with the JUnit text runner when started from the command line.
	 */
	public static void main(String arg[]) {
		TestRunner.run(suite());
	}
}
