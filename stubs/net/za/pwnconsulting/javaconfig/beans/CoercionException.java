/* Stand-in for the javaconfig hosting framework, which is not served by any registry: checked exception for a value that cannot be converted. */
package net.za.pwnconsulting.javaconfig.beans;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Checked exception for a value that cannot be converted.
 */
public class CoercionException extends NestedException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public CoercionException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public CoercionException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
