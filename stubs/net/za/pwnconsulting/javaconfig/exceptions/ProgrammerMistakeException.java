/* Stand-in for the javaconfig hosting framework, which is not served by any registry: unchecked exception for a wrong use of an API. */
package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Unchecked exception for a wrong use of an API.
 */
public class ProgrammerMistakeException extends RuntimeNestedException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public ProgrammerMistakeException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public ProgrammerMistakeException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
