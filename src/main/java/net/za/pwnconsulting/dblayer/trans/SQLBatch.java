package net.za.pwnconsulting.dblayer.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;

/**
 * A container of <code>SQLStatement</code> objects and utility methods to use
 * them.
 */
public class SQLBatch
{
    /** The list of SQL statements being held */
    private List mSQLStatements;

    /** The index of the current SQL statement */
    private int mCurrentSQLStatementIndex;
    /** Holds the name of this sql batch */
    private String mName;

    /** True if the statements are critical */
    private boolean mCritical;

    /** The name of the pool the statements belong to */
    private String mPoolName;

    /** Caches statements by name to provide fast (non-sequential) access */
    private final Map<String, SQLStatement> mCachedStatementList =
        new TreeMap<String, SQLStatement>();

    /** Keeps the index of the cached statements */
    private final Map<String, Integer> mCachedStatementIndexList =
        new TreeMap<String, Integer>();

    /** The XLayer properties used if the statements make part of an XL command */
    private XLayerProperties mXLayerProperties;

    /**
     * Zero-arg constructor. Leaves the list of statements unset.
     */
    public SQLBatch()
    { /* Do nothing */ }

    /**
     * Instantiate a new <code>SQLBatch</code> object with the given
     * <code>XLayerProperties</code>
     * 
     * @param pName the name of the SQL Batch
     * @param pCritical true if the statements must be reloaded if the table
     *        layouts of the pool changed
     * @param pPoolName the name of the pool the statements belong to
     * @param pXLayerProperties the XL Layer properties to set
     * 
     * @see XLayerProperties
     */
    public SQLBatch(final String pName, final boolean pCritical,
            final String pPoolName,
            final XLayerProperties pXLayerProperties)
    {
        // The statement list stays null after the zero-arg constructor, so every add or iteration
        // on such a batch throws until setInitialCapacity is called.
        this();

        mName = pName;
        mCritical = pCritical;
        mPoolName = pPoolName;
        // This is a raw list. Each element is cast to SQLStatement when read, so any other object
        // placed in it fails with a ClassCastException at that point.
        mSQLStatements = new ArrayList();
        mCurrentSQLStatementIndex = 0;
        mXLayerProperties = pXLayerProperties;
    }

    /**
     * Instantiate a new <code>SQLBatch</code> object.
     * 
     * @param pName the name of the SQL Batch
     * @param pCritical true if the statements must be reloaded if the table
     *        layouts of the pool changed
     * @param pPoolName the name of the pool the statements belong to.
     */
    public SQLBatch(final String pName, final boolean pCritical,
            final String pPoolName)
    {
        this(pName, pCritical, pPoolName, new XLayerProperties());
    }

    /**
     * Instantiate a new <code>SQLBatch</code> object with the given
     * <code>XLayerProperties</code>. This constructor uses the default name
     * <code>__UNKNOWN__</code> for the batch. Use
     * {@link #SQLBatch(String, boolean, String, XLayerProperties)} for a more
     * controllable constructor
     * 
     * @param pCritical true if the statements must be reloaded if the table
     *        layouts of the pool changed
     * @param pPoolName the name of the pool the statements belong to
     * @param pXLayerProperties the XL Layer properties to set
     * 
     * @see XLayerProperties
     */
    public SQLBatch(final boolean pCritical, final String pPoolName,
            final XLayerProperties pXLayerProperties)
    {
        this("__UNKNOWN__", pCritical, pPoolName, pXLayerProperties);
    }

    /**
     * Instantiate a new <code>SQLBatch</code> object. This constructor uses
     * the default name <code>__UNKNOWN__</code> for the batch. Use
     * {@link #SQLBatch(String, boolean, String, XLayerProperties)} for a more
     * controllable constructor
     * 
     * @param pCritical true if the statements must be reloaded if the table
     *        layouts of the pool changed
     * @param pPoolName the name of the pool the statements belong to.
     */
    public SQLBatch(final boolean pCritical, final String pPoolName)
    {
        this("__UNKNOWN__", pCritical, pPoolName);
    }

    /**
     * Sets the size of the <code>List</code> backing this object (speeds up
     * addition of <code>SQLStatement</code> objects).
     * 
     * @param pInitialCapacity The initial capacity of the <code>List</code>
     *        backing this object.
     */
    public void setInitialCapacity(final int pInitialCapacity)
    {
        // This replaces the list rather than resizing it, so any statements already added are
        // lost. The name caches still point at the old indexes, though, so call this before adding
        // anything.
        mSQLStatements = new ArrayList(pInitialCapacity);
    }

