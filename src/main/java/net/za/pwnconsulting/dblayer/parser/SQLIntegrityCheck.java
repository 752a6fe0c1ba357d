/*
 * Rejects finished SQL text by throwing IntegrityViolationException, according to a paranoia
 * level. An odd count of unescaped quotes fails at every enabled level. A backslash-escaped quote
 * fails only at level 10, and a comment marker outside quotes fails at level 5 or above. The level
 * is the per-call argument unless that argument is -100; then the static level set by
 * initFramework from the "ParanoiaLevel" setting is used, and 10 applies if that was never set.
 * Because the level is static, every instance shares the value from the most recent configuration.
 */
package net.za.pwnconsulting.dblayer.parser;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.dom4j.Node;

/**
 * A class to provide a mechanism to allow parametized SQL statements to be checked
 * for integrity to prevent SQL injection attacks.
 * 
 * The main method in this class is checkSQLIntegrity(String, int)
 * 
 * The paranoia level is read from the "ParanoiaLevel" configuration setting.
 * There are four known values with the PARANOIA_HIGH being the assumed value
 * if nothing is set.
 */
public class SQLIntegrityCheck extends AbstractBaseDBLayerConfiguration implements
                                               QLIntegrityCheck
{
    /**
     * A quote directly preceded by this character counts as escaped and is left out of the quote
     * balance.
     */
    private static final char ESCAPE_CHAR = '\\';
    /**
     * -100 marks "not configured", both here and as the per-call argument that asks for this
     * configured value.
     */
    private static int PARANOIA_LEVEL = -100;
    
    protected void initFramework(Node pConfig) throws ConfigurationException
    {
        super.initFramework(pConfig);
        String vValue = getSettings().getParameterByNameSilent("ParanoiaLevel");
        // An absent or empty setting leaves the static level untouched, so an unconfigured class
        // later resolves to 10.
        if (!Utils.isEmptyString(vValue))
        {
            if (vValue.equalsIgnoreCase("PARANOIA_DISABLED"))
            {
                PARANOIA_LEVEL = -1;
            }
            else if (vValue.equalsIgnoreCase("PARANOIA_HIGH"))
            {
                PARANOIA_LEVEL = 10;
            }
            else if (vValue.equalsIgnoreCase("PARANOIA_MEDIUM"))
            {
                PARANOIA_LEVEL = 5;
            }
            else if (vValue.equalsIgnoreCase("PARANOIA_LOW"))
            {
                PARANOIA_LEVEL = 0;
            }
            else
            {
                // Unknown names stop configuration instead of falling back to a default level.
                throw new ConfigurationException("ParanoiaLevel set to " +
                                                 "unknown value [" + vValue + "]");
                
            }
        }
    }
    
    public void checkSQLIntegrity(String pQuery, int pParanoiaLevel)
                   throws IntegrityViolationException
    {
        int vParanoiaLevel = getParanoiaLevel(pParanoiaLevel);
        
        // Any level below 0, such as -1, skips every check, so even a null or empty query passes.
        if (vParanoiaLevel > -1)
        {
            if (Utils.isEmptyString(pQuery))
            {
                throw new IntegrityViolationException("The SQL statement is either null " +
                                                      "or empty");
            }
            
            int vQuoteCount = 0;
            int vQueryLength = pQuery.length();
            for (int i = 0; i < vQueryLength; i++)
            {
                char vQueryChar = pQuery.charAt(i);
                
                // Index 0 has no predecessor, so NUL is used, which never equals the escape
                // character.
                char vPreviousQueryChar = (i == 0 ? '\0' : pQuery.charAt(i - 1));
                
                // Example: in "x='it\'s'" the middle quote is escaped, so only two quotes are
                // counted and the balance check passes.
                if (vQueryChar == SQLParser.QUOTE_CHAR &&
                    (i <= 0 || (i > 0 && vPreviousQueryChar != ESCAPE_CHAR)))
                {
                    vQuoteCount++;
                }
                // Only exactly 10 triggers this; a level of 7 would pass an escaped quote.
                if (vParanoiaLevel == 10 && vQueryChar == SQLParser.QUOTE_CHAR &&
                    vPreviousQueryChar == ESCAPE_CHAR)
                {
                    throw new IntegrityViolationException("The SQL statement [" +
                                                          pQuery + "] has manually " +
                                                          "escaped quote characters and " +
                                                          "the paranoia level is PARANOIA_HIGH");
                }
            }
            
            // An odd count means a literal was left open; for example, "name='abc" counts 1 and
            // fails.
            if (vQuoteCount % 2 != 0)
            {
                throw new IntegrityViolationException("The SQL statement [" +
                                                      pQuery + "] has an uneven " +
                                                      "amount of quote characters");
            }
            
            // Levels 5, 10 and any other value of at least 5 also forbid comment markers outside
            // quoted text.
            if (vParanoiaLevel >= 5)
            {
                // When a while loop ends, vPos is -1, which indexOf treats as 0, so each marker is
                // searched from the start of the query.
                int vPos = 0;
                String[] vCommentStrings = { "--", "#", "/*" };
                
                for (int i = 0; i < vCommentStrings.length; i++)
                {
                    while ((vPos = pQuery.indexOf(vCommentStrings[i], vPos)) != -1)
                    {
                        // A marker inside a literal, as in "x='a--b'", is allowed because
                        // isInQuotes reports true at its position.
                        if (!SQLParser.isInQuotes(pQuery, vPos, SQLParser.QUOTE_CHAR))
                        {
                            throw new IntegrityViolationException("Illegal comment character [" +
                                                                  vCommentStrings[i] + "] found in " +
                                                                  "SQL statement [" + pQuery + "] and " +
                                                                  "the paranoia level is PARANOIA_MEDIUM or higher");
                        }
                        // Moves past the current match so that indexOf finds the next occurrence
                        // instead of the same one.
                        vPos++;
                    }
                }
            }
        }
    }
    
    /**
     * Returns the argument unless it is -100, in which case the configured level is used; the
     * thrown and caught ConfigurationException maps an unconfigured level to 10.
     */
    private int getParanoiaLevel(int pParanoiaLevel)
    {
        try
        {
            if (pParanoiaLevel != -100)
            {
                return pParanoiaLevel;
            }
            else
            {
                if (PARANOIA_LEVEL == -100)
                {
                    throw new ConfigurationException("ParanoiaLevel never assigned");
                }
                return PARANOIA_LEVEL;
            }
        }
        catch (ConfigurationException ce)
        {
            return 10;
        }
    }
}
