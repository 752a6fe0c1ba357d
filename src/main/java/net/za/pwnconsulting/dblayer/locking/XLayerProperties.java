package net.za.pwnconsulting.dblayer.locking;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * A container for the set of properties a transaction should use when querying
 *
 */
public class XLayerProperties {
   private int mResultSetType;
   private int mResultSetConcurrency;
   private int mTransactionIsolationLevel;
   private LockingData mLockingData;
   private boolean mUseTransactions;
   private boolean mGeneratedKeys;
   private boolean mCommitAfterSelect;
   /**
    * -100 is the paranoia level unless a constructor sets it.
    */
   private int mParanoiaLevel = -100;

   /**
    * Create instance of XLayer properties
    */
   public XLayerProperties() {
      mResultSetType = ResultSet.TYPE_FORWARD_ONLY;
      mResultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
      mTransactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      mLockingData = new LockingData(); // No locking strategy
      mUseTransactions = true;
      mGeneratedKeys = false;
      // By default the connection is committed once a select completes.
      mCommitAfterSelect = true;
   }

   /**
    * Create instance of XLayerProperties with a transaction locking strategy.
    * @param pLockingData The locking data to use.
    */
   public XLayerProperties(LockingData pLockingData) {
      this();
      mLockingData = pLockingData;
   }

   /**
    * Create instance of XLayerProperties with a paranoia level.
    * @param pParanoiaLevel The paranoia level to use within XLayer
    */
   public XLayerProperties(int pParanoiaLevel) {
      this();
      mParanoiaLevel = pParanoiaLevel;
   }

   /**
    * Create instance of XLayerProperties.
    * @param pUseTransactions Whether or not transactions should be used
    */
   public XLayerProperties(boolean pUseTransactions) {
      this();
      mUseTransactions = pUseTransactions;
   }

   /**
    * Create instance of XLayerProperties.
    * @param pUseTransactions Whether or not transactions should be used
    * @param pGeneratedKeys Whether the connection should support generated keys
    */
   public XLayerProperties(boolean pUseTransactions,
                           boolean pGeneratedKeys) {
      // Chaining keeps mUseTransactions set before the generated keys flag is applied.
      this(pUseTransactions);
      mGeneratedKeys = pGeneratedKeys;
   }

   /**
    * Create instance of XLayerProperties.
    * @param pUseTransactions Whether or not transactions should be used
    * @param pGeneratedKeys Whether the connection should support generated keys
    * @param pCommitAfterSelect Whether or not the connection should be committed after the select process has completed.
    */
   public XLayerProperties(boolean pUseTransactions,
                           boolean pGeneratedKeys,
                           boolean pCommitAfterSelect) {
      this(pUseTransactions, pGeneratedKeys);
      mCommitAfterSelect = pCommitAfterSelect;
   }

   /**
    * Create instance of XLayerProperties.
    * @param pUseTransactions Whether or not transactions should be used
    * @param pTransactionIsolationLevel The transaction isolation level
    */
   public XLayerProperties(boolean pUseTransactions,
                           int pTransactionIsolationLevel) {
      this();
      mUseTransactions = pUseTransactions;
      mTransactionIsolationLevel = pTransactionIsolationLevel;
   }

   /**
    * Create instance of XLayerProperties.
    * @param pResultSetType The result set type
    * @param pResultSetConcurrency The result set concurrency setting
    * @param pTransactionIsolationLevel The transaction isolation level
    * @param pParanoiaLevel The paranoia level
    * @param pLockingData The locking data
    * @param pUseTransactions Whether or not we should use transactions for this connection
    * @param pGeneratedKeys Whether the connection should support generated keys
    */
   public XLayerProperties(int pResultSetType,
                           int pResultSetConcurrency,
                           int pTransactionIsolationLevel,
                           int pParanoiaLevel,
                           LockingData pLockingData,
                           boolean pUseTransactions,
                           boolean pGeneratedKeys) {
      // mCommitAfterSelect is not an argument here and keeps its default of true.
      this();
      mResultSetType = pResultSetType;
      mResultSetConcurrency = pResultSetConcurrency;
      mTransactionIsolationLevel = pTransactionIsolationLevel;
      mLockingData = pLockingData;
      mParanoiaLevel = pParanoiaLevel;
      mUseTransactions = pUseTransactions;
      mGeneratedKeys = pGeneratedKeys;
   }


   /**
    * Get the result set type
    * @return The result set type
    */
   public int getResultSetType() {
      return mResultSetType;
   }

   /**
    * Get the result set concurrency setting
    * @return The result set concurrency setting
    */
   public int getResultSetConcurrency() {
      return mResultSetConcurrency;
   }

   /**
    * Get the transaction isolation level
    * @return The transaction isolation level
    */
   public int getTransactionIsolationLevel() {
      return mTransactionIsolationLevel;
   }

   /**
    * Get the locking data
    * @return The locking data
    */
   public LockingData getLockingData() {
      return mLockingData;
   }

   /**
    * Get the paranoia level
    * @return The paranoia level
    */
   public int getParanoiaLevel() {
      return mParanoiaLevel;
   }

   /**
    * Whether or not we should use transactions
    * @return Whether or not we should use transactions
    */
   public boolean isUseTransactions() {
      return mUseTransactions;
   }

   /**
    * Whether or not this connection should support fetching generated keys
    * @return Whether or not this connection should support fetching generated keys.
    */
   public boolean isGeneratedKeys() {
      return mGeneratedKeys;
   }

   /**
    * Whether to commit the connection after the select process has completed for this connection using this XLayer Props.
    * @return Whether to commit the connection after the select process has completed for this connection using this XLayer Props.
    */
   public boolean isCommitAfterSelect() {
      return mCommitAfterSelect;
   }
}
