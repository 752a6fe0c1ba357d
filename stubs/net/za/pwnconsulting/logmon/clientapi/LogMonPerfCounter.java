/* Stand-in for the logmon monitoring client, which is not served by any registry: a named performance measurement. */
package net.za.pwnconsulting.logmon.clientapi;

/**
 * A performance counter: a name, a value, its unit and an optional detail.
 */
public class LogMonPerfCounter
{
    private final String mName;
    private final Long mValue;
    private final String mUnit;
    private final String mDetail;

    /**
     * Creates a counter without detail.
     */
    public LogMonPerfCounter(String pName, Long pValue, String pUnit)
    {
        this(pName, pValue, pUnit, null);
    }

    /**
     * Creates a counter with a detail text.
     */
    public LogMonPerfCounter(String pName, Long pValue, String pUnit, String pDetail)
    {
        mName = pName;
        mValue = pValue;
        mUnit = pUnit;
        mDetail = pDetail;
    }

    /** @return "name=value unit [detail]"; the detail part only when there is one */
    public String toString()
    {
        return mName + "=" + mValue + " " + mUnit + (mDetail == null ? "" : " [" + mDetail + "]");
    }
}
