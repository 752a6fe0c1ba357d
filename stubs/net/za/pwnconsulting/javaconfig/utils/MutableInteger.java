/* Stand-in for the javaconfig hosting framework, which is not served by any registry: an int that a called method can change. */
package net.za.pwnconsulting.javaconfig.utils;

/**
 * A changeable int holder.
 */
public class MutableInteger
{
    private int mValue;

    /**
     * @param pValue The start value
     */
    public MutableInteger(int pValue)
    {
        mValue = pValue;
    }

    /** @return The current value */
    public Integer getInteger()
    {
        return Integer.valueOf(mValue);
    }

    /** Sets the value. */
    public void setInteger(int pValue)
    {
        mValue = pValue;
    }
}
