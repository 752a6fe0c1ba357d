package net.za.pwnconsulting.dblayer.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This internal class is used as the core
 * implementation for the methods that return
 * a result vector
 */
public class InternalSQLQueryCallback implements SQLQueryCallback {

    /**
     * Shared with the caller, so rows become visible through the caller's own List as each one
     * arrives.
     */
    private List                        mResult;
    private String[]                    mColumnNames;

    /**
     * Constructor that takes the List object
     * that will hold the result
     *
     * @param pResult the List object to store the results in
     */
    public InternalSQLQueryCallback(List pResult) {
        mResult = pResult;
    }

    /**
     * Column names are read from the first row's metadata only, so one instance serves a single
     * result set. With zero rows the cache stays null and nothing is added.
     */
    public void handleRow(ResultSet pRow) throws SQLException {
        // Get the metadata and store for
        // subsequent operations
        if( mColumnNames == null ) {
            // Which columns am I dealing with?
            ResultSetMetaData vRSMD = pRow.getMetaData();
            int vNumCols = vRSMD.getColumnCount();

            // Construct the cache for subsequent use
            mColumnNames = new String[ vNumCols ];
            // JDBC columns are numbered from 1; name i goes into slot i - 1.
            for( int i = 1; i <= vNumCols; i++ ) {
                // Get the SQL column name
                String vColName = vRSMD.getColumnName(i);
                // Store in cache
                mColumnNames[i - 1] = vColName;
            }

        }

        // Create the Map to hold the result
        Map vRow = new HashMap(mColumnNames.length + 1, 1.0f);

        // Fill the result Map with the data
        int vSize = mColumnNames.length;
        // Duplicate column names in a join collapse into one key, and the later column's value
        // wins.
        for( int i = 0; i < vSize; i++ ) {
            // Get the column name
            String vColName = mColumnNames[i];

            // Store in the Map object
            // Note that columns start with index 1
            vRow.put(vColName, pRow.getObject(i + 1));
        }

        // Add the Map object to the result List
        mResult.add(vRow);
    }

    /**
     * Drops the rows handled so far, for a query that is tried again.
     */
    public void clear() {
        mResult.clear();
    }

    /**
     * Nothing to flush, because each row is added to the list as soon as it is handled.
     */
    public void finalisation() {
        // Do nothing - the class is used by the
        // implementation as its internal default
        // callback
    }
}
