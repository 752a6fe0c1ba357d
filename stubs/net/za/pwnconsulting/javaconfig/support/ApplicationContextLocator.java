/* Stand-in for the javaconfig hosting framework, which is not served by any registry: finds the application context of the JVM and the current application. */
package net.za.pwnconsulting.javaconfig.support;

/**
 * Gives access to the one {@link ApplicationContext} of the JVM.
 */
public class ApplicationContextLocator
{
    private static final ApplicationContext mApplicationContext = new ApplicationContext();

    /**
     * @return The application context of the JVM
     */
    public ApplicationContext getApplicationContext()
    {
        return mApplicationContext;
    }

    /**
     * @return The name of the application added last
     * @throws ApplicationContextLocatorException If no application was added
     */
    public String getApplicationName()
    {
        String vName = mApplicationContext.getLastApplicationName();
        if (vName == null)
            throw new ApplicationContextLocatorException("No application was added to the application context");
        return vName;
    }
}
