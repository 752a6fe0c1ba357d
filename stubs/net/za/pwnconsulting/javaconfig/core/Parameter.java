/* Stand-in for the javaconfig hosting framework, which is not served by any registry: a named configuration parameter. */
package net.za.pwnconsulting.javaconfig.core;

/**
 * A name and value pair read from a configuration.
 */
public class Parameter
{
    private final String mName;
    private final String mValue;

    /**
     * @param pName The parameter name
     * @param pValue The parameter value
     */
    public Parameter(String pName, String pValue)
    {
        mName = pName;
        mValue = pValue;
    }

    /** @return The parameter name */
    public String getName()
    {
        return mName;
    }

    /** @return The parameter value */
    public String getValue()
    {
        return mValue;
    }
}
