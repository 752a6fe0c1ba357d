/* Stand-in for the javaconfig hosting framework, which is not served by any registry: checked exception for a search that found no match. */
package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Checked exception for a search that found no match.
 */
public class NoMatchFoundException extends NestedException
{
    /**
     * Creates the exception with a message.
     *
     * @param pMessage The message
     */
    public NoMatchFoundException(String pMessage)
    {
        super(pMessage);
    }
}
