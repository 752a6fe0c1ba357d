package net.za.pwnconsulting.dblayer.cache.parser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.apache.log4j.Logger;

/**
 * The in-memory data of one connection pool: the rows of each cached table,
 * keyed by table name, and the evaluation of parsed selects against them.
 * <br />
 * Only selects from a single table without joins are answered. The select
 * list is either columns (or *), for which whole rows are returned, or
 * aggregates (count, sum, avg, min, max), for which one row is returned.
 */
public class PoolCache
{

    /** An aggregate select item, e.g. "count(*)" or "avg(alpha)" */
    private static final Pattern AGGREGATE = Pattern.compile( "(?i)(count|sum|avg|min|max)\\s*\\(\\s*([^()\\s]+)\\s*\\)" );
    /** A select item with an alias, e.g. "avg(alpha) as average" */
    private static final Pattern ALIAS = Pattern.compile( "(?i)(.+?)\\s+as\\s+(\\S+)" );

    /** The name of the connection pool the data comes from */
    private String mPoolName;
    /** Table name -> List of rows (Maps of column name to value) */
    private Map mCache = new HashMap();

    /** The logger of this class */
    protected final Logger mLogger = Logger.getLogger( getClass().getName() );


    /**
     * Create a new, empty PoolCache object
     * @param pPoolName the name of the connection pool the data comes from
     */
    public PoolCache( String pPoolName )
    {
        mPoolName = pPoolName;
    }


    /**
     * @param pTableName the table name
     * @return true when rows are cached under the name
     */
    public boolean existsCacheEntry( String pTableName )
    {
        // Keys are the table names exactly as passed, so the lookup is case sensitive.
        return mCache.containsKey( pTableName );
    }


    /**
     * Caches the rows of a table under its name.
     * @param pTableName the table name
     * @param pRows the rows (Maps of column name to value)
     */
    public void addCacheEntry( String pTableName, List pRows )
    {
        BasicLogger.getBasicLogger().debug( mLogger, LMS.OWNER_DBLAYER, "Caching [" + pRows.size() + "] rows for table [" + pTableName + "] in pool [" + mPoolName + "]" );
        // The list is copied, so later changes to the caller's list do not alter the cache; the
        // row Maps themselves are shared.
        mCache.put( pTableName, new ArrayList(pRows) );
    }


    /**
     * Drops the rows cached under the given name.
     * @param pTableName the table name
     */
    public void removeCacheEntry( String pTableName )
    {
        mCache.remove( pTableName );
    }


    /**
     * Answers a parsed select from the cached rows.
     * @param pParsedSQLSelect the parsed select
     * @return a new List of rows
     * @throws InvalidOrUnsupportedSQLSyntaxException when the select cannot be answered from the cache
     */
    public List applySQLSelectToList( ParsedSQLSelect pParsedSQLSelect )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        final List vFromTables = pParsedSQLSelect.getFromTables();

        // An empty FROM list is refused here as well as one with several tables.
        if( vFromTables.size() != 1 )
            throw new InvalidOrUnsupportedSQLSyntaxException( "Only selects from a single table can be answered from the cache" );

        final FromTable vFT = (FromTable)vFromTables.get( 0 );

        if( vFT.getJoinType() != 0 )
            throw new InvalidOrUnsupportedSQLSyntaxException( "Joins cannot be answered from the cache" );

        // The rows are found by table name; the alias only names them for the where clause.
        final String vTableName = vFT.getTableReference().getTableName();
        final String vTableAlias = vFT.getTableReference().getTableAlias();
        final List vTableRows = (List)mCache.get( vTableName );

        // A table with no cached rows is reported as unsupported SQL, not as a CacheMissException.
        if( vTableRows == null )
            throw new InvalidOrUnsupportedSQLSyntaxException( "No data cached for table [" + vTableName + "] in pool [" + mPoolName + "]" );

        // The result is always a new list, never the cached one; the row Maps are still the cached
        // ones, so changing a returned row changes the cache.
        final List vRows = new ArrayList( pParsedSQLSelect.getWhereCommand() == null ? vTableRows
                                          : pParsedSQLSelect.getWhereCommand().applyWhereCommand(vTableAlias, vTableRows, vFromTables) );

        // Sort the select items into plain columns (null for *) and aggregates: key -> { function, column (null for *) }
        final List vColumns = new ArrayList();
        // Insertion order is kept, so the result row holds the aggregates in select order.
        final Map vAggregates = new LinkedHashMap();

        for( int i=0; i<pParsedSQLSelect.getFieldNames().size(); i++ )
        {
            String vItem = ((String)pParsedSQLSelect.getFieldNames().get( i )).trim();
            // Without an alias the result key is the trimmed item as written, keeping its case,
            // e.g. "count(*)".
            String vKey = vItem;
            // The alias is split off before the aggregate test, so "sum(gamma) as total" gives key
            // "total" with function sum over gamma.
            final Matcher vAlias = ALIAS.matcher( vItem );

            if( vAlias.matches() )
            {
                vItem = vAlias.group( 1 ).trim();
                vKey = vAlias.group( 2 );
            }

            final Matcher vAggregate = AGGREGATE.matcher( vItem );

            // Only a whole item is an aggregate; "count(distinct a)" or "sum(a)+1" fall through to
            // checkColumn. Two items with the same key leave one entry, holding the later one's
            // function.
            if( vAggregate.matches() )
                vAggregates.put( vKey, new String[] { vAggregate.group(1).toLowerCase(), checkColumn(vAggregate.group(2), vTableRows) } );
            else
                vColumns.add( checkColumn(vItem, vTableRows) );
        }

