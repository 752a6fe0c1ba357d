package net.za.pwnconsulting.dblayer.conn.pool.vendor_datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.sql.DataSource;

import net.za.pwnconsulting.dblayer.conn.pool.AbstractDBConnectionPool;
import net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.dblayer.conn.pool.standard.PoolParameters;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.exceptions.NotImplementedException;
import net.za.pwnconsulting.javaconfig.j2ee.jndi.JNDIException;
import net.za.pwnconsulting.javaconfig.j2ee.jndi.JNDISupport;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.dom4j.Node;

/**
 * A connection pool based on JDBC 2 Datasources
 *
 */
public class JDBC2DSDBConnectionPool extends AbstractDBConnectionPool {
   private JDBC2DSPoolParameters mPoolParameters;
   private DataSource mDataSource;

   /**
    * Initialize the DB connection pool.
    * @param pPool The configuration.
    * @param pRetries The default retry configuration.
    * @throws ConfigurationException In case the configuration is invalid.
    */
   public void initPool(Node pPool, Retries pRetries) throws ConfigurationException {
      BasicLogger.getBasicLogger().info(mLogger,
                                        LMS.OWNER_DBLAYER,
                                        "Reading pool configuration...");

      // The name, JNDI name and context factory are mandatory; an empty value for any of them
      // rejects the whole pool.
      String vPoolName = pPool.valueOf("./@name");
      String vDatasourceJNDIName = pPool.valueOf("./@datasource_jndi_name");
      String vInitialContextFactory = pPool.valueOf("./@initial_context_factory");

      if (Utils.isEmptyString(vPoolName) || Utils.isEmptyString(vDatasourceJNDIName) ||
            Utils.isEmptyString(vInitialContextFactory)) {
         throw new ConfigurationException("The XML configuration document contains an invalid pool configuration");
      }
      Retries vRetries;
      // A missing or invalid retries element is not an error: the pool falls back to the default
      // retries passed in by the caller.
      try {
         vRetries = pPool.selectSingleNode("./retries") == null ? pRetries : loadRetries(pPool.selectSingleNode("./retries"));
      } catch (ConfigurationException e) {
         vRetries = pRetries; // The default
      }

      // Date and time formats are not checked here and may be empty strings if the attributes are
      // absent.
      boolean vSupportsTransactions = Utils.getBool(pPool.valueOf("./@supports_transactions"));
      String vDateFormat = pPool.valueOf("./@date_fmt");
      String vTimeFormat = pPool.valueOf("./@time_fmt");

      mPoolParameters = new JDBC2DSPoolParameters(vPoolName, vDatasourceJNDIName,
                                                  vInitialContextFactory, vRetries,
                                                  vSupportsTransactions, vDateFormat,
                                                  vTimeFormat);
      // mPoolName is set only after all validation succeeds, so a rejected configuration leaves
      // the previous name in place.
      mPoolName = mPoolParameters.getPoolName();

      BasicLogger.getBasicLogger().info(mLogger,
                                        LMS.OWNER_DBLAYER,
                                        "Initialized pool [" + mPoolName + "]");
   }

   /**
    * Start the pool
    * @throws net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException If the pool could not be started.
    */
   public void start() throws DBConnectionPoolException {
      // Calling start on a started pool is a no-op, so the JNDI lookup happens at most once per
      // start.
      if (isStarted()) {
         return;
      }
      try {
         BasicLogger.getBasicLogger().info(mLogger,
                                           LMS.OWNER_DBLAYER,
                                           "Starting pool [" + mPoolName + "]...");

         // A fresh context is built on every start using only the configured factory; no provider
         // URL or credentials are added.
         Hashtable vEnv = new Hashtable();
         vEnv.put(Context.INITIAL_CONTEXT_FACTORY, mPoolParameters.getInitialContextFactory());
         JNDISupport vJNDISupport = new JNDISupport(vEnv);
         Object vDatasource = vJNDISupport.lookup(mPoolParameters.getDatasourceJNDIName());
         // A JNDI entry of another type fails the start instead of failing later on a cast in
         // getConnection.
         if (vDatasource instanceof DataSource) {
            mDataSource = (DataSource) vDatasource;
         } else {
            throw new DBConnectionPoolException("Could not lookup DataSource in JNDI tree " +
                                                "as it is not of type DataSource");
         }
         BasicLogger.getBasicLogger().info(mLogger,
                                           LMS.OWNER_DBLAYER,
                                           "Started pool [" + mPoolName + "]...");


         // The started flag is set only after the DataSource is in hand, so a failed lookup leaves
         // the pool stopped and start can be retried.
         mStarted = true;
      } catch (JNDIException e) {
         String vMessage = "Could not start pool [" + getPoolName() + "] because: " + e.getMessage();
         BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
         throw new DBConnectionPoolException(vMessage, e);
      }
   }

