/* Stand-in for the javaconfig hosting framework, which is not served by any registry: writes values as SQL literal text. */
package net.za.pwnconsulting.javaconfig.beans;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.za.pwnconsulting.javaconfig.utils.Utils;

/**
 * Converts values to text, dates and times with the given formats.
 */
public class StringCoercions
{
    private final String mDateFormat;
    private final String mTimeFormat;

    /**
     * @param pDateFormat The date pattern; "yyyy-MM-dd" when null or empty
     * @param pTimeFormat The time pattern; "HH:mm:ss" when null or empty
     */
    public StringCoercions(String pDateFormat, String pTimeFormat)
    {
        mDateFormat = Utils.isEmptyString(pDateFormat) ? "yyyy-MM-dd" : pDateFormat;
        mTimeFormat = Utils.isEmptyString(pTimeFormat) ? "HH:mm:ss" : pTimeFormat;
    }

    /**
     * @param pValue The value
     * @return The value as text; "null" for null
     * @throws CoercionException If the value cannot be written
     */
    public String coerceValueToString(Object pValue) throws CoercionException
    {
        if (pValue == null)
            return "null";
        if (pValue instanceof BigDecimal)
            return Double.toString(((BigDecimal) pValue).doubleValue());
        if (pValue instanceof Number || pValue instanceof Boolean)
            return pValue.toString();
        try
        {
            if (pValue instanceof java.sql.Date)
                return new SimpleDateFormat(mDateFormat).format((Date) pValue);
            if (pValue instanceof java.sql.Time)
                return new SimpleDateFormat(mTimeFormat).format((Date) pValue);
            if (pValue instanceof Date)
                return new SimpleDateFormat(mDateFormat + " " + mTimeFormat).format((Date) pValue);
        }
        catch (IllegalArgumentException ex)
        {
            throw new CoercionException("Cannot write the date [" + pValue + "] with the formats [" + mDateFormat
                + "] and [" + mTimeFormat + "]", ex);
        }
        return pValue.toString();
    }
}
