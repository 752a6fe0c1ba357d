/* Stand-in for the javaconfig hosting framework, which is not served by any registry: quoting helper for SQL literals. */
package net.za.pwnconsulting.javaconfig.utils;

/**
 * String helpers.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * @return The text with every pQuote character doubled
     */
    public static String escapeQuotesInString(String pValue, char pQuote)
    {
        if (pValue == null)
            return null;
        String vQuote = String.valueOf(pQuote);
        return pValue.replace(vQuote, vQuote + vQuote);
    }
}
