/* Stand-in for the javaconfig hosting framework, which is not served by any registry: unchecked base exception of the framework, holding a message and an optional cause. */
package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Unchecked base exception of the framework, holding a message and an optional cause.
 */
public class RuntimeNestedException extends RuntimeException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public RuntimeNestedException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public RuntimeNestedException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
