package net.za.pwnconsulting.dblayer.trans;

import java.util.List;

/**
 * The outcome of one batch: per statement its serial (null when it returns none), its row count,
 * and the statements that failed.
 */
public class TransactionResult
{
    /**
     * The arrays and the list line up by statement index: element i of each describes the same
     * statement.
     */
    private Integer[] mSerials;
    private Integer[] mRowsAffected;
    /**
     * A null element means that statement ran; e.g. [null, s2] means the second statement failed
     * or was skipped.
     */
    private List mFailedSQLStatements;

    /**
     * @param pSerials the serial of each statement, null where it returns none or was skipped
     * @param pRowsAffected the row count of each statement, null where it was skipped
     * @param pFailedSQLStatements null for each statement that ran, the statement where one failed or was skipped
     */
    public TransactionResult( Integer[] pSerials, Integer[] pRowsAffected, List pFailedSQLStatements )
    {
        // The arrays and the list are kept as given, not copied.
        mSerials = pSerials;
        mRowsAffected = pRowsAffected;
        mFailedSQLStatements = pFailedSQLStatements;
    }

    public Integer[] getSerials()
    {
        return mSerials;
    }

    public Integer[] getRowsAffected()
    {
        return mRowsAffected;
    }

    public List getFailedSQLStatements()
    {
        return mFailedSQLStatements;
    }
}
