/* Stand-in for the javaconfig hosting framework, which is not served by any registry: small static helpers for configuration text and arrays. */
package net.za.pwnconsulting.javaconfig.utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static helpers for configuration values.
 */
public final class Utils
{
    private Utils()
    {
    }

    /**
     * Reads an int; text such as "3.0" (an XPath number) is read as a double and cast.
     *
     * @throws NumberFormatException If the text is not a number
     */
    public static int getInt(String pValue)
    {
        String vText = pValue.trim();
        try
        {
            return Integer.parseInt(vText);
        }
        catch (NumberFormatException ex)
        {
            return (int) Double.parseDouble(vText);
        }
    }

    /** @return True if the text is "true", ignoring case and surrounding space */
    public static boolean getBool(String pValue)
    {
        return pValue != null && pValue.trim().equalsIgnoreCase("true");
    }

    /** @return True if the text is "true" or "false", ignoring case */
    public static boolean isValidBoolean(String pValue)
    {
        return pValue != null && (pValue.trim().equalsIgnoreCase("true") || pValue.trim().equalsIgnoreCase("false"));
    }

    /** @return True if the text parses as an int */
    public static boolean isValidInteger(String pValue)
    {
        if (pValue == null)
            return false;
        try
        {
            Integer.parseInt(pValue.trim());
            return true;
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }

    /** @return True if the text is null or blank */
    public static boolean isEmptyString(String pValue)
    {
        return pValue == null || pValue.trim().length() == 0;
    }

    /** @return "" for null, else the trimmed text */
    public static String makeProperString(String pValue)
    {
        return pValue == null ? "" : pValue.trim();
    }

    /** @return A new list with the elements of the array, or null for null */
    public static ArrayList arrayToArrayList(Object[] pArray)
    {
        return pArray == null ? null : new ArrayList(Arrays.asList(pArray));
    }

    /** @return The elements cast to Integer, or null for null */
    public static Integer[] toIntegerArray(Object[] pArray)
    {
        if (pArray == null)
            return null;
        Integer[] vResult = new Integer[pArray.length];
        for (int i = 0; i < pArray.length; i++)
            vResult[i] = (Integer) pArray[i];
        return vResult;
    }
}
