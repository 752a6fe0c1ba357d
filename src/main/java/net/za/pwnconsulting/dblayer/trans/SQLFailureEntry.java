/*
 * Holds where a batch run failed: the caller supplies the entry and reads the batch index,
 * statement index and statement back afterwards.
 */
package net.za.pwnconsulting.dblayer.trans;

/**
 * Filled by the transaction layer with the batch, statement index and statement that failed.
 */
public class SQLFailureEntry
{
    /**
     * Both indexes stay -1 and the statement stays null until the setters are called, so -1 means
     * never set.
     */
    private int mBatchID = -1;
    private int mSQLStatementID = -1;
    private SQLStatement mSQLStatement;

    public int getBatchID()
    {
        return mBatchID;
    }

    public void setBatchID( int pBatchID )
    {
        mBatchID = pBatchID;
    }

    public int getSQLStatementID()
    {
        return mSQLStatementID;
    }

    public void setSQLStatementID( int pSQLStatementID )
    {
        mSQLStatementID = pSQLStatementID;
    }

    public SQLStatement getSQLStatement()
    {
        return mSQLStatement;
    }

    public void setSQLStatement( SQLStatement pSQLStatement )
    {
        mSQLStatement = pSQLStatement;
    }
}
