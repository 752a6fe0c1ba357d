/*
 * Builds literal SQL text by replacing placeholder characters with parameter values coerced to
 * strings, and quotes values whose objects are strings, StringBuffers or dates. parseSQL counts
 * the placeholders that lie outside quotes, or all of them when placeholders-in-param is set. It
 * requires that count to match the parameters, substitutes them in order, and passes the result to
 * the QLIntegrityCheck bean fetched once from the application context. expandIn fills the first
 * empty "IN ()" list with comma-separated values. readClob and readBlob drain LOB streams into a
 * String or a byte array.
 */
package net.za.pwnconsulting.dblayer.parser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.za.pwnconsulting.javaconfig.beans.BeanFactoryException;
import net.za.pwnconsulting.javaconfig.beans.CoercionException;
import net.za.pwnconsulting.javaconfig.beans.StringCoercions;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocatorException;
import net.za.pwnconsulting.javaconfig.utils.StringUtils;
import net.za.pwnconsulting.javaconfig.utils.Utils;

public class SQLParser
{
    public static final char QUOTE_CHAR = '\'';
    public static final boolean DEFAULT_PLACEHOLDERS_IN_PARAM = false;
    public static final char DEFAULT_PLACEHOLDER_CHAR = '?';
    /** The () of an IN list that expandIn fills */
    private static final Pattern IN_BRACES = Pattern.compile("(?i)\\bin\\s*(\\(\\))");
    
    /**
     * Looked up once, during class initialisation, and shared by every call to parseSQL.
     */
    private static final QLIntegrityCheck mQLIntegrityCheck = (QLIntegrityCheck)
                                          new ApplicationContextLocator().getApplicationContext().
                                            getDBLayerBeanFactory(new ApplicationContextLocator().
                                            getApplicationName()).getBean(QLIntegrityCheck.class);
    
    /**
     * All members are static, so instances are never needed.
     */
    private SQLParser()
    {
    }

