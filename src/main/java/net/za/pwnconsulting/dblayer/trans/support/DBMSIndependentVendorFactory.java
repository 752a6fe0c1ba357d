package net.za.pwnconsulting.dblayer.trans.support;

import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;

import org.apache.log4j.Logger;

/**
 * A factory class that tries to help other classes interact in a RDBMS vendor
 * independent manner
 */
public class DBMSIndependentVendorFactory
{
    /** The vendor's name passed to the factory that is to be instantiate */
    private String mDatabaseVendorName;

    /** Used to write the log to */
    protected final Logger mLogger =
        Logger.getLogger(getClass().getName());

    /**
     * Creates a factory that is to instantiate an object from the DBLayer's
     * Bean set which will be used to perform a specialized operation
     * corresponding to the given RDBMS vendor
     * 
     * @param pDatabaseVendorName The RDBMS vendor that you might want to
     *        invoke other vendor specific methods known at runtime
     */
    public DBMSIndependentVendorFactory(final String pDatabaseVendorName)
    {
        // The vendor name is used as the bean name in the DBLayer bean factory. An unknown name
        // only fails later, when getCurrentRDBMSVendor is called.
        mDatabaseVendorName = pDatabaseVendorName;

        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER,
            "Got Database Vendor Name [" +
            pDatabaseVendorName +
            "] from JDBC driver"
        );
        // This is guarded by isDebugEnabled because the message needs a full bean lookup. Without
        // debug, construction does no lookup at all.
        if (BasicLogger.getBasicLogger().isDebugEnabled(mLogger))
        {
            try
            {
                BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER,
                    "Using DBMS class [" +
                    getCurrentRDBMSVendor().getClass().getName() +
                    "] for current pool's queries"
                );
            }
            catch (DBMSVendorException e)
            {
                // The lookup failure is only logged here. The caller sees the same error later
                // from getCurrentRDBMSVendor.
                BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER,
                    "Could not detect the DBMS class to use for current pool's queries"
                );
            }
        }
    }

    /**
     * Gets the DBLayer's Bean that can be used to invoke vendor specific
     * methods on. Uses the DBLayer bean factory of the current application
     * context to retrieve the bean.
     * 
     * @return The vendor specific bean based on the detected vendor provided
     *         when the constructor was called
     * @throws DBMSVendorException If the factory could not instantiate the
     *         required object
     */
    public DBMSIndependentVendor getCurrentRDBMSVendor()
        throws DBMSVendorException
    {
        try
        {
            // The application context is located on every call, and nothing is cached between
            // calls.
            ApplicationContextLocator vAC = new ApplicationContextLocator();
            return (DBMSIndependentVendor)vAC.getApplicationContext()
                .getDBLayerBeanFactory(
                    vAC.getApplicationName()
                ).getBean(
                    mDatabaseVendorName,
                    DBMSIndependentVendor.class
                );
        }
        catch (ConfigurationException e)
        {
            throw new DBMSVendorException("Could retrieve the " +
                "handler for the database [" +
                mDatabaseVendorName + "] because of a configuration problem: " +
                e.getMessage(),
                e
            );
        }
        catch (BeanFactoryException e)
        {
            throw new DBMSVendorException("Could retrieve the " +
                "handler for the database [" +
                mDatabaseVendorName + "] because it might be unknown or " +
                "unspecified: " +
                e.getMessage(),
                e
            );
        }
        catch (ApplicationContextLocatorException e)
        {
            throw new DBMSVendorException("Could retrieve the " +
                "handler for the database [" +
                mDatabaseVendorName + "] because of a configuration problem: " +
                e.getMessage(),
                e
            );
        }
    }
}
