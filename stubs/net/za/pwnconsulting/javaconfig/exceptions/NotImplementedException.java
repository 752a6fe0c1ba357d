/* Stand-in for the javaconfig hosting framework, which is not served by any registry: unchecked exception for a call that is not implemented. */
package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Unchecked exception for a call that is not implemented.
 */
public class NotImplementedException extends RuntimeNestedException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public NotImplementedException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public NotImplementedException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
