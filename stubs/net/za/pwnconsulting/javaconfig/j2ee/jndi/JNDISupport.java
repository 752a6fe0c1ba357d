/* Stand-in for the javaconfig hosting framework, which is not served by any registry: a JNDI lookup with a given environment. */
package net.za.pwnconsulting.javaconfig.j2ee.jndi;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up names in the JNDI tree described by an environment.
 */
public class JNDISupport
{
    private final Hashtable mEnvironment;

    /**
     * @param pEnvironment The environment for the initial context
     */
    public JNDISupport(Hashtable pEnvironment)
    {
        mEnvironment = pEnvironment;
    }

    /**
     * @param pName The JNDI name
     * @return The bound object
     * @throws JNDIException If the lookup fails
     */
    public Object lookup(String pName) throws JNDIException
    {
        InitialContext vContext = null;
        try
        {
            vContext = new InitialContext(mEnvironment);
            return vContext.lookup(pName);
        }
        catch (NamingException ex)
        {
            throw new JNDIException("Could not look up [" + pName + "] in JNDI: " + ex.getMessage(), ex);
        }
        finally
        {
            if (vContext != null)
            {
                try
                {
                    vContext.close();
                }
                catch (NamingException ex)
                {
                    // Closing failed; the lookup result stands
                }
            }
        }
    }
}