        if( !vAggregates.isEmpty() )
        {
            // A column beside an aggregate would need grouping, which the cache does not do.
            if( !vColumns.isEmpty() )
                throw new InvalidOrUnsupportedSQLSyntaxException( "Columns mixed with aggregates cannot be answered from the cache" );

            // Aggregates always give exactly one row, even over zero rows: count gives 0 and the
            // others null.
            final Map vRow = new LinkedHashMap();
            for( Object vKey : vAggregates.keySet() )
            {
                final String[] vAggregate = (String[])vAggregates.get( vKey );
                vRow.put( vKey, aggregate(vAggregate[0], vAggregate[1], vRows) );
            }

            final List vRes = new ArrayList();
            vRes.add( vRow );
            return vRes;
        }

        // Without DISTINCT the filtered rows come back whole, with every cached column, whatever
        // columns were selected.
        if( !pParsedSQLSelect.isDistinct() )
            return vRows;

        // Keep the first row of each distinct value of the selected columns (all of them for *)
        final Set vSeen = new HashSet();
        final List vRes = new ArrayList();

        for( int i=0; i<vRows.size(); i++ )
        {
            final Map vRow = (Map)vRows.get( i );
            // For * the key is a copy of the whole row, so two rows are distinct when any column
            // differs.
            Object vValue = new HashMap( vRow );

            if( !vColumns.contains(null) )
            {
                final List vValues = new ArrayList();
                for( int j=0; j<vColumns.size(); j++ )
                    vValues.add( vRow.get(vColumns.get(j)) );
                vValue = vValues;
            }

            // Set.add is false for a value already seen, so only the first row of each value is
            // kept, in the original order.
            if( vSeen.add(vValue) )
                vRes.add( vRow );
        }
        return vRes;
    }


    /**
     * Strips a table qualifier and checks the column against the first cached row.
     * @return the column name, or null for *
     */
    private String checkColumn( String pColumn, List pTableRows )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        // Only the part after the last dot is kept, so "t.alpha" and "alpha" name the same column
        // and the qualifier is not checked against the table or alias.
        final String vColumn = pColumn.substring( pColumn.lastIndexOf('.') + 1 );

        if( vColumn.equals("*") )
            return null;

        // An empty table gives nothing to check against, so any column name is accepted there.
        if( !pTableRows.isEmpty() && !((Map)pTableRows.get(0)).containsKey(vColumn) )
            throw new InvalidOrUnsupportedSQLSyntaxException( "The column [" + pColumn + "] is not in the cached table" );

        return vColumn;
    }


    /**
     * Computes one aggregate over the rows.
     * @param pFunction count, sum, avg, min or max
     * @param pColumn the column, null for *
     * @param pRows the rows
     * @return Long for count, BigDecimal for sum and avg, the column's own value for min and max; null when there are no values
     */
    private Object aggregate( String pFunction, String pColumn, List pRows )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        // count(col) counts the rows, nulls included
        if( pFunction.equals("count") )
            return Long.valueOf( pRows.size() );

        // sum, avg, min and max need a real column, so "sum(*)" is refused.
        if( pColumn == null )
            throw new InvalidOrUnsupportedSQLSyntaxException( "Cannot apply [" + pFunction + "] to *" );

        BigDecimal vSum = null;
        int vCount = 0;
        Comparable vExtreme = null;

        for( int i=0; i<pRows.size(); i++ )
        {
            final Object vValue = ((Map)pRows.get( i )).get( pColumn );

            // Null values are skipped, so they add neither to the sum nor to the divisor of avg.
            if( vValue == null )
                continue;

            if( pFunction.equals("sum") || pFunction.equals("avg") )
            {
                if( vValue instanceof Number )
                {
                    try
                    {
                        // Going through toString keeps a Double's decimal form: 1.5 becomes
                        // exactly 1.5, not its binary expansion.
                        vSum = (vSum == null ? BigDecimal.ZERO : vSum).add( new BigDecimal(vValue.toString()) );
                        vCount++;
                        continue;
                    } catch( NumberFormatException e )
                    {
                        // NaN or infinity, reported below
                    }
                }
                // Reached for non-numeric values and for NaN or infinity, whose strings BigDecimal
                // rejects.
                throw new InvalidOrUnsupportedSQLSyntaxException( "Cannot determine the average or sum of a non numeric value [" + vValue + "] in column [" + pColumn + "]" );
            } else
            {
                if( !(vValue instanceof Comparable) )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Cannot determine the " + pFunction + " of the uncomparable value [" + vValue + "] in column [" + pColumn + "]" );

                final int vRes = vExtreme == null ? 0 : vExtreme.compareTo( vValue );
                // Ties keep the earlier value, as only a strictly smaller (min) or strictly larger
                // (max) value replaces it.
                if( vExtreme == null || (pFunction.equals("min") ? vRes > 0 : vRes < 0) )
                    vExtreme = (Comparable)vValue;
            }
        }

        // With no non-null values the sum is null, not zero, as in SQL.
        if( pFunction.equals("sum") )
            return vSum;

        if( pFunction.equals("avg") )
            return vSum == null ? null : vSum.divide( BigDecimal.valueOf(vCount), 17, RoundingMode.HALF_UP );

        // min and max keep the column's own value type; null when there are no rows or every value
        // is null.
        return vExtreme;
    }
}
