package net.za.pwnconsulting.dblayer.config;

import net.za.pwnconsulting.javaconfig.core.Configuration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

/**
 * A DBLayer bean that is handed the {@link DBLayerConfiguration} that created it.
 */
public interface DBLayerConfigurationAware
{
    /**
     * Sets the configuration that owns this bean.
     *
     * @param pConfiguration must be a DBLayerConfiguration
     * @throws ConfigurationException if it is not
     */
    void setConfiguration( Configuration pConfiguration ) throws ConfigurationException;
}
