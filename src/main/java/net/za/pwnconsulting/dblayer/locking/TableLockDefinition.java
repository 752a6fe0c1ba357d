package net.za.pwnconsulting.dblayer.locking;

import java.util.List;

import net.za.pwnconsulting.javaconfig.utils.Utils;

/**
 * A description of the PK columns on a table.
 */
public class TableLockDefinition {
   private String mTableName;
   private List mPrimaryKeyColumns;

   /**
    * Create instance of table lock definition.
    * mPrimaryKeyColumns will be null when you create it with this constructor.
    * @param pTableName The table name
    */
   public TableLockDefinition(String pTableName) {
      mTableName = pTableName;
      mPrimaryKeyColumns = null;
   }


   /**
    * Create instance of table lock definition.
    * mPrimaryKeyColumns will be a list of strings representing the PK columns
    * on the table.
    * @param pTableName The table name
    * @param pPrimaryKeyColumns An array of primary key columns on this table
    */
   public TableLockDefinition(String pTableName, String[] pPrimaryKeyColumns) {
      mTableName = pTableName;
      // The array is converted to a list at construction time.
      mPrimaryKeyColumns = Utils.arrayToArrayList(pPrimaryKeyColumns);
   }

   /**
    * Get the table name.
    * @return Get the table name.
    */
   public String getTableName() {
      return mTableName;
   }

   /**
    * Get the primary key columns to lock.
    * @return The primary key columns to lock.
    */
   public List getPrimaryKeyColumns() {
      return mPrimaryKeyColumns;
   }
}
