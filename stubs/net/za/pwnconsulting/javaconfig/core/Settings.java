/* Stand-in for the javaconfig hosting framework, which is not served by any registry: the parameters of a configured bean. */
package net.za.pwnconsulting.javaconfig.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the parameters of a bean by name; a later parameter replaces an earlier one of the same name.
 */
public class Settings
{
    private final Map<String, String> mParameters = new LinkedHashMap<String, String>();

    /**
     * Adds a parameter.
     */
    public void addParameter(Parameter pParameter)
    {
        mParameters.put(pParameter.getName(), pParameter.getValue());
    }

    /**
     * @return The value of the named parameter
     * @throws ConfigurationException If there is no such parameter
     */
    public String getParameterByName(String pName) throws ConfigurationException
    {
        if (!mParameters.containsKey(pName))
            throw new ConfigurationException("The parameter [" + pName + "] is not configured");
        return mParameters.get(pName);
    }

    /**
     * @return The value of the named parameter, or null if there is none
     */
    public String getParameterByNameSilent(String pName)
    {
        return mParameters.get(pName);
    }

    /**
     * @return Whether the named parameter exists
     */
    public boolean existsParameterByName(String pName)
    {
        return mParameters.containsKey(pName);
    }
}
