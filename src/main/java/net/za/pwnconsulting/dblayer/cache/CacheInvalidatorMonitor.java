package net.za.pwnconsulting.dblayer.cache;

import java.util.TimerTask;

import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.apache.log4j.Logger;

/**
 * Timer task that clears all caches of a DBDataCache each time it runs.
 */
public class CacheInvalidatorMonitor
    extends TimerTask
{

    /**
     * This object will be the callback to BasicDBDataCache.
     * We will use this variable to tell the BasicDBDataCache to clear its cache
     * at each interval we are being asked to perform an action.
     */
    private DBDataCache mDBDataCache;


    /**
     * A separate logger per instance, named after the runtime class.
     */
    protected final Logger mLogger = Logger.getLogger( getClass().getName() );


    /**
     * Create a new CacheInvalidatorMonitor object
     * @param pBasicDBDataCache
     */
    public CacheInvalidatorMonitor( DBDataCache pBasicDBDataCache )
    {
        mDBDataCache = pBasicDBDataCache;

        BasicLogger.getBasicLogger().info( mLogger, LMS.OWNER_DBLAYER, "Cache invalidator started" );
    }


    /**
     * When the time-out for this task occurs, call the clear cache method
     * in the BasicDBDataCache class.
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // Runs on the Timer thread. An exception that left here would end the Timer thread and
        // stop all later clears, so it is logged and the next run goes on.
        try
        {
            mDBDataCache.invalidateAllCaches();
        } catch( RuntimeException e )
        {
            BasicLogger.getBasicLogger().error( mLogger, LMS.OWNER_DBLAYER, "Could not clear the caches: " + e.getMessage(), e );
        }
    }
}
