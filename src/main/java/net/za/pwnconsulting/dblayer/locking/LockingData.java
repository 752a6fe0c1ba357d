package net.za.pwnconsulting.dblayer.locking;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the Locking Strategy to use
 *
 */

public class LockingData {
   /**
    * Lock mode codes; they are not referenced by this class itself.
    */
   public static final byte DBL_LOCK_SHARED = 0;
   public static final byte DBL_LOCK_EXCLUSIVE = 1;
   public static final byte DBL_LOCK_UPDATE = 2;


   /**
    * 0 is the strategy when none is given, as with the no-argument constructor.
    */
   private int mLockingStrategy = 0;
   /**
    * No setter exists here, so the handle stays -1 in every instance built by these constructors.
    */
   private int mLockHandle = -1;
   private List mTableLockDefinitions = new ArrayList();

   /**
    * Create instance of locking data.
    */
   public LockingData() {

   }

   /**
    * Create instance of locking data.
    * @param pLockingStrategy The locking strategy.
    * @param pTableLockDefinitions The table lock definitions to take out on the tables.
    */
   public LockingData(int pLockingStrategy, List pTableLockDefinitions) {
      this();
      mLockingStrategy = pLockingStrategy;
      // The caller's list is kept by reference, so later changes to it are seen here.
      mTableLockDefinitions = pTableLockDefinitions;
   }

   /**
    * Create instance of locking data.
    * @param pLockingStrategy The locking strategy.
    * @param pTableLockDefinition The table lock definition to take out on the table.
    */
   public LockingData(int pLockingStrategy, TableLockDefinition pTableLockDefinition) {
      this();
      mLockingStrategy = pLockingStrategy;
      // Builds a one-element list in the list created by the field initializer.
      mTableLockDefinitions.add(pTableLockDefinition);
   }

   /**
    * Get the locking strategy
    * @return The locking strategy to use.
    */
   public int getLockingStrategy() {
      return mLockingStrategy;
   }

   /**
    * Get the lock handle.
    * @return The lock handle if set, otherwise -1.
    */
   public int getLockHandle() {
      return mLockHandle;
   }

   /**
    * Get the table lock definitions to use.
    * @return The table lock definitions to use.
    */
   public List getTableLockDefinitions() {
      return mTableLockDefinitions;
   }
}