    /**
     * Adds a SQL statement to this batch <b>if</b> the given SQL statement's
     * name does not duplicate an existing SQL's name
     * 
     * @param pSQLStatement The <code>SQLStatement</code> object to add
     * @throws SQLBatchException If a statement with the same name as the given
     *         statement already exists
     */
    public void addSQLStatement(final SQLStatement pSQLStatement)
        throws SQLBatchException
    {
        // This is a linear scan, so adding n statements costs O(n²). Statements named
        // "__UNKNOWN__" are never treated as duplicates of each other.
        for (int i = 0; i < mSQLStatements.size(); i++)
        {
            SQLStatement vSQL = (SQLStatement)mSQLStatements.get(i);
            if (!vSQL.getName().equals("__UNKNOWN__") &&
                vSQL.getName().equals(pSQLStatement.getName())
                )
            {
                throw new SQLBatchException("Could not add SQL Command as" +
                    " a duplicate SQL Command [" + vSQL.getName() +
                    "] was found"
                );
            }
        }

        // The cached index is size-1 after the add, i.e. the position just appended. For example,
        // adding to a batch of 2 caches index 2.
        mSQLStatements.add(pSQLStatement);
        if (!pSQLStatement.getName().equals("__UNKNOWN__"))
        {
            mCachedStatementList.put(pSQLStatement.getName(), pSQLStatement);
            mCachedStatementIndexList.put(pSQLStatement.getName(),
                    mSQLStatements.size() - 1
            );
        }
    }

    /**
     * Adds a SQL statement to this batch. No check is made to determine if the
     * given statement has a duplicate name.
     * 
     * @param pSQLStatement The <code>SQLStatement</code> object to add.
     * @throws SQLBatchException Not thrown by this implementation.
     */
    public void addSQLStatementQuicklyAndUnsafely(
            final SQLStatement pSQLStatement)
        throws SQLBatchException
    {
        // With no duplicate check, a repeated name overwrites the cache entries. The lookups by
        // name then return the latest statement and index, while the earlier one stays in the
        // list.
        mSQLStatements.add(pSQLStatement);
        if (!pSQLStatement.getName().equals("__UNKNOWN__"))
        {
            mCachedStatementList.put(pSQLStatement.getName(), pSQLStatement);
            mCachedStatementIndexList.put(pSQLStatement.getName(),
                    mSQLStatements.size() - 1
            );
        }
    }

    /**
     * Adds all the SQL statements from the given batch into this batch. No
     * check is made to determine if any of the statements have duplicate names.
     * 
     * @param pSQLBatch The <code>SQLBatch</code> object to copy from
     * @exception SQLBatchException Not thrown by this implementation
     */
    public void addAllSQLStatementsQuicklyAndUnsafely(
            final SQLBatch pSQLBatch)
        throws SQLBatchException
    {
        // This reads the source batch's list directly, so its cursor neither limits the copy nor
        // moves.
        for (int i = 0; i < pSQLBatch.mSQLStatements.size(); i++)
        {
            addSQLStatementQuicklyAndUnsafely(
                (SQLStatement)pSQLBatch.mSQLStatements.get(i));
        }
    }

    /**
     * Adds all the SQL statements from the given batch into this batch. Each
     * SQLStatement added adds a check to determine if any statements have
     * duplicate names
     * 
     * @param pSQLBatch The <code>SQLBatch</code> object to copy from
     * @exception SQLBatchException If a statement with the same name as the
     *            given statement being added already exists
     */
    public void addAllSQLStatements(final SQLBatch pSQLBatch)
        throws SQLBatchException
    {
        // If a duplicate is found partway through, the statements added before it remain in this
        // batch. The source's cursor neither limits the copy nor moves.
        for (int i = 0; i < pSQLBatch.mSQLStatements.size(); i++)
        {
            addSQLStatement((SQLStatement)pSQLBatch.mSQLStatements.get(i));
        }
    }

    /**
     * Returns true if there are SQL statements to process. You can use the
     * methods {@link #nextSQLStatement()} and {@link #rewindSQLStatement()} to
     * cycle through the list of SQL statements
     * 
     * @return True if there are more SQL statements to process
     */
    public boolean hasNextSQLStatement()
    {
        return mCurrentSQLStatementIndex < mSQLStatements.size();
    }

