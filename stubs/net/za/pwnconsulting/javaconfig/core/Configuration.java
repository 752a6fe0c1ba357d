/* Stand-in for the javaconfig hosting framework, which is not served by any registry: a configuration that owns a bean factory. */
package net.za.pwnconsulting.javaconfig.core;

import net.za.pwnconsulting.javaconfig.beans.BeanFactory;

/**
 * A configuration with its bean factory.
 */
public interface Configuration
{
    /**
     * @return The bean factory of this configuration
     */
    BeanFactory getBeanFactory();

    /**
     * Releases what the configuration holds.
     */
    void shutdown();
}
