/* Stand-in for the javaconfig hosting framework, which is not served by any registry: checked base exception of the framework, holding a message and an optional cause. */
package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Checked base exception of the framework, holding a message and an optional cause.
 */
public class NestedException extends Exception
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public NestedException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public NestedException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
