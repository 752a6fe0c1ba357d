package net.za.pwnconsulting.dblayer.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.DBLayerException;
import net.za.pwnconsulting.dblayer.cache.parser.BasicSQLCacheParser;
import net.za.pwnconsulting.dblayer.cache.parser.FromTable;
import net.za.pwnconsulting.dblayer.cache.parser.InvalidOrUnsupportedSQLSyntaxException;
import net.za.pwnconsulting.dblayer.cache.parser.ParsedSQLSelect;
import net.za.pwnconsulting.dblayer.cache.parser.PoolCache;
import net.za.pwnconsulting.dblayer.cache.parser.SQLCacheParser;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayer;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayerException;
import net.za.pwnconsulting.dblayer.parser.IntegrityViolationException;
import net.za.pwnconsulting.dblayer.parser.SQLParser;
import net.za.pwnconsulting.dblayer.parser.SQLParserException;
import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.dom4j.Node;

/**
 * The "DBDataCache" is designed to speed up database driven application by
 * executing all selects generally on an application level rather than a
 * database level.
 * It is thus accepted that data picked up by the DBDataCache might be out of
 * date if the table its being taken from is being modified.
 * 
 * To use this, in your configuration file for the dblayer, your <code>dblayer>property</code> mapping should look as follows:
 * <pre>
        <property name="DBCacheClass">net.za.pwnconsulting.dblayer.cache.BasicDBDataCache</property>
        <property name="CachedTableMaxRowCount">2000</property>
        <property name="CacheInvalidationInterval">900</property>
 * </pre>
 * 
 * TODO: This class is _NOT_ well threaded. Current cache implementations are
 * rather basic.
 * 
 */


