package net.za.pwnconsulting.dblayer.sproc;

/**
 * A stored procedure parameter: its value and its type, 0 in, 1 out (the value is a sample of
 * the expected Java type) or 2 in and out.
 */
public class StoredProcParameter
{
    private Object mParameterValue;
    private int mType;

    /**
     * pType is stored without a check; only 0, 1 and 2 have a meaning.
     */
    public StoredProcParameter( Object pParameterValue, int pType )
    {
        mParameterValue = pParameterValue;
        mType = pType;
    }

    public Object getParameterValue()
    {
        return mParameterValue;
    }

    public int getType()
    {
        return mType;
    }
}
