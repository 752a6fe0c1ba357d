/* Stand-in for the javaconfig hosting framework, which is not served by any registry: creates beans by class name and finds registered beans by type or name. */
package net.za.pwnconsulting.javaconfig.beans;

import java.util.LinkedHashMap;
import java.util.Map;

import net.za.pwnconsulting.javaconfig.core.Configuration;

/**
 * Creates beans of one configuration by reflection and keeps the registered ones in insertion order.
 */
public class BeanFactory
{
    private final Configuration mConfiguration;
    private final Map<String, Object> mBeans = new LinkedHashMap<String, Object>();

    /**
     * @param pConfiguration The configuration that owns this factory and its beans
     */
    public BeanFactory(Configuration pConfiguration)
    {
        mConfiguration = pConfiguration;
    }

    /**
     * Creates a bean with the no-argument constructor of pClassName. A {@link ReflectionBean}
     * gets pName and the owning configuration.
     *
     * @param pName The bean name
     * @param pClassName The class to instantiate
     * @param pType The type the class must be assignable to
     * @param pRegister Whether to register the bean under pName
     * @return The new bean
     * @throws BeanFactoryException If the class cannot be loaded or instantiated, or is not of pType
     */
    public Object createBean(String pName, String pClassName, Class pType, boolean pRegister)
    {
        Object vBean;
        try
        {
            Class vClass = Class.forName(pClassName);
            if (!pType.isAssignableFrom(vClass))
                throw new BeanFactoryException("The class [" + pClassName + "] of bean [" + pName
                    + "] is not of type [" + pType.getName() + "]");
            vBean = vClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException ex)
        {
            if (ex instanceof BeanFactoryException)
                throw (BeanFactoryException) ex;
            throw new BeanFactoryException("Could not create bean [" + pName + "] of class [" + pClassName + "]: " + ex, ex);
        }
        if (vBean instanceof ReflectionBean)
        {
            ((ReflectionBean) vBean).setName(pName);
            ((ReflectionBean) vBean).setConfiguration(mConfiguration);
        }
        if (pRegister)
        {
            synchronized (mBeans)
            {
                mBeans.put(pName, vBean);
            }
        }
        return vBean;
    }

    /**
     * @return The first registered bean that is an instance of pType
     * @throws BeanFactoryException If there is none
     */
    public Object getBean(Class pType)
    {
        synchronized (mBeans)
        {
            for (Object vBean : mBeans.values())
            {
                if (pType.isInstance(vBean))
                    return vBean;
            }
        }
        throw new BeanFactoryException("No bean of type [" + pType.getName() + "] is registered");
    }

    /**
     * All beans of this factory live in one scope (the DBLayer's), so this answers as {@link #getBean(Class)}.
     *
     * @param pType The bean type
     * @param pScope The scope asked for
     * @return The first registered bean that is an instance of pType
     * @throws BeanFactoryException If there is none
     */
    public Object getBean(Class pType, Class pScope)
    {
        return getBean(pType);
    }

    /**
     * @return The bean registered under pName
     * @throws BeanFactoryException If no bean has that name or it is not of pType
     */
    public Object getBean(String pName, Class pType)
    {
        Object vBean;
        synchronized (mBeans)
        {
            vBean = mBeans.get(pName);
        }
        if (vBean == null)
            throw new BeanFactoryException("No bean named [" + pName + "] is registered");
        if (!pType.isInstance(vBean))
            throw new BeanFactoryException("The bean named [" + pName + "] is of type [" + vBean.getClass().getName()
                + "], not of type [" + pType.getName() + "]");
        return vBean;
    }
}