    /**
     * Returns the next <code>SQLStatement</code> to process. You can use the
     * methods {@link #hasNextSQLStatement()} and {@link #rewindSQLStatement()}
     * to cycle through the list of SQL statements
     * 
     * @return The next element in the SQL commands list
     */
    public SQLStatement nextSQLStatement()
    {
        if (hasNextSQLStatement())
        {
            // Post-increment returns the current element and leaves the cursor on the next one.
            return (SQLStatement)mSQLStatements.get(
                mCurrentSQLStatementIndex++
            );
        }
        else
            return null;
    }

    /**
     * Returns the number of SQL statements in this batch
     * 
     * @return The number of SQL statements in this batch
     */
    public int getSQLStatementCount()
    {
        return mSQLStatements.size();
    }

    /**
     * Gets the index of the current SQL statement to process (i.e. the index of
     * the SQL statement { @link #nextSQLStatement()} last returned)
     * 
     * @return The index of the current SQL statement for processing
     */
    public int getCurrentSQLStatementIndex()
    {
        // The value is one less than the cursor. It is -1 before the first next call and after a
        // rewind.
        return mCurrentSQLStatementIndex - 1;
    }

    /**
     * Finds the SQL statement with the given name.
     * 
     * @param pSQLStatementName The name of the SQL statement to retrieve
     * @return The SQL statement object found using the given name of
     *         <code>null</code> if the SQL statement could not be found
     */
    public SQLStatement findSQLStatementByName(
            final String pSQLStatementName)
    {
        SQLStatement vStatement = null;
        // Unnamed statements are never cached, so they need a scan that returns the first match. A
        // null name throws a NullPointerException here.
        if (pSQLStatementName.equals("__UNKNOWN__"))
        {
            for (int i = 0; i < mSQLStatements.size(); i++)
            {
                if (((SQLStatement)mSQLStatements.get(i)).getName()
                        .equals(pSQLStatementName)
                    )
                {
                    vStatement = (SQLStatement)mSQLStatements.get(i);
                    break;
                }
            }
        }
        else
            vStatement = mCachedStatementList.get(pSQLStatementName);
        return vStatement;
    }

    /**
     * Finds the index of the SQL statement with the given name.
     * 
     * @param pSQLStatementName The name of the SQL statement to get the index
     *        of
     * @return The index of the first occurrence of the SQL statement with the
     *         given name
     */
    public int findSQLStatementIndexByName(
            final String pSQLStatementName)
    {
        int vIndex = -1;
        if (pSQLStatementName.equals("__UNKNOWN__"))
        {
            for (int i = 0; i < mSQLStatements.size(); i++)
            {
                if (((SQLStatement)mSQLStatements.get(i)).getName()
                        .equals(pSQLStatementName)
                    )
                {
                    vIndex = i;
                    break;
                }
            }
        }
        else
        {
            // This returns -1 when the name is not cached. For a duplicate added through the
            // unsafe method, it returns the last index rather than the first.
            Integer vI = mCachedStatementIndexList.get(pSQLStatementName);
            vIndex = vI == null ? -1 : vI.intValue();
        }
        return vIndex;
    }

    /**
     * Sets the cursor to the position before the first SQL statement to use
     * with the methods {@link #nextSQLStatement()} and
     * {@link #hasNextSQLStatement()}
     */
    public void rewindSQLStatement()
    {
        mCurrentSQLStatementIndex = 0;
    }

    /**
     * Returns true the SQL statements in this object is/are critical
     * 
     * @return True if the SQL statements in this objects are critical
     * @see SQLStatement
     */
    public boolean isCritical()
    {
        return mCritical;
    }

    /**
     * Gets the name of this SQL Batch.
     * 
     * @return The name of this SQL Batch
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Gets the name of the pool the SQL statements in this batch belong to
     * 
     * @return The name of the pool the SQL statements in this batch belong to
     */
    public String getPoolName()
    {
        return mPoolName;
    }

    /**
     * Gets the <code>XLayerProperties</code> object that this batch refers to
     * 
     * @return The <code>XLayerProperties</code> object that this batch refers
     *         to
     */
    public XLayerProperties getXLayerProperties()
    {
        return mXLayerProperties;
    }

    /** {@inheritDoc} */
    public String toString()
    {
        // This prints the statements' SQL text through SQLStatement.toString, not their names.
        return mSQLStatements.toString();
    }
}
