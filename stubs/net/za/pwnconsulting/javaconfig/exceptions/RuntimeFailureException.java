/* Stand-in for the javaconfig hosting framework, which is not served by any registry: unchecked exception for a failure at run time. */
package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Unchecked exception for a failure at run time.
 */
public class RuntimeFailureException extends RuntimeNestedException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public RuntimeFailureException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public RuntimeFailureException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
