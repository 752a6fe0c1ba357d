/* Stand-in for the javaconfig hosting framework, which is not served by any registry: unchecked exception for a broken internal state. */
package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Unchecked exception for a broken internal state.
 */
public class InternalConsistencyException extends RuntimeNestedException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public InternalConsistencyException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public InternalConsistencyException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
