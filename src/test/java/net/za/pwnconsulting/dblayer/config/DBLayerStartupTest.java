package net.za.pwnconsulting.dblayer.config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.DBLayerMain;
import net.za.pwnconsulting.dblayer.ShippedConfiguration;
import net.za.pwnconsulting.dblayer.common.DBLayerConstants;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayerException;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

public class DBLayerStartupTest extends TestCase {
	/** @return The DBLayer of the "Test" application, loaded from the shipped files */
	private static DBLayer testDBLayer() throws Exception {
		new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test");
		return new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
	}

	/** A host section holding the pool HostPool, told apart by its date format */
	private static String host(String pName, String pDateFormat) {
		return "<host name=\"" + pName + "\"><jdbc2ds_pool name=\"HostPool\""
				+ " class=\"net.za.pwnconsulting.dblayer.conn.pool.vendor_datasource.JDBC2DSDBConnectionPool\""
				+ " datasource_jndi_name=\"jdbc/TestDS\" initial_context_factory=\"org.osjava.sj.SimpleContextFactory\""
				+ " supports_transactions=\"true\" date_fmt=\"" + pDateFormat + "\" time_fmt=\"HH:mm:ss\"/></host>";
	}

	/** Starts the shipped configuration with these host sections; gives each named pool's date format, or "none" */
	private static String dateFormats(String pHosts, String... pPools) throws Exception {
		// The host sections are spliced in right after the general pools by replacing the closing
		// tag.
		DBLayerConfiguration vConfig = ShippedConfiguration.load("</pools>", "</pools><host_specific_pools>" + pHosts + "</host_specific_pools>");
		try {
			StringBuilder vRes = new StringBuilder();
			for (String vPool : pPools) {
				try {
					// Asking for an unknown pool throws DBConnectionLayerException, which is
					// recorded as "none".
					vRes.append(vConfig.getDBConnectionLayer().getDateFormat(vPool)).append(' ');
				} catch (DBConnectionLayerException e) {
					vRes.append("none ");
				}
			}
			return vRes.toString().trim();
		} finally {
			vConfig.shutdown();
		}
	}

	private static void assertRefused(String... pReplacements) throws Exception {
		try {
			ShippedConfiguration.load(pReplacements).shutdown();
			// The replacements come in (find, replace) pairs; [1] is the first replacement text.
			// The fail call sits inside the try, but its error is not a ConfigurationException, so
			// it is not swallowed.
			fail("started with " + pReplacements[1]);
		} catch (ConfigurationException e) {
		}
	}

	/** Start-up of the "Test" application from the shipped files gives a DBLayer that queries TestPool. */
	public void testShippedApplicationStarts() throws Exception {
		List vRes = testDBLayer().queryDatabase("select 41 + 1 as answer", null, "TestPool");
		assertEquals(1, vRes.size());
		// The answer is read as a Number because the driver chooses the numeric type.
		assertEquals(42, ((Number) ((Map) vRes.get(0)).get("answer")).intValue());
	}

	/** The pool alias crm_eppix reaches TestPool: a query through it sees a row written through TestPool. */
	public void testPoolAlias() throws Exception {
		DBLayer vDBLayer = testDBLayer();
		vDBLayer.submitTransaction(new SQLStatement("delete from test_table", null, false), "TestPool");
		vDBLayer.submitTransaction(new SQLStatement("insert into test_table values (?,?,?)", new Object[]{new Integer(77), "Aliased", new Double(1.5)}, false), "TestPool");
		List vRes = vDBLayer.queryDatabase("select beta from test_table where alpha = ?", new Object[]{new Integer(77)}, "crm_eppix");
		assertEquals(1, vRes.size());
		assertEquals("Aliased", ((Map) vRes.get(0)).get("beta"));
	}

	/** host_specific_pools: this host's section wins over "*" and replaces the general pools, "*" serves any other host, and neither refuses to start. */
	public void testHostSpecificPools() throws Exception {
		String vHost = InetAddress.getLocalHost().getHostName();
		// This host appears lower-cased, second in a comma list. Its section wins over "*", giving
		// dd/MM/yyyy, and replaces the general pools, so TestPool is gone.
		assertEquals("dd/MM/yyyy none", dateFormats(host("*", "MM/dd/yyyy") + host("elsewhere, " + vHost.toLowerCase(), "dd/MM/yyyy"), "HostPool", "TestPool"));
		// The "*" section applies even when listed after a section that does not match.
		assertEquals("MM/dd/yyyy", dateFormats(host("elsewhere", "dd/MM/yyyy") + host("*", "MM/dd/yyyy"), "HostPool"));
		try {
			dateFormats(host("elsewhere", "dd/MM/yyyy"), "HostPool");
			fail("started without a section for this host or \"*\"");
		} catch (ConfigurationException e) {
		}
	}

	/** The version check refuses a document newer than 2.0 and one of an older major version. */
	public void testVersionCheck() throws Exception {
		assertRefused("<dblayer version=\"2.0\">", "<dblayer version=\"2.1\">");
		// 1.9 is below 2.0 and of the older major version 1.
		assertRefused("<dblayer version=\"2.0\">", "<dblayer version=\"1.9\">");
	}

	/** An invalid retries or diagnostics section refuses to start. */
	public void testInvalidGlobalSectionsRefused() throws Exception {
		assertRefused("<broken_conn retry_count=\"1\"", "<broken_conn retry_count=\"often\"");
		assertRefused("<diagnostics enabled=\"false\"/>", "<diagnostics enabled=\"perhaps\"/>");
		assertRefused("<diagnostics enabled=\"false\"/>", "<diagnostics enabled=\"true\" method=\"smoke\"/>");
		assertRefused("<diagnostics enabled=\"false\"/>", "<diagnostics enabled=\"true\" method=\"socket\"/>");
	}

	/** DBLayerMain prints the version banner. */
	public void testMainPrintsBanner() {
		PrintStream vOut = System.out;
		ByteArrayOutputStream vCaptured = new ByteArrayOutputStream();
		// Autoflush makes the banner reach the buffer before it is checked.
		System.setOut(new PrintStream(vCaptured, true));
		try {
			DBLayerMain.main(new String[0]);
		} finally {
			// Restored in finally so that a failing main leaves System.out intact for later tests.
			System.setOut(vOut);
		}
		assertTrue(vCaptured.toString(), vCaptured.toString().startsWith("DBLayer v" + DBLayerConstants.DBLAYER_VERSION + ". Copyright"));
	}
}
