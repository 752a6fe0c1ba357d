package net.za.pwnconsulting.dblayer.cache.parser;

/**
 * One entry of a FROM clause: a table and an optional join with a second
 * table. Join types: 0 none, 1 inner, 2 left outer, 3 right outer, 4 full
 * outer.
 */
public class FromTable
{

    /**
     * A table name with its alias (the alias is the table name when none is given).
     */
    public static class TableReference
    {
        /** The name of the table */
        private String mTableName;
        /** The alias of the table */
        private String mTableAlias;


        /**
         * Create a new TableReference object
         * @param pTableName the name of the table
         * @param pTableAlias the alias of the table
         */
        public TableReference( String pTableName, String pTableAlias )
        {
            // Nothing here defaults the alias to the table name; the caller must pass the name
            // again when the SQL gives no alias.
            mTableName = pTableName;
            mTableAlias = pTableAlias;
        }


        /**
         * @return the name of the table
         */
        public String getTableName()
        {
            return mTableName;
        }


        /**
         * @return the alias of the table
         */
        public String getTableAlias()
        {
            return mTableAlias;
        }
    }


    /** The join type: 0 none, 1 inner, 2 left, 3 right, 4 full */
    private int mJoinType = 0;
    /** The main table */
    private TableReference mTableReference;
    /** The joined table, null without a join */
    private TableReference mJoinTableReference;
    /** The ON condition of the join, null without a join */
    private WhereCommand mJoinCondition;


    /**
     * @param pJoinType 0 none, 1 inner, 2 left, 3 right, 4 full
     */
    public void setJoinType( int pJoinType )
    {
        // The value is not checked here; PoolCache refuses every value but 0, so only join type 0
        // can be answered from the cache.
        mJoinType = pJoinType;
    }


    /**
     * @return 0 none, 1 inner, 2 left, 3 right, 4 full
     */
    public int getJoinType()
    {
        return mJoinType;
    }


    /**
     * @param pTableReference the main table
     */
    public void setTableReference( TableReference pTableReference )
    {
        // PoolCache finds the cached rows by this reference's table name and filters them under
        // its alias.
        mTableReference = pTableReference;
    }


    /**
     * @return the main table
     */
    public TableReference getTableReference()
    {
        return mTableReference;
    }


    /**
     * @param pJoinTableReference the joined table
     */
    public void setJoinTableReference( TableReference pJoinTableReference )
    {
        // Only meaningful when the join type is not 0; nothing in this class enforces that
        // pairing.
        mJoinTableReference = pJoinTableReference;
    }


    /**
     * @return the joined table, null without a join
     */
    public TableReference getJoinTableReference()
    {
        return mJoinTableReference;
    }


    /**
     * @param pJoinCondition the ON condition of the join
     */
    public void setJoinCondition( WhereCommand pJoinCondition )
    {
        // The condition is stored as given; it is not checked against the join type or the joined
        // table.
        mJoinCondition = pJoinCondition;
    }
}
