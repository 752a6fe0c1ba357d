/* Stand-in for the javaconfig hosting framework, which is not served by any registry: the log message owner names used by the DBLayer. */
package net.za.pwnconsulting.javaconfig.core;

/**
 * Owner names that prefix log messages.
 */
public final class LMS
{
    /** Owner of the general DBLayer messages */
    public static final String OWNER_DBLAYER = "DBLAYER";
    /** Owner of the SQL statement messages */
    public static final String OWNER_DBLAYERSQL = "DBLAYERSQL";

    private LMS()
    {
    }
}
