/*
 * Serves reads for the DB layer from its data cache. queryDatabaseCached asks the DBDataCache bean
 * for the rows and returns them when the cache can answer. Otherwise it runs the same SQL,
 * parameters and pool through the inherited non-cached queryDatabase. Three cache failures lead to
 * that fallback after being logged: a miss, SQL the cache parser rejects, and a configuration
 * error. Any other exception from the cache reaches the caller unchanged.
 */
package net.za.pwnconsulting.dblayer;

import java.util.List;

import net.za.pwnconsulting.dblayer.cache.CacheMissException;
import net.za.pwnconsulting.dblayer.cache.DBDataCache;
import net.za.pwnconsulting.dblayer.cache.parser.InvalidOrUnsupportedSQLSyntaxException;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;

public class StandardDBLayer
    extends AbstractDBLayer
{
    /**
     * Query the database, looking in the data cache first and falling back to
     * a non-cached query when the cache cannot serve the request.
     *
     * @param pPoolName The name of the connection pool to use to lookup the data
     *
     * @return The resultant data
     */
    @Override
    public List queryDatabaseCached(String pSQL, Object[] pParameters, String pPoolName)
                             throws DBLayerException
    {
        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Locating data in the cache for the specified SQL query [" + pSQL + "] in pool [" + pPoolName + "]...");
        // The bean is fetched outside the try, so a failure in this lookup is not turned into the
        // non-cached fallback below and goes to the caller instead.
        DBDataCache vDBDataCache = (DBDataCache) getCheckedBean(DBDataCache.class);
        try
        {
            List vData = vDBDataCache.queryDatabase(pSQL, pParameters, pPoolName);
            // The guard keeps the three toString calls below from running when debug logging is
            // off.
            if (BasicLogger.getBasicLogger().isDebugEnabled(mLogger))
            {
                // At most 1024 characters of the list text are logged, with an ellipsis after a
                // cut: a 1500-character rendering logs its first 1024 plus "...", while an
                // 800-character one logs whole.
                BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Successfully located the data in the cache for the specified SQL query [" + pSQL + "] -> [" + vData.toString().substring(0, Math.min(1024, vData.toString().length())) + (vData.toString().length()>1024?"...":"") + "]");                
            }
            return vData;
        }
        catch (CacheMissException e)
        {
            BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Could not locate the data in the cache for the specified SQL query: " + e.getMessage());
        }
        catch (InvalidOrUnsupportedSQLSyntaxException e)
        {
            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Could not locate the data in the cache for the specified SQL query as it could not be parsed: " + e.getMessage());
        }
        catch (ConfigurationException e)
        {
            BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Could not locate the data in the cache for the specified SQL query as there was a configuration problem: " + e.getMessage());
        }
        // Reached after any of the three handled failures, a plain miss included, so this warning
        // goes with every fallback.
        BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_DBLAYER, "Executing cached query request as a non-cached query because of previous errors");                
        return queryDatabase(pSQL, pParameters, pPoolName);
    }
}
