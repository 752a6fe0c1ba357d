package net.za.pwnconsulting.dblayer.conn.pool.vendor_datasource;

import net.za.pwnconsulting.dblayer.conn.pool.Retries;

/**
 * The special parameters needed for the JDBC 2 DataSource pool
 *
 */

public class JDBC2DSPoolParameters {
   private String mPoolName;
   private String mDatasourceJNDIName;
   private String mInitialContextFactory;
   private Retries mRetries;
   private boolean mSupportsTransactions;
   private String mDateFormat;
   private String mTimeFormat;

   /**
    * Create instance of DS Params
    * @param pPoolName The pool name.
    * @param pDatasourceJNDIName The DataSource JNDI name.
    * @param pInitialContextFactory The Initial Context Factory to use.
    * @param pRetries The pool retry config.
    * @param pSupportsTransactions Whether or not the pool supports transactions.
    * @param pDateFormat The default date format.
    * @param pTimeFormat The default time format.
    */
   public JDBC2DSPoolParameters(String pPoolName, String pDatasourceJNDIName, String pInitialContextFactory, Retries pRetries, boolean pSupportsTransactions, String pDateFormat, String pTimeFormat) {
      mPoolName = pPoolName;
      mDatasourceJNDIName = pDatasourceJNDIName;
      mInitialContextFactory = pInitialContextFactory;
      // The Retries object is kept by reference, not copied.
      mRetries = pRetries;
      mSupportsTransactions = pSupportsTransactions;
      mDateFormat = pDateFormat;
      mTimeFormat = pTimeFormat;
   }

   /**
    * Get the pool name
    * @return The pool name.
    */
   public String getPoolName() {
      return mPoolName;
   }

   /**
    * Get the DataSource JNDI name
    * @return The DataSource JNDI name.
    */
   public String getDatasourceJNDIName() {
      return mDatasourceJNDIName;
   }

   /**
    * Get the Initial Context Factory from which to retrieve the DataSource
    * @return The Initial Context Factory.
    */
   public String getInitialContextFactory() {
      return mInitialContextFactory;
   }

   /**
    * Get the retries configuration.
    * @return The retries configuration.
    */
   public Retries getRetries() {
      return mRetries;
   }

   /**
    * Whether or not the pool supports transactions
    * @return Whether or not the pool supports transactions.
    */
   public boolean isSupportsTransactions() {
      return mSupportsTransactions;
   }

   /**
    * Get the default date format
    * @return The default date format
    */
   public String getDateFormat() {
      return mDateFormat;
   }

   /**
    * Get the default time format
    * @return The default time format
    */
   public String getTimeFormat() {
      return mTimeFormat;
   }
}
