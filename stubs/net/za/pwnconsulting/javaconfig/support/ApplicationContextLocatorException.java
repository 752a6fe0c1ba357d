/* Stand-in for the javaconfig hosting framework, which is not served by any registry: unchecked exception for an application context or application that cannot be found. */
package net.za.pwnconsulting.javaconfig.support;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * Unchecked exception for an application context or application that cannot be found.
 */
public class ApplicationContextLocatorException extends RuntimeNestedException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public ApplicationContextLocatorException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public ApplicationContextLocatorException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
