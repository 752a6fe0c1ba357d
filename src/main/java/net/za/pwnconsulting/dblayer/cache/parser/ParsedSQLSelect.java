package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A SQL SELECT statement as parsed by a {@link SQLCacheParser}: the DISTINCT
 * flag, the select items, the FROM tables and the WHERE condition.
 */
public class ParsedSQLSelect
{

    /** True for SELECT DISTINCT */
    private boolean mDistinct = false;
    /** The select items (Strings) as written, untrimmed */
    private List mFieldNames = new ArrayList();
    /** The FROM entries ({@link FromTable}) */
    private List mFromTables = new ArrayList();
    /** The WHERE condition, null when there is no WHERE clause */
    private WhereCommand mWhereCommand;


    /**
     * @param pDistinct true for SELECT DISTINCT
     */
    public void setDistinct( boolean pDistinct )
    {
        mDistinct = pDistinct;
    }


    /**
     * @return true for SELECT DISTINCT
     */
    public boolean isDistinct()
    {
        return mDistinct;
    }


    /**
     * @param pFieldName a select item as written
     */
    public void addFieldName( String pFieldName )
    {
        // Items keep any alias and table qualifier; PoolCache trims them and splits off "as"
        // aliases and qualifiers itself.
        mFieldNames.add( pFieldName );
    }


    /**
     * @return the select items (Strings) as written
     */
    public List getFieldNames()
    {
        // The live list is returned, so a caller that changes it changes this select.
        return mFieldNames;
    }


    /**
     * @param pFromTable a FROM entry
     */
    public void addFromTable( FromTable pFromTable )
    {
        mFromTables.add( pFromTable );
    }


    /**
     * @return the FROM entries ({@link FromTable})
     */
    public List getFromTables()
    {
        return mFromTables;
    }


    /**
     * @param pWhereCommand the WHERE condition
     */
    public void setWhereCommand( WhereCommand pWhereCommand )
    {
        // Null means no WHERE clause, and PoolCache then keeps every cached row.
        mWhereCommand = pWhereCommand;
    }


    /**
     * @return the WHERE condition, null when there is no WHERE clause
     */
    public WhereCommand getWhereCommand()
    {
        return mWhereCommand;
    }
}