   /**
    * Stop the pool
    * @throws net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException
    */
   public void stop() throws DBConnectionPoolException {
      if (!isStarted()) {
         return;
      }
      BasicLogger.getBasicLogger().info(mLogger,
                                        LMS.OWNER_DBLAYER,
                                        "Stopping pool [" + mPoolName + "]...");

      // Dropping the reference is all stopping does; connections already handed out stay open
      // until their callers close them.
      mDataSource = null;

      BasicLogger.getBasicLogger().info(mLogger,
                                        LMS.OWNER_DBLAYER,
                                        "Stopped pool [" + mPoolName + "]...");


      // After this, getConnection would dereference a null DataSource until start is called again.
      mStarted = false;
   }

   /**
    * Retrieve a connection from the pool
    * @param pForceNew Whether or not we want to force a new connection
    * @return The connection
    * @throws net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException In case a connection could not be retrieved from the pool.
    */
   public Connection getConnection(boolean pForceNew) throws DBConnectionPoolException {
      Connection vConnection = null;
      try {
         // pForceNew is ignored: the DataSource decides whether a connection is new or reused.
         vConnection = mDataSource.getConnection();
         // Every connection is handed out with auto-commit off, so callers must commit or roll
         // back themselves.
         vConnection.setAutoCommit(false);
         // The product name is read from the first connection obtained and cached for all later
         // calls.
         if (mDatabaseProductName.equals("Unknown")) {
            // Detect it
            BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Detecting RDBMS type...");
            mDatabaseProductName = vConnection.getMetaData().getDatabaseProductName();
            BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Detected pool [" + mPoolName + "] as servicing an [" + mDatabaseProductName + "] RDBMS");
         }
         return vConnection;
      } catch (SQLException e) {
         // A connection obtained before the failure goes back to the DataSource; the original
         // failure is the one reported.
         try {
            if (vConnection != null) {
               vConnection.close();
            }
         } catch (SQLException e2) {
         }
         String vMessage = "Could not retrieve a connection in pool [" + getPoolName() + "] because: " + e.getMessage();
         BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
         throw new DBConnectionPoolException(vMessage, e);
      }
   }

   /**
    * Release a connection
    * @param pConnection The connection
    * @throws net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException In case the connection could not be released back to the pool.
    */
   public void releaseConnection(Connection pConnection) throws DBConnectionPoolException {
      try {
         if (pConnection != null) {
            // Closing returns the connection to the DataSource; null is accepted and ignored.
            pConnection.close();
         }
      } catch (SQLException e) {
         String vMessage = "Could not release the connection back to the pool [" + getPoolName() + "] because: " + e.getMessage();
         BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
         throw new DBConnectionPoolException(vMessage, e);
      }
   }

   /**
    * Remove a connection from the connection pool
    * @param pConnection The connection
    * @throws net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPoolException In case the connection could not be removed from the connection pool.
    */
   public void removeConnection(Connection pConnection) throws DBConnectionPoolException {
      try {
         if (pConnection != null) {
            // Removal behaves exactly like release here, as the DataSource gives no way to evict a
            // single connection.
            pConnection.close();
         }
      } catch (SQLException e) {
         String vMessage = "Could not remove the connection from the pool [" + getPoolName() + "] because: " + e.getMessage();
         BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, vMessage);
         throw new DBConnectionPoolException(vMessage, e);
      }
   }

   /**
    * Get the retries
    * @return The retries configuration
    */
   public Retries getPoolRetries() {
      return mPoolParameters.getRetries();
   }

   /**
    * Whether or not the pool supports transactions
    * @return Whether or not the pool supports transactions
    */
   public boolean supportsTransactions() {
      return mPoolParameters.isSupportsTransactions();
   }
   /**
    * Not supported by this pool.
    * @return Never returns; always throws NotImplementedException.
    */
   public PoolParameters getPoolParameters() {
      throw new NotImplementedException("This call is not applicable to the JDBC 2 Pool");
   }

   /**
    * Get the date format
    * @return The date format
    */
   public String getDateFormat() {
      return mPoolParameters.getDateFormat();
   }

   /**
    * Get the time format
    * @return The time format
    */
   public String getTimeFormat() {
      return mPoolParameters.getTimeFormat();
   }

   /**
    * There is no JDBC URL to report since connections come from a JNDI-bound DataSource.
    */
   public String getURL() {
      throw new NotImplementedException("This call is not applicable to the JDBC 2 Pool");
   }
}
