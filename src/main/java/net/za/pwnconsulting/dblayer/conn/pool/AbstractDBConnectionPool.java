package net.za.pwnconsulting.dblayer.conn.pool;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.apache.log4j.Logger;
import org.dom4j.Node;

/**
 * Implement any basic functionality. Mainly deal with fields which are populated internally (like the started flag)
 * 
 */
public abstract class AbstractDBConnectionPool extends AbstractBaseDBLayerConfiguration implements DBConnectionPool
{
	/**
	 * Base class that holds state set internally, such as the started flag, name and product name,
	 * for concrete pools.
	 */
	protected String mPoolName;
	protected boolean mStarted;

	/**
	 * Starts as "Unknown" until a subclass fills it in.
	 */
	protected String mDatabaseProductName;

	// Default Retry Counts and Wait Times
	private final static int DEFAULT_BROKEN_CON_RETRY_COUNT = 0;
	/**
	 * All defaults are zero, so a pool with no retries node gets no retries and no delay.
	 */
	private final static int DEFAULT_BROKEN_CON_RETRY_WAIT = 0;
	private final static int DEFAULT_LOCKED_ROW_RETRY_COUNT = 0;
	private final static int DEFAULT_LOCKED_ROW_RETRY_WAIT = 0;

	// Log4j Logging
	protected final Logger mLogger = Logger.getLogger(this.getClass().getName());
	
	/**
	 * New pools begin stopped, with an unknown product name.
	 */
	protected AbstractDBConnectionPool()
	{
		this.mStarted = false;
		this.mDatabaseProductName = "Unknown";
	}
	
	/**
	 * Helper method to build the retries settings. If the retries node is null, use default values, otherwise, we read from node
	 * @param pRetries XPath Node containing the retries config
	 * @return The retries settings
	 * @throws ConfigurationException If the XML document was invalid
	 */
	public static Retries loadRetries(Node pRetries) throws ConfigurationException
	{
		// If no retry information is provided, just use default values
		if (pRetries != null)
		{
			// Reads retry_count and retry_delay from broken_conn and locked_row; a missing node or
			// attribute gives a value that the validity checks below reject.
			String vBrokenConRetryCount = pRetries.valueOf("./broken_conn/@retry_count");
			String vBrokenConRetryWait = pRetries.valueOf("./broken_conn/@retry_delay");
			String vLockedRowRetryCount = pRetries.valueOf("./locked_row/@retry_count");
			String vLockedRowRetryWait = pRetries.valueOf("./locked_row/@retry_delay");


			// Check if the retry information was valid
			if (!Utils.isValidInteger(vBrokenConRetryCount)) throw new ConfigurationException("The XML configuration document does not contain a valid broken_conn node");
			// Once a retries node is present, all four values are required; there is no per-value
			// fallback to the defaults.
			if (!Utils.isValidInteger(vBrokenConRetryWait)) throw new ConfigurationException("The XML configuration document does not contain a valid broken_conn node");
			if (!Utils.isValidInteger(vLockedRowRetryCount)) throw new ConfigurationException("The XML configuration document does not contain a valid locked_row node");
			if (!Utils.isValidInteger(vLockedRowRetryWait)) throw new ConfigurationException("The XML configuration document does not contain a valid locked_row node");

			// Set retry values
			Retries vRetries = new Retries(
					Utils.getInt(vBrokenConRetryCount),
					Utils.getInt(vBrokenConRetryWait),
					Utils.getInt(vLockedRowRetryCount),
					Utils.getInt(vLockedRowRetryWait)
					);

			return vRetries;
		}
		else
		{
			// Only a completely absent retries node selects the defaults, for example all four
			// fields set to 0.
			return new Retries(DEFAULT_BROKEN_CON_RETRY_COUNT, DEFAULT_BROKEN_CON_RETRY_WAIT, DEFAULT_LOCKED_ROW_RETRY_COUNT, DEFAULT_LOCKED_ROW_RETRY_WAIT);
		}
	}
	
	public boolean isStarted()
    {
    	return this.mStarted;
    }
    public String getPoolName()
    {
    	return this.mPoolName;
    }
	public String getDatabaseProductName()
	{
		return this.mDatabaseProductName;
	}
}
