/* Stand-in for the javaconfig hosting framework, which is not served by any registry: a bean that the bean factory names and hands its configuration to. */
package net.za.pwnconsulting.javaconfig.beans;

import net.za.pwnconsulting.javaconfig.core.Configuration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

/**
 * A bean created by {@link BeanFactory} that receives its name and owning configuration.
 */
public interface ReflectionBean
{
    /** Sets the name the bean is known by. */
    void setName(String pName);

    /** @return The name the bean is known by */
    String getName();

    /**
     * Hands the owning configuration to the bean.
     *
     * @throws ConfigurationException If the bean cannot work with this configuration
     */
    void setConfiguration(Configuration pConfiguration) throws ConfigurationException;
}
