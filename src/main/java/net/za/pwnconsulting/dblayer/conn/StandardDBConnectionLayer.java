/*
 * Routes connection requests and pool queries to named DBConnectionPool objects kept in the
 * inherited mPools map. A name given by a caller is first looked up in mPools; if it is absent
 * there, it is looked up in mPoolAliases and replaced by the pool name found there. Most per-pool
 * methods repeat that lookup, then call the matching method on the resolved pool. Pool failures
 * during connection handling are logged at error level and rethrown as DBConnectionLayerException.
 */
package net.za.pwnconsulting.dblayer.conn;

import java.sql.Connection;
import java.util.Iterator;

import net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPool;
import net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.dom4j.Document;

/**
 * Adds no configuration of its own, so the pool map and alias map filled by the parent class are
 * its only state.
 */
public class StandardDBConnectionLayer extends AbstractDBConnectionLayer
{
	protected void initConfig(Document pDocument) throws ConfigurationException
	{
		// Nothing, as we have no config apart from the generic DBLayer config
	}
	/**
	 * Starts every pool in mPools in the map's iteration order. If one pool's start throws, the
	 * loop ends and pools not yet visited stay unstarted, while those already started are left
	 * running.
	 */
	public void start() throws DBConnectionPoolException
	{
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Starting All Pools...");
		Iterator vI = mPools.keySet().iterator();
		
		while (vI.hasNext()) ((DBConnectionPool)mPools.get(vI.next())).start();
		
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "All Pools Started.");
	}
	/**
	 * Stops pools in the same way as start(); an exception from one pool leaves the pools after it
	 * still running.
	 */
	public void stop() throws DBConnectionPoolException
	{
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Stopping All Pools...");
		Iterator vI = mPools.keySet().iterator();
		
		while (vI.hasNext()) ((DBConnectionPool)mPools.get(vI.next())).stop();

		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "All Pools Stopped.");
	}
	/**
	 * Takes the real pool name only. mPoolAliases is not consulted, so passing an alias raises the
	 * "not found" error.
	 */
	public void start(String pPoolName) throws DBConnectionLayerException, DBConnectionPoolException
	{
		if (!mPools.containsKey(pPoolName)) throw new DBConnectionLayerException("Could not start pool ["+pPoolName+"] because it was not found");
		
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Starting Pool ["+pPoolName+"]...");
		((DBConnectionPool)mPools.get(pPoolName)).start();
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Started Pool ["+pPoolName+"]...");
	}
	/**
	 * Like start(String), this accepts only a key of mPools, never an alias.
	 */
	public void stop(String pPoolName) throws DBConnectionLayerException, DBConnectionPoolException
	{
		if (!mPools.containsKey(pPoolName)) throw new DBConnectionLayerException("Could not stop pool ["+pPoolName+"] because it was not found");
		
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Stopping Pool ["+pPoolName+"]...");
		((DBConnectionPool)mPools.get(pPoolName)).stop();
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Stopped Pool ["+pPoolName+"]...");
	}
	/**
	 * Returns a connection from the named pool, or through its alias, with pForceNew passed to the
	 * pool unchanged. For example, if "reports" is not in mPools but mPoolAliases maps it to
	 * "main", the connection comes from pool "main".
	 */
	public Connection getConnection(String pPoolName, boolean pForceNew) throws DBConnectionLayerException
	{
		String vPoolName = pPoolName;
		// A real pool name wins over an alias with the same name, because mPoolAliases is read
		// only when mPools has no entry. Alias resolution goes one step only: the value found is
		// used directly as a key into mPools.
		if (!mPools.containsKey(pPoolName))
		{
			if (!mPoolAliases.containsKey(pPoolName)) throw new DBConnectionLayerException("Could not locate pool ["+pPoolName+"]");
			else
			{
				 vPoolName = (String)mPoolAliases.get(pPoolName);
				 BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Requested pool ["+pPoolName+"] is aliased to pool ["+vPoolName+"]");
			}
		}
		
		// The log shows the name the caller asked for, not the resolved pool name.
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Retrieving ["+(pForceNew?"new":"cached")+"] connection in pool ["+pPoolName+"]...");
		
		try {
			DBConnectionPool vPool = (DBConnectionPool)mPools.get(vPoolName);
			return vPool.getConnection(pForceNew);
		}
		catch (DBConnectionPoolException e)
		{
			// The pool's message is kept with a prefix, and the original exception is attached as
			// the cause, so callers deal with only one exception type.
			String vMessage = "Problem in DBLayer: "+e.getMessage();
			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
			throw new DBConnectionLayerException(vMessage, e);
		}
	}
	/**
	 * Delegates with pForceNew set to false, so each call writes two debug lines: this one, then
	 * the one in the two-argument overload.
	 */
	public Connection getConnection(String pPoolName) throws DBConnectionLayerException
	{
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Retrieving connection in pool ["+pPoolName+"]...");
		// By default we do not force a new connection
		return this.getConnection(pPoolName, false);
	}
	/**
	 * Hands a connection back to the named or aliased pool. Callers should pass the same name they
	 * used to obtain it, because the pool itself is chosen only by name.
	 */
	public void releaseConnection(Connection pConnection, String pPoolName) throws DBConnectionLayerException
	{
		String vPoolName = pPoolName;
		if (!mPools.containsKey(pPoolName))
		{
			if (!mPoolAliases.containsKey(pPoolName)) throw new DBConnectionLayerException("Could not locate pool ["+pPoolName+"]");
			else
			{
				 vPoolName = (String)mPoolAliases.get(pPoolName);
				 BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Requested pool ["+pPoolName+"] is aliased to pool ["+vPoolName+"]");
			}
		}
		
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Releasing connection in pool ["+pPoolName+"]...");
		
		try {
			DBConnectionPool vPool = (DBConnectionPool)mPools.get(vPoolName);
			vPool.releaseConnection(pConnection);
		}
		catch (DBConnectionPoolException e)
		{
			String vMessage = "Problem in DBLayer: "+e.getMessage();
			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
			throw new DBConnectionLayerException(vMessage, e);
		}
	}
	/**
	 * Asks the resolved pool to drop the connection rather than take it back for reuse; pool
	 * errors are wrapped in the same way as in getConnection.
	 */
	public void removeConnection(Connection pConnection, String pPoolName) throws DBConnectionLayerException
	{
		String vPoolName = pPoolName;
		if (!mPools.containsKey(pPoolName))
		{
			if (!mPoolAliases.containsKey(pPoolName)) throw new DBConnectionLayerException("Could not locate pool ["+pPoolName+"]");
			else
			{
				 vPoolName = (String)mPoolAliases.get(pPoolName);
				 BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Requested pool ["+pPoolName+"] is aliased to pool ["+vPoolName+"]");
			}
		}
		
		BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Removing connection from pool ["+pPoolName+"]...");
		
		try {
			DBConnectionPool vPool = (DBConnectionPool)mPools.get(vPoolName);
			vPool.removeConnection(pConnection);
		}
		catch (DBConnectionPoolException e)
		{
			String vMessage = "Problem in DBLayer: "+e.getMessage();
			BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
			throw new DBConnectionLayerException(vMessage, e);
		}
	}
	/**
	 * After resolving the name, returns the pool's retry settings. Only lookup failures are raised
	 * here, because the pool call declares no checked exception.
	 */
	public Retries getPoolRetries(String pPoolName) throws DBConnectionLayerException
	{
		String vPoolName = pPoolName;
		if (!mPools.containsKey(pPoolName))
		{
			if (!mPoolAliases.containsKey(pPoolName)) throw new DBConnectionLayerException("Could not locate pool ["+pPoolName+"]");
			else
			{
				 vPoolName = (String)mPoolAliases.get(pPoolName);
				 BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Requested pool ["+pPoolName+"] is aliased to pool ["+vPoolName+"]");
			}
		}
		return ((DBConnectionPool)mPools.get(vPoolName)).getPoolRetries();
	}
	/**
	 * The four getters from here on resolve names in the same way and return whatever the pool
	 * reports, with no caching and no wrapping.
	 */
	public boolean supportsTransactions(String pPoolName) throws DBConnectionLayerException
	{
		String vPoolName = pPoolName;
		if (!mPools.containsKey(pPoolName))
		{
			if (!mPoolAliases.containsKey(pPoolName)) throw new DBConnectionLayerException("Could not locate pool ["+pPoolName+"]");
			else
			{
				 vPoolName = (String)mPoolAliases.get(pPoolName);
				 BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Requested pool ["+pPoolName+"] is aliased to pool ["+vPoolName+"]");
			}
		}
		return ((DBConnectionPool)mPools.get(vPoolName)).supportsTransactions();
	}
	/**
	 * For pools derived from AbstractDBConnectionPool, this returns "Unknown" until the pool sets
	 * mDatabaseProductName.
	 */
	public String getDatabaseProductName(String pPoolName) throws DBConnectionLayerException
	{
		String vPoolName = pPoolName;
		if (!mPools.containsKey(pPoolName))
		{
			if (!mPoolAliases.containsKey(pPoolName)) throw new DBConnectionLayerException("Could not locate pool ["+pPoolName+"]");
			else
			{
				 vPoolName = (String)mPoolAliases.get(pPoolName);
				 BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Requested pool ["+pPoolName+"] is aliased to pool ["+vPoolName+"]");
			}
		}
		return ((DBConnectionPool)mPools.get(vPoolName)).getDatabaseProductName();
	}
	/**
	 * The format string comes straight from the pool, with no check or change here.
	 */
	public String getDateFormat(String pPoolName) throws DBConnectionLayerException
	{
		String vPoolName = pPoolName;
		if (!mPools.containsKey(pPoolName))
		{
			if (!mPoolAliases.containsKey(pPoolName)) throw new DBConnectionLayerException("Could not locate pool ["+pPoolName+"]");
			else
			{
				 vPoolName = (String)mPoolAliases.get(pPoolName);
				 BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Requested pool ["+pPoolName+"] is aliased to pool ["+vPoolName+"]");
			}
		}
		return ((DBConnectionPool)mPools.get(vPoolName)).getDateFormat();
	}
	public String getTimeFormat(String pPoolName) throws DBConnectionLayerException
	{
		String vPoolName = pPoolName;
		if (!mPools.containsKey(pPoolName))
		{
			if (!mPoolAliases.containsKey(pPoolName)) throw new DBConnectionLayerException("Could not locate pool ["+pPoolName+"]");
			else
			{
				 vPoolName = (String)mPoolAliases.get(pPoolName);
				 BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Requested pool ["+pPoolName+"] is aliased to pool ["+vPoolName+"]");
			}
		}
		return ((DBConnectionPool)mPools.get(vPoolName)).getTimeFormat();
	}
}
