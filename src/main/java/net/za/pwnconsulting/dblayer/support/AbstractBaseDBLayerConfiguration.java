package net.za.pwnconsulting.dblayer.support;

import net.za.pwnconsulting.dblayer.config.DBLayerConfiguration;
import net.za.pwnconsulting.dblayer.config.DBLayerConfigurationAware;
import net.za.pwnconsulting.javaconfig.beans.ReflectionBean;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.Configuration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.core.Parameter;
import net.za.pwnconsulting.javaconfig.core.Settings;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.apache.log4j.Logger;
import org.dom4j.Node;

/**
 * Provides the baseline DBLayer bean with all the basic methods implemented.
 * <br />
 * This class reads the <code>param</code> elements of its XML configuration
 * into its settings and then calls {@link #initFramework(Node)}. Actual
 * functionality is implemented in subclasses.
 * 
 * @see DBLayerConfiguration
 * @see DBLayerConfigurationAware
 */
public abstract class AbstractBaseDBLayerConfiguration implements ReflectionBean,
        DBLayerConfigurationAware
{
    /** The settings of the DBLayer bean */
    private Settings mSettings;
    /** Hold the name of this bean */
    private String mName;
    /** Holds the DBLayerConfiguration object */
    private DBLayerConfiguration mDBLayerConfiguration;

    /**
     * Object to makes the logging of the DBLayer bean easier without the
     * developer having to do constant lookups of the logger. Intended to be
     * protected for subclasses to use.
     */
    protected final Logger mLogger = Logger.getLogger(getClass().getName());

    /**
     * Zero-arg constructor
     */
    public AbstractBaseDBLayerConfiguration()
    { /* Do nothing */
    }

    /**
     * Initializes the bean from the given XML node.
     * 
     * @param pConfig the XML node describing the settings of this bean
     */
    public final void init(final Node pConfig) throws ConfigurationException
    {
        // A fresh Settings object is created on every call, so calling init again drops all
        // parameters loaded before.
        mSettings = new Settings();

        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER,
                "Loading configuraration for class [" +
                getClass().getName() + "]..."
            );
        // With a null node no parameters are read, but initFramework still runs and receives the
        // null.
        if (pConfig != null)
        {
            // The XPath count() is a number, so its string value may read "3" or "3.0" depending
            // on the XPath engine, and Utils.getInt has to accept that text.
            int vCnt =
                Utils.getInt(pConfig.valueOf("count(./param)"));
            // XPath positions are 1-based, so the loop runs from 1 to vCnt inclusive. For example,
            // three param elements give param[1], param[2] and param[3].
            for (int i = 1; i <= vCnt; i++)
            {
                // A param element without a name or value attribute yields an empty string rather
                // than null, and that empty value is stored as is.
                String vParamName =
                    pConfig.valueOf("./param[" + i + "]/@name");
                String vParamValue =
                    pConfig.valueOf("./param[" + i + "]/@value");

                mSettings.addParameter(
                    new Parameter(vParamName, vParamValue)
                );
            }
        }

        // Subclass initialisation runs only after all params are in mSettings, so initFramework
        // can read them through getSettings().
        initFramework(pConfig);
        BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER,
            "Loaded configuration for class [" +
            getClass().getName() + "]"
        );
    }

    /**
     * Override this to initialize your DBLayer bean. Specify all the parameters
     * for your bean in this method.
     * 
     * @param pConfig the XML node describing the settings of your bean.
     */
    protected void initFramework(final Node pConfig)
            throws ConfigurationException
    { /* Do nothing */ }

    /** {@inheritDoc} */
    public Settings getSettings()
    {
        // This is null until init has run.
        return mSettings;
    }

    /**
     * Get the configuration of this DBLayer bean.
     */
    protected DBLayerConfiguration getConfiguration()
    {
        // This is null until setConfiguration has been called with a DBLayerConfiguration.
        return mDBLayerConfiguration;
    }

    /** {@inheritDoc} */
    public void setName(final String pName)
    {
        mName = pName;
    }

    /** {@inheritDoc} */
    public String getName() 
    {
        return mName;
    }

    /** {@inheritDoc} */
    public void setConfiguration(final Configuration pConfiguration)
            throws ConfigurationException
    {
        // A null pConfiguration fails here with a NullPointerException, not with a
        // ConfigurationException. Subclasses of DBLayerConfiguration pass the check.
        if (!DBLayerConfiguration.class.isAssignableFrom(pConfiguration.getClass()))
        {
            throw new ConfigurationException("The given Configuration " +
                "class [" +
                pConfiguration.getClass().getName() + 
                "] is not of the correct type [" +
                DBLayerConfiguration.class.getName() + "]"
            );
        }

        mDBLayerConfiguration = (DBLayerConfiguration)pConfiguration;
    }

}
