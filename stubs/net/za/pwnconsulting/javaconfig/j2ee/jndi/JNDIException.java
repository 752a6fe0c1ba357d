/* Stand-in for the javaconfig hosting framework, which is not served by any registry: checked exception for a failed JNDI lookup. */
package net.za.pwnconsulting.javaconfig.j2ee.jndi;

import net.za.pwnconsulting.javaconfig.exceptions.NestedException;

/**
 * Checked exception for a failed JNDI lookup.
 */
public class JNDIException extends NestedException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public JNDIException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param pMessage The message
     * @param pCause The cause
     */
    public JNDIException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
