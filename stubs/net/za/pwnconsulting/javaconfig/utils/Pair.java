/* Stand-in for the javaconfig hosting framework, which is not served by any registry: a pair of two values. */
package net.za.pwnconsulting.javaconfig.utils;

/**
 * Two values held together.
 */
public class Pair
{
    private final Object mValue1;
    private final Object mValue2;

    /**
     * @param pValue1 The first value
     * @param pValue2 The second value
     */
    public Pair(Object pValue1, Object pValue2)
    {
        mValue1 = pValue1;
        mValue2 = pValue2;
    }

    /** @return The first value */
    public Object getValue1()
    {
        return mValue1;
    }

    /** @return The second value */
    public Object getValue2()
    {
        return mValue2;
    }
}