    public static String parseSQL(SQLParserParams pSQLParserParams)
                  throws IntegrityViolationException, SQLParserException
    {
        // Coercion, configuration and bean lookup failures are rewrapped as SQLParserException
        // with the original cause kept.
        try
        {
            if (pSQLParserParams == null)
            {
                throw new SQLParserException("No SQL Parameters object was passed");
            }
            
            StringBuffer vParsedSQL = new StringBuffer();
            
            if (Utils.isEmptyString(pSQLParserParams.getSQL()))
            {
                throw new SQLParserException("No SQL statement was specified to be parsed");
            }
            
            StringCoercions vSC = new StringCoercions(pSQLParserParams.getDateFormat(),
                                                      pSQLParserParams.getTimeFormat());
            
            // With no parameters, the raw SQL is checked before substitution as well as after;
            // only a level of exactly -1 skips the check here.
            if (pSQLParserParams.getParameters() == null ||
                (pSQLParserParams.getParameters() != null &&
                 pSQLParserParams.getParameters().length <= 0))
            {
                if (pSQLParserParams.getParanoidSQLIntegrityLevel() != -1)
                    mQLIntegrityCheck.checkSQLIntegrity(pSQLParserParams.getSQL(),
                                                        pSQLParserParams.getParanoidSQLIntegrityLevel());
            }
            
            // Counts placeholders with the same quote-toggling rule that the substitution loop
            // below uses, so both agree on which characters get replaced.
            int vParamsToReplaceCount = countParamPlaceholders(pSQLParserParams.getSQL(),
                                                               pSQLParserParams.getPlaceholderCharacter(),
                                                               pSQLParserParams.isPlaceholdersInParam());
            
            // Fails on placeholders with a null parameter array, on a count that differs, or on
            // parameters with no placeholders; for example, "a=? and b=?" with one parameter
            // reports 2 against 1.
            if ((vParamsToReplaceCount > 0 && pSQLParserParams.getParameters() == null) ||
                (vParamsToReplaceCount > 0 &&
                 vParamsToReplaceCount != pSQLParserParams.getParameters().length) ||
                (vParamsToReplaceCount == 0 && pSQLParserParams.getParameters() != null &&
                 pSQLParserParams.getParameters().length > 0))
            {
                throw new SQLParserException("The amount of placeholders to replace [" +
                                             vParamsToReplaceCount + "] does not equal " +
                                             "the amount of parameters in the list [" +
                                             (pSQLParserParams.getParameters() == null ? 0 :
                                                                          pSQLParserParams.getParameters().length) + "]");
            }
            
            int vParamIndex = 0;
            int vSQLParamsLength = pSQLParserParams.getSQL().length();
            boolean vInQuotes = false;
            
            // Quote state flips on every quote character, including escaped ones, exactly as in
            // countParamPlaceholders.
            for (int i = 0; i < vSQLParamsLength; i++)
            {
                char vSQLChar = pSQLParserParams.getSQL().charAt(i);
                if (vSQLChar == QUOTE_CHAR)
                {
                    vInQuotes = !vInQuotes;
                }
                
                if (vSQLChar == pSQLParserParams.getPlaceholderCharacter())
                {
                    // With the default settings, "x='?' and y=?" keeps the quoted ? literally and
                    // consumes one parameter for the second.
                    if (!pSQLParserParams.isPlaceholdersInParam() && vInQuotes)
                    {
                        vParsedSQL.append(vSQLChar);
                    }
                    else
                    {
                        // Coerces the parameter with the configured date and time formats, then
                        // quotes it according to the parameter's own runtime type.
                        vParsedSQL.append(quoteIfNeeded(vSC.coerceValueToString(pSQLParserParams.getParameters()[vParamIndex]),
                                                        pSQLParserParams.getParameters()[vParamIndex]));
                        vParamIndex++;
                    }
                }
                else
                {
                    vParsedSQL.append(vSQLChar);
                }
            }
            
            String vParsedQuery = vParsedSQL.toString();
            
            // The check runs on the substituted text, so content that comes from parameters is
            // checked too.
            if (pSQLParserParams.getParanoidSQLIntegrityLevel() != -1)
                mQLIntegrityCheck.checkSQLIntegrity(vParsedQuery, pSQLParserParams.getParanoidSQLIntegrityLevel());
            
            return vParsedQuery;
        }
        catch (CoercionException ce)
        {
            throw new SQLParserException("Could not parse one of the parameters: " +
                                         ce.getMessage(), ce);
        }
        catch (ConfigurationException conf)
        {
            throw new SQLParserException("Could not parse one of the parameters: " +
                                         conf.getMessage(), conf);
        }
        catch (BeanFactoryException bfe)
        {
            throw new SQLParserException("Could not parse one of the parameters: " +
                                         bfe.getMessage(), bfe);
        }
        catch (ApplicationContextLocatorException acle)
        {
            throw new SQLParserException("Could not parse one of the parameters: " +
                                         acle.getMessage(), acle);
        }
    }
    
    public static String parseSQL(String pSQL, Object[] pParameters)
                  throws IntegrityViolationException, SQLParserException
    {
        // Delegates with every other setting taken from the two-argument SQLParserParams
        // constructor.
        return parseSQL(new SQLParserParams(pSQL, pParameters));
    }

    public static String expandIn(String pSQL, Object[] pInParameters, String pDateFormat,
                                  String pTimeFormat) throws SQLParserException
    {
        try
        {
            if (Utils.isEmptyString(pSQL))
            {
                throw new SQLParserException("No SQL statement was specified to be parsed");
            }
            
            if (pInParameters == null)
            {
                throw new SQLParserException("No valid In Parameters object was specified");
            }
            
            Matcher vInBraces = IN_BRACES.matcher(pSQL);
            // Only the first match is used; start(1) is the index of the "(" in "()".
            int vIndexInSQLofBraces = vInBraces.find() ? vInBraces.start(1) : -1;
            if (vIndexInSQLofBraces == -1)
            {
                throw new SQLParserException("No valid IN () token was specified to be replaced");
            }
            
            StringCoercions vSC = new StringCoercions(pDateFormat, pTimeFormat);
            
            StringBuffer vParsedSQL = new StringBuffer(pSQL);
            
            StringBuffer vExpandedInClause = new StringBuffer();
            int vLength = pInParameters.length;
            for (int i = 0; i < vLength; i++)
            {
                if (i > 0)
                {
                    vExpandedInClause.append(",");
                }
                vExpandedInClause.append(quoteIfNeeded(vSC.coerceValueToString(pInParameters[i]),
                                                       pInParameters[i]));
            }
            // An empty array yields "IN (null)", so the statement keeps a non-empty list.
            if (vLength <= 0)
            {
                vExpandedInClause = new StringBuffer("null");
            }
            
            // Replaces the two characters "()" with the built list; for two integers coerced to
            // "1" and "2", "id IN ()" becomes "id IN (1,2)".
            vParsedSQL.replace(vIndexInSQLofBraces, vIndexInSQLofBraces + 2,
                               new StringBuffer("(").append(vExpandedInClause).
                               append(")").toString());
            
            return vParsedSQL.toString();
        }
        catch (CoercionException ce)
        {
            throw new SQLParserException("Could not parse one of the parameters: " +
                                         ce.getMessage(), ce);
        }
    }
    
