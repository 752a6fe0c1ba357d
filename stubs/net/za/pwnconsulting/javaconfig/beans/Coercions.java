/* Stand-in for the javaconfig hosting framework, which is not served by any registry: converts SQL literal text to the class of a value read from the database. */
package net.za.pwnconsulting.javaconfig.beans;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.za.pwnconsulting.javaconfig.utils.Utils;

/**
 * Converts text to an instance of a given class.
 */
public class Coercions
{
    private final String mDateFormat;

    /**
     * @param pDateFormat The SimpleDateFormat pattern for dates; "yyyy-MM-dd" when null or empty
     */
    public Coercions(String pDateFormat)
    {
        mDateFormat = Utils.isEmptyString(pDateFormat) ? "yyyy-MM-dd" : pDateFormat;
    }

    /**
     * Converts pValue to an instance of pClass. Strings are kept as they are, numbers and
     * booleans are read from the trimmed text, dates must match the date format in full
     * (a Timestamp may also carry " HH:mm:ss").
     *
     * @param pValue The text
     * @param pClass The class to convert to
     * @return The converted value
     * @throws CoercionException If the text cannot be converted or the class is not supported
     */
    public Object coerceString(String pValue, Class pClass) throws CoercionException
    {
        if (pValue == null)
            throw new CoercionException("Cannot convert a null text to [" + pClass.getName() + "]");
        if (pClass == String.class)
            return pValue;
        String vText = pValue.trim();
        try
        {
            if (pClass == Integer.class)
                return Integer.valueOf(vText);
            if (pClass == Long.class)
                return Long.valueOf(vText);
            if (pClass == Short.class)
                return Short.valueOf(vText);
            if (pClass == Byte.class)
                return Byte.valueOf(vText);
            if (pClass == Double.class)
                return Double.valueOf(vText);
            if (pClass == Float.class)
                return Float.valueOf(vText);
            if (pClass == BigDecimal.class)
                return new BigDecimal(vText);
            if (pClass == BigInteger.class)
                return new BigInteger(vText);
        }
        catch (NumberFormatException ex)
        {
            throw new CoercionException("Cannot convert [" + pValue + "] to [" + pClass.getName() + "]", ex);
        }
        if (pClass == Boolean.class)
        {
            if (vText.equalsIgnoreCase("true") || vText.equalsIgnoreCase("false"))
                return Boolean.valueOf(vText);
            throw new CoercionException("Cannot convert [" + pValue + "] to [" + pClass.getName() + "]");
        }
        if (pClass == java.sql.Timestamp.class)
        {
            Date vDate = parseDate(vText, mDateFormat + " HH:mm:ss");
            if (vDate == null)
                vDate = parseDate(vText, mDateFormat);
            if (vDate == null)
                throw new CoercionException("Cannot convert [" + pValue + "] to [" + pClass.getName() + "]");
            return new java.sql.Timestamp(vDate.getTime());
        }
        if (pClass == Date.class || pClass == java.sql.Date.class || pClass == java.sql.Time.class)
        {
            Date vDate = parseDate(vText, mDateFormat);
            if (vDate == null)
                throw new CoercionException("Cannot convert [" + pValue + "] to [" + pClass.getName()
                    + "] with the format [" + mDateFormat + "]");
            if (pClass == java.sql.Date.class)
                return new java.sql.Date(vDate.getTime());
            if (pClass == java.sql.Time.class)
                return new java.sql.Time(vDate.getTime());
            return vDate;
        }
        throw new CoercionException("Cannot convert text to the unsupported class [" + pClass.getName() + "]");
    }

    /** @return The date, or null if pText does not match pFormat in full */
    private static Date parseDate(String pText, String pFormat)
    {
        SimpleDateFormat vFormat = new SimpleDateFormat(pFormat);
        vFormat.setLenient(false);
        ParsePosition vPos = new ParsePosition(0);
        Date vDate = vFormat.parse(pText, vPos);
        return (vDate == null || vPos.getIndex() != pText.length()) ? null : vDate;
    }
}
