/* Stand-in for the javaconfig hosting framework, which is not served by any registry: the logger that writes owner-prefixed messages through log4j. */
package net.za.pwnconsulting.javaconfig.core;

import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

import org.apache.log4j.Logger;

/**
 * Writes messages through a given log4j Logger, prefixed with "[owner] ".
 */
public final class BasicLogger
{
    private static final BasicLogger mInstance = new BasicLogger();

    private BasicLogger()
    {
    }

    /**
     * @return The single BasicLogger
     */
    public static BasicLogger getBasicLogger()
    {
        return mInstance;
    }

    private static String format(String pOwner, String pMessage)
    {
        return "[" + pOwner + "] " + pMessage;
    }

    /**
     * Logs a message at debug level.
     */
    public void debug(Logger pLogger, String pOwner, String pMessage)
    {
        pLogger.debug(format(pOwner, pMessage));
    }

    /**
     * Logs a message at info level.
     */
    public void info(Logger pLogger, String pOwner, String pMessage)
    {
        pLogger.info(format(pOwner, pMessage));
    }

    /**
     * Logs a message at warn level.
     */
    public void warn(Logger pLogger, String pOwner, String pMessage)
    {
        pLogger.warn(format(pOwner, pMessage));
    }

    /**
     * Logs a message at error level.
     */
    public void error(Logger pLogger, String pOwner, String pMessage)
    {
        pLogger.error(format(pOwner, pMessage));
    }

    /**
     * Logs a message and its cause at error level.
     */
    public void error(Logger pLogger, String pOwner, String pMessage, Throwable pCause)
    {
        pLogger.error(format(pOwner, pMessage), pCause);
    }

    /**
     * @return Whether the given logger logs at debug level
     */
    public boolean isDebugEnabled(Logger pLogger)
    {
        return pLogger.isDebugEnabled();
    }

    /**
     * Logs the given performance counters at debug level, one line each.
     */
    public void performance(Logger pLogger, String pOwner, LogMonPerfCounter[] pCounters)
    {
        if (pCounters == null || !pLogger.isDebugEnabled())
            return;
        for (int i = 0; i < pCounters.length; i++)
            pLogger.debug(format(pOwner, "Performance: " + pCounters[i]));
    }
}
