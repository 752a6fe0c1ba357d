package net.za.pwnconsulting.dblayer.trans;

/**
 * A container class for a SQL statement and any number of bind variables to go
 * with it.
 */
public class SQLStatement
{
    /** Holds the name of this sql statement */
    private String mName;

    /** True if the statement must be reloaded if the table layout changes */
    private boolean mCritical;
    /** True if the SQL will return a serial value */
    private boolean mReturningSerial;
    /** True if the SQL must be a prepared statement for optimisation */
    private boolean mUsePreparedStatements;

    /** The SQL string to be used */
    private String mSQL;
    /** The array of bind variables in this SQL statement */
    private Object [] mParameters;
    /** The name of the sequence that this SQL will use */
    private String mSequenceName;

    /**
     * Creates a new SQL statement with the given SQL and the list of
     * parameters (the list of parameters must be in the correct order as they
     * appear in the SQL command).
     * 
     * @param pSQL the SQL statement
     * @param pParameters the list of bind parameters in the SQL statement
     * @param pReturningSerial true if the SQL will return a serial value
     * @param pName the name of the SQL
     * @param pCritical true if the SQL must be reloaded with a table layout is
     *        changed
     * @param pSequenceName the sequence that this SQL will make use of
     * @param pUsePreparedStatements if true, the pool will attempt to use a
     *        prepared statement to call this SQL (optimization)
     */
    public SQLStatement(final String pSQL, final Object[] pParameters,
            final boolean pReturningSerial,
            final String pName, final boolean pCritical,
            final String pSequenceName, final boolean pUsePreparedStatements)
    {
        // The parameter array is stored by reference. Changes the caller makes to it afterwards
        // are visible through getParameters.
        mName = pName;
        mCritical = pCritical;
        mReturningSerial = pReturningSerial;
        mSQL = pSQL;
        mParameters = pParameters;
        mSequenceName = pSequenceName;
        mUsePreparedStatements = pUsePreparedStatements;
    }

    /**
     * Creates a new SQL statement with the given SQL and the list of
     * parameters (the list of parameters must be in the correct order as they
     * appear in the SQL command)
     * 
     * @param pSQL the SQL statement
     * @param pParameters the list of bind parameters in the SQL statement
     * @param pReturningSerial true if the SQL will return a serial value
     * @param pName the name of the SQL
     * @param pCritical true if the SQL must be reloaded with a table layout is
     *        changed
     * @param pSequenceName the sequence that this SQL will make use of
     */
    public SQLStatement(final String pSQL, final Object[] pParameters,
            final boolean pReturningSerial,
            final String pName, final boolean pCritical,
            final String pSequenceName)
    {
        // This overload leaves prepared statements disabled.
        this(pSQL, pParameters, pReturningSerial,
            pName, pCritical, pSequenceName, false);
    }

    /**
     * Creates a new SQL statement with the given SQL and the list of
     * parameters (the list of parameters must be in the correct order as they
     * appear in the SQL command). The SQL statement has a name and uses no
     * sequence.
     * 
     * @param pSQL the SQL statement
     * @param pParameters the list of bind parameters in the SQL statement
     * @param pReturningSerial true if the SQL will return a serial value
     * @param pName the name of the SQL
     * @param pCritical true if the SQL must be reloaded with a table layout is
     *        changed
     */
    public SQLStatement(final String pSQL, final Object[] pParameters,
            final boolean pReturningSerial,
            final String pName, final boolean pCritical)
    {
        // The sequence name is null, which getSequenceName documents as "uses no sequence".
        this(pSQL, pParameters, pReturningSerial,
            pName, pCritical, null);
    }

    /**
     * Creates a new SQL statement with the given SQL and the list of
     * parameters (the list of parameters must be in the correct order as they
     * appear in the SQL command). The SQL statement's name is unspecified and
     * assumed to be critical.
     * 
     * @param pSQL the SQL statement
     * @param pParameters the list of bind parameters in the SQL statement
     * @param pReturningSerial true if the SQL will return a serial value
     * @param pSequenceName the sequence that this SQL will make use of
     */
    public SQLStatement(final String pSQL, final Object[] pParameters,
            final boolean pReturningSerial,
            final String pSequenceName)
    {
        // "__UNKNOWN__" is the sentinel that SQLBatch skips in its duplicate check and its name
        // cache, so many unnamed statements can share one batch.
        this(pSQL, pParameters, pReturningSerial,
            "__UNKNOWN__", true, pSequenceName);
    }

    /**
     * Creates a new SQL statement with the given SQL and the list of
     * parameters (the list of parameters must be in the correct order as they
     * appear in the SQL command). The SQL statement's name is unspecified and
     * assumed to be critical.
     * 
     * @param pSQL the SQL statement
     * @param pParameters the list of bind parameters in the SQL statement
     * @param pReturningSerial true if the SQL will return a serial result
     */
    public SQLStatement(final String pSQL, final Object[] pParameters,
            final boolean pReturningSerial)
    {
        // This is unnamed, critical, uses no sequence and has prepared statements off.
        this(pSQL, pParameters, pReturningSerial,
            "__UNKNOWN__", true, null);
    }

    /**
     * Returns the name of this SQL statement.
     * 
     * @return The name of this SQL statement
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Returns true if the table layout of the pool changes, the SQL statement
     * must be reloaded
     * 
     * @return true If this SQL statement is critical
     */
    public boolean isCritical()
    {
        return mCritical;
    }

    /**
     * Returns true if this SQL statement returns a serial
     * 
     * @return True if this SQL statement returns a serial
     */
    public boolean isReturningSerial()
    {
        return mReturningSerial;
    }

    /**
     * Returns the SQL statement associated with this
     * <code>SQLStatement</code>
     * 
     * @return The SQL statement
     */
    public String getSQL()
    {
        return mSQL;
    }

    /**
     * Returns an array of parameters associated with the SQL statement
     * 
     * @return An array of parameters for the SQL statement
     */
    public Object[] getParameters()
    {
        return mParameters;
    }

    /**
     * Returns the sequence name that this SQL will make use of
     * 
     * @return The sequence name or <code>null</code> if this SQL statement does
     *         not make use of a sequence
     */
    public String getSequenceName()
    {
        return mSequenceName;
    }

    /**
     * Returns true if a prepared statement will be (attempted to be) used when
     * calling this SQL
     * 
     * @return True if a prepared statement will be used to call this SQL
     */
    public boolean isUsePreparedStatements()
    {
        return mUsePreparedStatements;
    }

    /** {@inheritDoc} */
    public String toString()
    {
        // This may be null if the statement was built with null SQL.
        return mSQL;
    }
}
