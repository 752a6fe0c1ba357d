package net.za.pwnconsulting.dblayer.cache;

import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.ShippedConfiguration;
import net.za.pwnconsulting.dblayer.cache.parser.BasicSQLCacheParser;
import net.za.pwnconsulting.dblayer.cache.parser.FromTable;
import net.za.pwnconsulting.dblayer.config.DBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

public class DBDataCacheJobTest extends TestCase {
	private DBLayer mDBLayer;
	private DBDataCache mCache;

	/** Empties both test tables, gives each one row and starts the "Test" cache empty. */
	protected void setUp() throws Exception {
		new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		mDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
		mCache = mDBLayer.getDBDataCache();
		mDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
		mDBLayer.submitTransaction(new SQLStatement("delete from test_table2", null, false), "TestPool");
		insert(new Integer(6), "Something");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table2 values (?,?,?)", new Object[]{new Integer(1), "One", new Double(1)}, false), "TestPool");
		// Rows were written straight to the database above, so the cache is cleared last;
		// otherwise a test could read rows cached by an earlier test.
		mCache.invalidateAllCaches();
	}

	private void insert(Integer pAlpha, String pBeta) throws Exception {
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{pAlpha, pBeta, new Double(1)}, false), "TestPool");
	}

	/** Row count of the table as the cache answers it: "table@pool=n" */
	private static String rows(DBDataCache pCache, String pTable, String pPool) throws Exception {
		return pTable + "@" + pPool + "=" + pCache.queryDatabase("select * from " + pTable, null, pPool).size();
	}

	/** Caches test_table through TestPool and crm_eppix and test_table2 through TestPool, then adds a row to each table behind the cache's back. */
	private void cacheThenAddRows() throws Exception {
		// Reading all three first fills the cache, and the assertion below shows they are stale.
		// Any later change in a count therefore comes only from the invalidation under test.
		String vCached = cached();
		insert(new Integer(7), "Added");
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table2 values (?,?,?)", new Object[]{new Integer(2), "Two", new Double(2)}, false), "TestPool");
		assertEquals("stale before any invalidation", vCached, cached());
	}

	private String cached() throws Exception {
		return rows(mCache, "test_table", "TestPool") + " " + rows(mCache, "test_table", "crm_eppix") + " " + rows(mCache, "test_table2", "TestPool");
	}

	/** invalidateSpecificCaches(table, pool) freshens only that table in that pool. */
	public void testInvalidateTable() throws Exception {
		cacheThenAddRows();
		mCache.invalidateSpecificCaches("test_table", "TestPool");
		// Each table starts with 1 row and gains 1, so a re-read entry shows 2. crm_eppix reaches
		// the same table but still shows 1, so cache entries are kept per pool name.
		assertEquals("test_table@TestPool=2 test_table@crm_eppix=1 test_table2@TestPool=1", cached());
	}

	/** invalidateAllCaches(pool) freshens every table of that pool only. */
	public void testInvalidatePool() throws Exception {
		cacheThenAddRows();
		mCache.invalidateAllCaches("TestPool");
		assertEquals("test_table@TestPool=2 test_table@crm_eppix=1 test_table2@TestPool=2", cached());
	}

	/** invalidateAllCaches() freshens every pool. */
	public void testInvalidateAll() throws Exception {
		cacheThenAddRows();
		mCache.invalidateAllCaches();
		assertEquals("test_table@TestPool=2 test_table@crm_eppix=2 test_table2@TestPool=2", cached());
	}

	/** Rows are cached by table name: two tables under one alias give their own rows, and invalidating the table freshens the aliased select. */
	public void testTableAlias() throws Exception {
		insert(new Integer(7), "Added");
		// Two rows: alpha 6 from setUp and 7 added here.
		assertEquals(2, mCache.queryDatabase("select * from test_table x", null, "TestPool").size());
		assertEquals(1, mCache.queryDatabase("select * from test_table2 x where x.alpha2 > 0", null, "TestPool").size());
		mDBLayer.submitTransaction(new SQLStatement("insert into test_table2 values (?,?,?)", new Object[]{new Integer(2), "Two", new Double(2)}, false), "TestPool");
		mCache.invalidateSpecificCaches("test_table2", "TestPool");
		assertEquals(2, mCache.queryDatabase("select * from test_table2 x where x.alpha2 > 0", null, "TestPool").size());
	}

	/** The invalidation timer: with an interval of 1 s the cached answer is stale at first and fresh after ~1.5 s, without any invalidation call. */
	public void testInvalidationTimer() throws Exception {
		DBLayerConfiguration vConfig = ShippedConfiguration.load("\"CacheInvalidationInterval\" value=\"900\"", "\"CacheInvalidationInterval\" value=\"1\"");
		try {
			DBDataCache vCache = ((DBLayer) vConfig.getBeanFactory().getBean(DBLayer.class)).getDBDataCache();
			// Wait for a tick (the row added shows up), so that the stale check below runs well before the next one
			rows(vCache, "test_table", "TestPool");
			insert(new Integer(7), "Added");
			// The 3 s cap keeps a missing tick from hanging the test; the loop then ends and the
			// assertion below fails instead.
			long vEnd = System.currentTimeMillis() + 3000;
			while (!rows(vCache, "test_table", "TestPool").endsWith("=2") && System.currentTimeMillis() < vEnd)
				Thread.sleep(20);
			// This row goes in just after a tick, about 1 s before the next one, so the read below
			// must still see 2, not 3.
			insert(new Integer(8), "Added");
			assertEquals("test_table@TestPool=2", rows(vCache, "test_table", "TestPool"));
			// 1.5 intervals is enough for at least one tick, after which all 3 rows are read.
			Thread.sleep(1500);
			assertEquals("test_table@TestPool=3", rows(vCache, "test_table", "TestPool"));
		} finally {
			vConfig.shutdown();
		}
	}

	/** A clear that throws once does not end the invalidation timer: later clears still run. */
	public void testInvalidatorSurvivesException() throws Exception {
		final int[] vRuns = {0};
		// A daemon timer cannot keep the JVM alive if cancel is never reached.
		java.util.Timer vTimer = new java.util.Timer(true);
		vTimer.schedule(new CacheInvalidatorMonitor(new BasicDBDataCache() {
			public void invalidateAllCaches() {
				// The count is held in an array because the anonymous class can only capture a
				// final local. Only the first run throws.
				if (++vRuns[0] == 1)
					throw new IllegalStateException("first clear fails");
			}
		}), 0, 10);
		// With a 10 ms period, 300 ms allows about 30 runs. A java.util.Timer thread ends on an
		// exception its task does not catch, so a count above 1 means the monitor survived the
		// throw.
		Thread.sleep(300);
		vTimer.cancel();
		assertTrue("clears run: " + vRuns[0], vRuns[0] > 1);
	}

	/** The cache parser refuses a FROM after a line break, so the cached query answers from the database. */
	public void testFromAfterLineBreak() throws Exception {
		List vRes = mDBLayer.queryDatabaseCached("select beta\nfrom test_table", null, "TestPool");
		assertEquals("Something", ((Map) vRes.get(0)).get("beta"));
	}

	/** A join keyword right after an unaliased table keeps its type, and ON may follow an unaliased join table. */
	public void testJoinParse() throws Exception {
		String[] vJoins = {"join", "right outer join", "full outer join"};
		for (int i = 0; i < vJoins.length; i++) {
			FromTable vFT = (FromTable) new BasicSQLCacheParser().parseSQLSelect("select * from test_table " + vJoins[i] + " test_table2 on alpha = alpha2").getFromTables().get(0);
			// The expected code is picked by the same index as the join text, so the two arrays
			// must stay in step.
			assertEquals(vJoins[i], new int[]{1, 3, 4}[i], vFT.getJoinType());
			// With no alias given, the table name serves as the alias.
			assertEquals("test_table2", vFT.getJoinTableReference().getTableAlias());
		}
	}

	/** The bracket right after an IN list closes the enclosing group. */
	public void testInListInBrackets() throws Exception {
		assertEquals(1, mCache.queryDatabase("select * from test_table where (alpha in (6,7)) and beta = 'Something'", null, "TestPool").size());
	}

	/** An interval of 0 turns the cache off: the cache misses every query and queryDatabaseCached answers from the database. */
	public void testDisabledCache() throws Exception {
		DBLayerConfiguration vConfig = ShippedConfiguration.load("\"CacheInvalidationInterval\" value=\"900\"", "\"CacheInvalidationInterval\" value=\"0\"");
		try {
			DBLayer vDBLayer = (DBLayer) vConfig.getBeanFactory().getBean(DBLayer.class);
			try {
				vDBLayer.getDBDataCache().queryDatabase("select * from test_table", null, "TestPool");
				fail("the disabled cache answered");
			} catch (CacheMissException e) {
			}
			List vRes = vDBLayer.queryDatabaseCached("select beta from test_table where alpha = ?", new Object[]{new Integer(6)}, "TestPool");
			assertEquals(1, vRes.size());
			assertEquals("Something", ((Map) vRes.get(0)).get("beta"));
		} finally {
			vConfig.shutdown();
		}
	}

	/** Cached queries keep the mends: like '%at' matches 'Cat', like 'Cat' only 'Cat', and not between keeps only the rows outside the bounds (not a null alpha). */
	public void testMendedLikeAndNotBetween() throws Exception {
		insert(new Integer(2), "Cat");
		insert(new Integer(-5), "Mat!");
		// A null alpha is neither between nor outside the bounds, so NOT BETWEEN must drop it.
		insert(null, null);
		// Only 'Cat' matches: 'Mat!' ends in '!', and 'Something' does not end in 'at'.
		List vRes = mCache.queryDatabase("select * from test_table where beta like '%at'", null, "TestPool");
		assertEquals(1, vRes.size());
		assertEquals("Cat", ((Map) vRes.get(0)).get("beta"));
		assertEquals(1, mCache.queryDatabase("select * from test_table where beta like 'Cat'", null, "TestPool").size());
		vRes = mCache.queryDatabase("select * from test_table where alpha not between ? and ?", new Object[]{new Integer(0), new Integer(5)}, "TestPool");
		// The alphas are 6, 2, -5 and null; only 6 and -5 lie outside 0..5.
		assertEquals(2, vRes.size());
		for (Object vRow : vRes) {
			Integer vAlpha = (Integer) ((Map) vRow).get("alpha");
			assertTrue(vRes.toString(), vAlpha != null && (vAlpha.intValue() < 0 || vAlpha.intValue() > 5));
		}
		// With reversed bounds no value is between them, so every non-null alpha (6, 2 and -5) is
		// kept and the null is still dropped.
		assertEquals("no row is between 5 and 0", 3, mCache.queryDatabase("select * from test_table where alpha not between 5 and 0", null, "TestPool").size());
	}
}
