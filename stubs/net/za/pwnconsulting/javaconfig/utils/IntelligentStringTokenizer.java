// Stand-in for the hosting framework's net.za.pwnconsulting.javaconfig.utils.IntelligentStringTokenizer, written from its callers only.
package net.za.pwnconsulting.javaconfig.utils;

import java.util.NoSuchElementException;

/**
 * A string tokenizer that splits on delimiter characters, except inside a
 * group. A group starts at one of the open characters and ends at the close
 * character with the same index; the group characters are not part of the
 * token. Example: <code>a 'b c' d</code> gives <code>a</code>,
 * <code>b c</code> and <code>d</code>.
 */
public class IntelligentStringTokenizer
{
    /** Whitespace delimiters used by the one-argument constructor */
    private static final String DEFAULT_DELIMITERS = " \t\n\r\f";
    /** Single and double quotes group text by default */
    private static final String DEFAULT_GROUP_CHARS = "'\"";

    /** The string being tokenized */
    private String mString;
    /** The characters that separate tokens */
    private String mDelimiters;
    /** The characters that open a group */
    private String mOpenChars;
    /** The characters that close a group, by the index of their open character */
    private String mCloseChars;
    /** The position right after the last token returned */
    private int mCurrentPosition = 0;
    /** The position where the last token returned started */
    private int mPreviousPosition = 0;


    /**
     * Create a tokenizer that splits on whitespace and groups on single and
     * double quotes.
     * @param pString the text to tokenize
     */
    public IntelligentStringTokenizer( String pString )
    {
        this( pString, DEFAULT_DELIMITERS, DEFAULT_GROUP_CHARS, DEFAULT_GROUP_CHARS );
    }


    /**
     * Create a tokenizer with its own delimiters and group characters.
     * @param pString the text to tokenize
     * @param pDelimiters the characters that separate tokens
     * @param pOpenChars the characters that open a group
     * @param pCloseChars the characters that close a group; the i-th closes a group opened by the i-th open character
     */
    public IntelligentStringTokenizer( String pString, String pDelimiters, String pOpenChars, String pCloseChars )
    {
        mString = pString;
        mDelimiters = pDelimiters;
        mOpenChars = pOpenChars;
        mCloseChars = pCloseChars;
    }


    /**
     * @return true when a token is left after the current position
     */
    public boolean hasMoreTokens()
    {
        return skipDelimiters( mCurrentPosition ) < mString.length();
    }


    /**
     * Returns the next token, without the group characters.
     * @return the next token
     * @throws NoSuchElementException when no token is left
     */
    public String nextToken()
    {
        int vPos = skipDelimiters( mCurrentPosition );

        if( vPos >= mString.length() )
            throw new NoSuchElementException( "No more tokens in [" + mString + "]" );

        mPreviousPosition = vPos;
        final StringBuilder vToken = new StringBuilder();
        // The close character that ends the current group, or -1 outside a group
        int vCloseChar = -1;

        for( ; vPos < mString.length(); vPos++ )
        {
            final char vChar = mString.charAt( vPos );

            if( vCloseChar != -1 )
            {
                if( vChar == vCloseChar )
                    vCloseChar = -1;
                else
                    vToken.append( vChar );

            } else if( mOpenChars.indexOf(vChar) != -1 )
                vCloseChar = mCloseChars.charAt( mOpenChars.indexOf(vChar) );

            else if( mDelimiters.indexOf(vChar) != -1 )
                break;

            else
                vToken.append( vChar );
        }

        mCurrentPosition = vPos;
        return vToken.toString();
    }


    /**
     * @return the text from the start of the last token returned (including an opening group character) to the end
     */
    public String getPartialStringFromPreviousPosition()
    {
        return mString.substring( mPreviousPosition );
    }


    /**
     * @return the text right after the last token returned, or null when only delimiters are left
     */
    public String getPartialStringFromCurrentPosition()
    {
        if( !hasMoreTokens() )
            return null;

        return mString.substring( mCurrentPosition );
    }


    /**
     * @return the first position from pPos on that is not a delimiter
     */
    private int skipDelimiters( int pPos )
    {
        int vPos = pPos;

        while( vPos < mString.length() && mDelimiters.indexOf(mString.charAt(vPos)) != -1 )
            vPos++;

        return vPos;
    }
}
