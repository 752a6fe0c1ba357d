/* Stand-in for the javaconfig hosting framework, which is not served by any registry: unchecked exception for a configuration that cannot be read or used. */
package net.za.pwnconsulting.javaconfig.core;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * Unchecked exception for a configuration that cannot be read or used.
 */
public class ConfigurationException extends RuntimeNestedException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public ConfigurationException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public ConfigurationException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