public class BasicDBDataCache
    extends AbstractDBDataCache
{


    /**
     * This map is essentially a map of PoolName -> PoolCache
     */
    private Map mPoolsCache = new HashMap();

    /**
     * This variable holds a reference to the timer that periodically clears
     * the cache.
     */
    private Timer mCacheInvalidator = new Timer(true);

    /**
     * Set this variable to false to disable caching (you can also set the
     * CacheInvalidationInterval to 0)
     */
    private boolean mCacheData = true;


    /**
     * Do not cache any tables that have more than this number of rows.
     * Any entries being cached that have more entries will cause a
     * CacheMissException for the query in question
     */
    private static final int DEFAULT_CACHED_TABLE_MAX_ROW_COUNT = 2000;
    /**
     * Row limit per cached table; initFramework may replace it from the CachedTableMaxRowCount
     * setting. A table with more rows than this is never cached, and the query raises
     * CacheMissException instead.
     */
    private int mCachedTableMaxRowCount = DEFAULT_CACHED_TABLE_MAX_ROW_COUNT;



    /**
     * @see net.za.pwnconsulting.dblayer.cache.AbstractDBDataCache#queryDatabase(java.lang.String, java.lang.Object[], java.lang.String)
     */
    @Override
    public List queryDatabase( String pSQL,
                                       Object[] pParameters,
                                       String pPoolName )
        throws InvalidOrUnsupportedSQLSyntaxException, CacheMissException, ConfigurationException
    {
        // Set to false only by initFramework when CacheInvalidationInterval is 0. After that,
        // every query is a cache miss and none of the code below runs.
        if( !mCacheData )
            throw new CacheMissException("Caching is disabled.");

        try
        {

            // The DBLayer is looked up on each call because it is used to load whole tables into
            // the cache when an entry is missing. If the lookup fails, a BeanFactoryException is
            // raised, which is turned into a ConfigurationException below.
            final DBLayer vDBLayer = (DBLayer) getConfiguration().getBeanFactory().getBean( DBLayer.class );

            PoolCache vPoolCache;
            // A PoolCache is created lazily, one per pool name. The check-then-put holds the same
            // lock as the invalidate methods, so the map is never changed by two threads at once.
            synchronized( this )
            {
                if( mPoolsCache.containsKey(pPoolName) )
                    vPoolCache = (PoolCache) mPoolsCache.get( pPoolName );
                else
                {
                    vPoolCache = new PoolCache( pPoolName );
                    mPoolsCache.put( pPoolName, vPoolCache );
                }
            }

            // The date and time formats come from the pool's connection settings. The parser needs
            // them so that date and time literals in WHERE conditions are compared the same way
            // the database would compare them.
            final DBConnectionLayer vDBConnectionLayer = getConfiguration().getDBConnectionLayer();
            final String vDateFormat = vDBConnectionLayer.getDateFormat( pPoolName );
            final String vTimeFormat = vDBConnectionLayer.getTimeFormat( pPoolName );

            final SQLCacheParser vBSP = new BasicSQLCacheParser( vDateFormat, vTimeFormat );
            // The parameters are bound into the SQL text first, so the cache parser only ever sees
            // literal values and never placeholders.
            ParsedSQLSelect vPSS = vBSP.parseSQLSelect( SQLParser.parseSQL(pSQL, pParameters) );

            final List vFromTables = vPSS.getFromTables();

            // Each FROM entry may bring in two tables, the main one and an optional join table.
            // Each table is loaded in full the first time its name is missing from the pool
            // cache.
            for( int i=0; i<vFromTables.size(); i++ )
            {
                final FromTable vFT = (FromTable)vFromTables.get( i );
                // Entries are keyed by table name, so "orders o" and "orders x" share one entry,
                // and invalidateSpecificCaches removes it by that name.
                if( !vPoolCache.existsCacheEntry(vFT.getTableReference().getTableName()) )
                {
                    // Loads every row of the table. All filtering, joining and projection happen
                    // in memory, in applySQLSelectToList.
                    final String vSQL = "select * from " + vFT.getTableReference().getTableName();
                    final List vData = vDBLayer.queryDatabase( vSQL, null, pPoolName );

                    // The size check runs before addCacheEntry, so an oversized table is never
                    // stored. It is fetched again, and rejected again, on every later query that
                    // uses it. Example: with a limit of 2000, a table of 2001 rows always gives a
                    // cache miss.
                    if( vData.size() > mCachedTableMaxRowCount )
                        throw new CacheMissException( "Could not cache the data for the reference table [" + vFT.getTableReference().getTableName() 
                                                                                                                + "] as it contains [" + vData.size()
                                                                                                                + "] rows of data, which is more than the maximum allowed value of [" + mCachedTableMaxRowCount + "]" );

                    //TODO Should know the join count so that we cannot cache tables that might cause a cartesian join to be cached
                    vPoolCache.addCacheEntry( vFT.getTableReference().getTableName(), vData  );

                }
                // Join type 0 means the table has no join
                if( vFT.getJoinType() != 0
                    && !vPoolCache.existsCacheEntry(vFT.getJoinTableReference().getTableName()) )
                {
                    // Same load-and-limit rule as for the main table, applied to the table on the
                    // right-hand side of the join.
                    final String vSQL = "select * from " + vFT.getJoinTableReference().getTableName();
                    final List vData = vDBLayer.queryDatabase( vSQL, null, pPoolName );

                    if( vData.size() > mCachedTableMaxRowCount )
                        throw new CacheMissException( "Could not cache the data for the reference table [" + vFT.getJoinTableReference().getTableName() 
                                                                                                                + "] as it contains [" + vData.size()
                                                                                                                + "] rows of data, which is more than the maximum allowed value of [" + mCachedTableMaxRowCount + "]" );

                    //TODO Should know the join count
                    vPoolCache.addCacheEntry( vFT.getJoinTableReference().getTableName(), vData  );
                }
            }

            // Runs the parsed select against the cached rows. The result may be out of date by up
            // to one invalidation interval, or without limit when the interval is negative.
            final List vRes = vPoolCache.applySQLSelectToList( vPSS );

            return vRes;

        } catch (DBConnectionLayerException e)
        {
            // DBConnectionLayerException can only come from the date or time format lookups above,
            // hence this message.
            throw new ConfigurationException( "Could not determine the default date format from the dblayer configuration file: " + e.getMessage(), e );

        } catch( BeanFactoryException e )
        {
            throw new ConfigurationException( "Could not locate the DBLayer: " + e.getMessage(), e );


        } catch( DBLayerException e )
        {
            // A failure while loading a table is reported as a configuration problem, not as a
            // cache miss, so callers will not silently fall back to the database for it.
            throw new ConfigurationException( "Could not load the data into the cache: " + e.getMessage(), e );

        } catch( IntegrityViolationException e )
        {
            // Errors raised while binding parameters into the SQL are reported to the caller as
            // unusable SQL syntax.
            throw new InvalidOrUnsupportedSQLSyntaxException( "Integrity violation in SQL: " + e.getMessage(), e );

        } catch( SQLParserException e)
        {
            throw new InvalidOrUnsupportedSQLSyntaxException( "Could not parse SQL: " + e.getMessage(), e );
        }
    }


    /**
     * @see net.za.pwnconsulting.dblayer.cache.AbstractDBDataCache#invalidateAllCaches()
     */
    @Override
    public synchronized void invalidateAllCaches()
    {
        BasicLogger.getBasicLogger().debug( mLogger, LMS.OWNER_DBLAYER, "Invalidating all caches....." );
        // Drops every pool's cache. The next query for any table reloads it from the database.
        // CacheInvalidatorMonitor calls this from the timer thread.
        mPoolsCache.clear();
    }


    /**
     * @see net.za.pwnconsulting.dblayer.cache.AbstractDBDataCache#invalidateAllCaches(java.lang.String)
     */
    @Override
    public synchronized void invalidateAllCaches( String pPoolName )
    {
        BasicLogger.getBasicLogger().debug( mLogger, LMS.OWNER_DBLAYER, "Invalidating all caches in pool [" + pPoolName + "]....." );
        // Removing a pool that is not cached does nothing.
        mPoolsCache.remove( pPoolName );
    }


    /**
     * @see net.za.pwnconsulting.dblayer.cache.AbstractDBDataCache#invalidateSpecificCaches(java.lang.String, java.lang.String)
     */
    @Override
    public synchronized void invalidateSpecificCaches( String pTableName, String pPoolName )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        BasicLogger.getBasicLogger().debug( mLogger, LMS.OWNER_DBLAYER, "Invalidating cache in pool [" + pPoolName + "] for table [" + pTableName + "]....." );

        // If the pool has no cache yet, there is nothing to invalidate.
        if( !mPoolsCache.containsKey(pPoolName) )
            return;

        PoolCache vPoolCache = (PoolCache)mPoolsCache.get( pPoolName );

        // The argument is compared against the cache keys, which are table names (see
        // queryDatabase).
        vPoolCache.removeCacheEntry( pTableName );
    }


    /**
     * Reads the cache settings and starts the cache invalidator timer if
     * an interval greater than zero is configured.
     * @param pConfig
     * @throws ConfigurationException
     * @see net.za.pwnconsulting.dblayer.cache.AbstractDBDataCache#initFramework(org.dom4j.Node)
     */
    @Override
    protected void initFramework( Node pConfig )
        throws ConfigurationException
    {
        // This setting is optional and keeps the default of 2000 when absent. A value that is not
        // a number throws NumberFormatException, which is not wrapped.
        if( getSettings().existsParameterByName( "CachedTableMaxRowCount" ) )
            mCachedTableMaxRowCount = Integer.parseInt( getSettings().getParameterByName("CachedTableMaxRowCount") );

        // This setting is required. If it is missing or not a number, the result depends on
        // getParameterByName and Integer.parseInt and is not wrapped. The value is in seconds.
        final int vCacheInvalidationInterval = Integer.parseInt( getSettings().getParameterByName("CacheInvalidationInterval") );

        // The sign of the interval decides the mode. Positive means cached data is cleared
        // periodically, zero means caching is off, and negative means data is cached until it is
        // invalidated explicitly.
        if( vCacheInvalidationInterval > 0 )
        {
            BasicLogger.getBasicLogger().info( mLogger, LMS.OWNER_DBLAYER, "Starting cache invalidator timer with interval [" + vCacheInvalidationInterval + "] seconds..." );
            final CacheInvalidatorMonitor vCIM = new CacheInvalidatorMonitor( this );
            // Seconds are converted to milliseconds for Timer. The first clear happens one
            // interval after start-up. Example: 900 gives 900000 ms. The timer is a daemon thread,
            // so it will not keep the JVM alive. The product is computed in int and overflows
            // above 2147483 seconds.
            mCacheInvalidator.schedule( vCIM, vCacheInvalidationInterval*1000, vCacheInvalidationInterval*1000 );
            BasicLogger.getBasicLogger().info( mLogger, LMS.OWNER_DBLAYER, "Started cache invalidator timer..." );

        } else if( vCacheInvalidationInterval == 0 )
        {
            BasicLogger.getBasicLogger().info( mLogger, LMS.OWNER_DBLAYER, "Not starting cache invalidator, and no data will be cached" );
            mCacheData = false;

        } else if( vCacheInvalidationInterval < 0 )
        {
            BasicLogger.getBasicLogger().info( mLogger, LMS.OWNER_DBLAYER, "Not starting cache invalidator - data will be cached indefinitly" );
        }
    }
}
