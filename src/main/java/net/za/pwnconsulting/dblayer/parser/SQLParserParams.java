package net.za.pwnconsulting.dblayer.parser;

/**
 * What {@link SQLParser#parseSQL(SQLParserParams)} needs: the SQL, its parameters, the paranoia
 * level of the integrity check (-100 for the configured level, -1 for none) and the pool's date
 * and time formats.
 */
public class SQLParserParams
{
    private String mSQL;
    private Object[] mParameters;
    /**
     * -100 means the level configured for the integrity check and -1 means no check; other values
     * are the level itself.
     */
    private int mParanoidSQLIntegrityLevel;
    private String mDateFormat;
    private String mTimeFormat;

    public SQLParserParams( String pSQL, Object[] pParameters, int pParanoidSQLIntegrityLevel,
                            String pDateFormat, String pTimeFormat )
    {
        mSQL = pSQL;
        // The array is kept, not copied, so changing it after construction changes what the parser
        // sees.
        mParameters = pParameters;
        mParanoidSQLIntegrityLevel = pParanoidSQLIntegrityLevel;
        mDateFormat = pDateFormat;
        mTimeFormat = pTimeFormat;
    }

    /** Uses the configured paranoia level and no date or time format. */
    public SQLParserParams( String pSQL, Object[] pParameters )
    {
        this( pSQL, pParameters, -100, null, null );
    }

    public String getSQL()
    {
        return mSQL;
    }

    public Object[] getParameters()
    {
        return mParameters;
    }

    public int getParanoidSQLIntegrityLevel()
    {
        return mParanoidSQLIntegrityLevel;
    }

    public String getDateFormat()
    {
        return mDateFormat;
    }

    public String getTimeFormat()
    {
        return mTimeFormat;
    }

    /**
     * Always the parser default; no constructor or setter changes it per call.
     */
    public char getPlaceholderCharacter()
    {
        return SQLParser.DEFAULT_PLACEHOLDER_CHAR;
    }

    /**
     * Always the parser default, like the placeholder character.
     */
    public boolean isPlaceholdersInParam()
    {
        return SQLParser.DEFAULT_PLACEHOLDERS_IN_PARAM;
    }
}
