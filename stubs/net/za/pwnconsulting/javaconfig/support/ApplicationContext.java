/* Stand-in for the javaconfig hosting framework, which is not served by any registry: the registered applications of the JVM and their DBLayer configurations. */
package net.za.pwnconsulting.javaconfig.support;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.config.DBLayerConfiguration;
import net.za.pwnconsulting.javaconfig.beans.BeanFactory;
import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

/**
 * Holds the applications by name, each with its J2EE application document and, once used,
 * its DBLayer configuration.
 */
public class ApplicationContext
{
    private final Map<String, BasicConfiguration> mBasicConfigurations = new HashMap<String, BasicConfiguration>();
    private final Map<String, DBLayerConfiguration> mDBLayerConfigurations = new HashMap<String, DBLayerConfiguration>();
    /** Applications whose DBLayer configuration is being built, to refuse a lookup from inside the build */
    private final Set<String> mConfiguring = new HashSet<String>();
    private String mLastApplicationName;

    ApplicationContext()
    {
    }

    /**
     * Registers an application with its J2EE application document; an application already
     * registered is left as it is.
     *
     * @param pResourcePath The path of the j2ee-app XML document
     * @param pApplicationName The application name
     * @throws ConfigurationException If the document cannot be read
     */
    public synchronized void addBasicConfiguration(String pResourcePath, String pApplicationName)
        throws ConfigurationException
    {
        if (mBasicConfigurations.containsKey(pApplicationName))
            return;
        mBasicConfigurations.put(pApplicationName, new BasicConfiguration(pResourcePath));
        mLastApplicationName = pApplicationName;
    }

    /**
     * @return The DBLayer bean of the application
     * @throws ApplicationContextLocatorException If the application is unknown
     * @throws ConfigurationException If its DBLayer configuration fails
     */
    public synchronized DBLayer getDBLayer(String pApplicationName)
        throws ConfigurationException
    {
        return (DBLayer) getDBLayerBeanFactory(pApplicationName).getBean(DBLayer.class);
    }

    /**
     * Gives the bean factory of the application's DBLayer configuration, which is built on first use.
     *
     * @return The bean factory
     * @throws ApplicationContextLocatorException If the application is unknown
     * @throws ConfigurationException If its DBLayer configuration fails
     */
    public synchronized BeanFactory getDBLayerBeanFactory(String pApplicationName)
        throws ConfigurationException
    {
        DBLayerConfiguration vConfiguration = mDBLayerConfigurations.get(pApplicationName);
        if (vConfiguration == null)
        {
            BasicConfiguration vBasic = mBasicConfigurations.get(pApplicationName);
            if (vBasic == null)
                throw new ApplicationContextLocatorException("The application [" + pApplicationName + "] is unknown");
            if (!mConfiguring.add(pApplicationName))
                throw new ApplicationContextLocatorException("The DBLayer of application [" + pApplicationName
                    + "] is still being configured");
            try
            {
                vConfiguration = new DBLayerConfiguration(vBasic);
            }
            finally
            {
                mConfiguring.remove(pApplicationName);
            }
            mDBLayerConfigurations.put(pApplicationName, vConfiguration);
        }
        return vConfiguration.getBeanFactory();
    }

    /** @return The application added last, or null */
    synchronized String getLastApplicationName()
    {
        return mLastApplicationName;
    }
}
