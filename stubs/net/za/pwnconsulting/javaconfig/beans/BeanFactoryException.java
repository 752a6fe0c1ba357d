/* Stand-in for the javaconfig hosting framework, which is not served by any registry: unchecked exception for a bean that cannot be created or found. */
package net.za.pwnconsulting.javaconfig.beans;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

/**
 * Unchecked exception for a bean that cannot be created or found.
 */
public class BeanFactoryException extends RuntimeNestedException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public BeanFactoryException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public BeanFactoryException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