    public static String expandIn(String pSQL, Object[] pInParameters)
                  throws SQLParserException
    {
        // Null formats are passed straight to StringCoercions.
        return expandIn(pSQL, pInParameters, null, null);
    }
    
    public static String readClob(Clob pClob)
    {
        // Reads 4096 characters at a time until read returns -1; try-with-resources closes the
        // reader on success and on failure.
        try (BufferedReader vReader = new BufferedReader(pClob.getCharacterStream()))
        {
            StringBuffer vBuffer = new StringBuffer();
            char[] vBuf = new char[4096];
            int vLen = 0;
            while ((vLen = vReader.read(vBuf, 0, vBuf.length)) != -1)
            {
                vBuffer.append(vBuf, 0, vLen);
            }
            return vBuffer.toString();
        }
        catch (SQLException se)
        {
            throw new SQLParserException(se.getMessage(), se);
        }
        catch (IOException ioe)
        {
            throw new SQLParserException(ioe.getMessage(), ioe);
        }
    }
    
    public static byte[] readBlob(Blob pBlob)
    {
        // Same chunked loop as readClob, but copies bytes into a growing ByteArrayOutputStream.
        try (BufferedInputStream vBIS = new BufferedInputStream(pBlob.getBinaryStream()))
        {
            ByteArrayOutputStream vBOS = new ByteArrayOutputStream();
            byte[] vBuf = new byte[4096];
            int vLen = 0;
            while ((vLen = vBIS.read(vBuf, 0, vBuf.length)) != -1)
            {
                vBOS.write(vBuf, 0, vLen);
            }
            return vBOS.toByteArray();
        }
        catch (SQLException se)
        {
            throw new SQLParserException(se.getMessage(), se);
        }
        catch (IOException ioe)
        {
            throw new SQLParserException(ioe.getMessage(), ioe);
        }
    }
    
    /**
     * Quoting depends on the original object, not on the coerced text. java.util.Date subclasses
     * such as java.sql.Timestamp are also quoted, while numbers and null are inserted bare.
     */
    private static String quoteIfNeeded(String pValue, Object pValueType)
    {
        if (pValueType instanceof String || pValueType instanceof StringBuffer ||
            pValueType instanceof Date)
        {
            return QUOTE_CHAR + StringUtils.escapeQuotesInString(pValue, QUOTE_CHAR) +
                                QUOTE_CHAR;
        }
        else
        {
            return pValue;
        }
    }
    
    /**
     * Toggles on each quote up to and including the given position and returns the state there. In
     * "x='a--b'" the "--" at index 4 follows one quote, so the result is true.
     */
    static boolean isInQuotes(String pSQL, int pPlaceholderCharPos, char pQuoteChar)
    {
        boolean vInQuotes = false;
        
        int vLength = pSQL.length();
        for (int i = 0; i < vLength; i++)
        {
            if (pSQL.charAt(i) == pQuoteChar)
            {
                vInQuotes = !vInQuotes;
            }
            
            if (i == pPlaceholderCharPos)
            {
                break;
            }
        }
        
        return vInQuotes;
    }
    
    /**
     * A quote character is never itself counted, even if it equals the placeholder; when
     * pPlaceholdersInParams is true, every placeholder is counted regardless of quotes.
     */
    private static int countParamPlaceholders(String pSQL, char pPlaceholder,
                                               boolean pPlaceholdersInParams)
    {
        boolean vInQuotes = false;
        
        int vPlaceholderCount = 0;
        
        int vLength = pSQL.length();
        for (int i = 0; i < vLength; i++)
        {
            char vChar = pSQL.charAt(i);
            if (vChar == QUOTE_CHAR)
            {
                vInQuotes = !vInQuotes;
            }
            else if (vChar == pPlaceholder && (pPlaceholdersInParams || !vInQuotes))
            {
                vPlaceholderCount++;
            }
        }
        
        return vPlaceholderCount;
    }
}
