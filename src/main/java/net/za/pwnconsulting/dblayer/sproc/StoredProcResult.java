package net.za.pwnconsulting.dblayer.sproc;

import java.util.ArrayList;
import java.util.List;

/**
 * What a stored procedure call gave back: its update counts, its result sets (each a List of
 * rows as Maps) and its out parameters, each in the order they came.
 */
public class StoredProcResult
{
    /**
     * Each list starts empty and only grows; the getters return the lists themselves, not copies.
     */
    private List mUpdateCounts = new ArrayList();
    private List mResultSets = new ArrayList();
    private List mOutParameters = new ArrayList();

    /**
     * An Integer, not an int, so the count can be kept in the List.
     */
    public void addUpdateCount( Integer pUpdateCount )
    {
        mUpdateCounts.add( pUpdateCount );
    }

    public void addResultSet( List pResultSet )
    {
        mResultSets.add( pResultSet );
    }

    public void addOutParameter( StoredProcParameter pOutParameter )
    {
        mOutParameters.add( pOutParameter );
    }

    public List getUpdateCounts()
    {
        return mUpdateCounts;
    }

    public List getResultSets()
    {
        return mResultSets;
    }

    public List getOutParameters()
    {
        return mOutParameters;
    }
}
