package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.List;
import java.util.NoSuchElementException;

import net.za.pwnconsulting.javaconfig.utils.IntelligentStringTokenizer;

/**
 * <p>
 * 
 * Usage of this basic parser will be to transform a SQL statement into
 * {@link ParsedSQLSelect} object that can easily be serialized by the caching
 * mechanism.
 * 
 * TODO: Currently only SELECT has been implemented.
 * 
 */
public class BasicSQLCacheParser implements SQLCacheParser
{


    /**
     * The current date format that we need to use
     */
    private String mDateFormat;
    /**
     * Passed, like mDateFormat, to every WhereCommandOperation. Either may be null when the
     * no-argument constructor is used.
     */
    private String mTimeFormat;



    /**
     * Create a new BasicSQLCacheParser object
     * @param pDateFormat String
     * @param pTimeFormat String
     */
    public BasicSQLCacheParser( String pDateFormat, String pTimeFormat )
    {
        mDateFormat = pDateFormat;
        mTimeFormat = pTimeFormat;
    }


    /**
     * Create a new BasicSQLCacheParser object without date and time formats
     */
    public BasicSQLCacheParser()
    {
        this( null,  null );
    }


    /**
     * @see net.za.pwnconsulting.dblayer.cache.parser.SQLCacheParser#parseSQLSelect(java.lang.String)
     */
    @Override
    public ParsedSQLSelect parseSQLSelect( String pSQL )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        // The token checks below only validate the statement's start. The field, FROM and WHERE
        // clauses are then cut out by searching the raw SQL text for the keywords with single
        // spaces around them.
        ParsedSQLSelect vParsedSQLSelect = new ParsedSQLSelect();

        try
        {

            IntelligentStringTokenizer vST = new IntelligentStringTokenizer( pSQL );

            if( !vST.hasMoreTokens() )
                throw new InvalidOrUnsupportedSQLSyntaxException( "Expected SELECT token, found none" );

            String vToken = vST.nextToken();

            if( !vToken.equalsIgnoreCase("SELECT") )
                throw new InvalidOrUnsupportedSQLSyntaxException( "SQL Statement does not start with SELECT [" + pSQL + "]" );

            if( !vST.hasMoreTokens() )
                throw new InvalidOrUnsupportedSQLSyntaxException( "Expected DISTINCT or field list, found none" );

            vToken = vST.nextToken();

            if( vToken.equalsIgnoreCase("DISTINCT") )
            {
                vParsedSQLSelect.setDistinct( true );

                if( !vST.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected field list after DISTINCT, found none" );

                vToken = vST.nextToken();
            }

            // At this point, vToken is the first field in the list
            // Get the remainding fields, and separate them via the comma
            // If there is nesting, we shold not get a token nested between
            // a set of characters, thus there should be no problem

            // Without " FROM " (e.g. FROM after a line break) the clauses cannot be cut out
            if( pSQL.toUpperCase().indexOf(" FROM ") == -1 )
                throw new InvalidOrUnsupportedSQLSyntaxException( "Expected FROM with a space on each side, found none [" + pSQL + "]" );

            // All the way up to the FROM clause is the field specification
            final String vFieldClause = pSQL.substring( vParsedSQLSelect.isDistinct() ? pSQL.toUpperCase().indexOf(" DISTINCT ")+" DISTINCT ".length() : pSQL.toUpperCase().indexOf("SELECT ")+"SELECT ".length(),
                                                        pSQL.toUpperCase().indexOf(" FROM ") );

            // Commas split the fields, but not commas inside single or double quotes.
            IntelligentStringTokenizer vST2 = new IntelligentStringTokenizer( vFieldClause, ",", "'\"", "'\"" );
            while( vST2.hasMoreTokens() )
                vParsedSQLSelect.addFieldName( vST2.nextToken() );


            // Right next, we should have the FROM clause. Get everything from
            // after the token FROM up to the end of the statement, or
            // everything from then onwards upto the keyword WHERE (but the
            // same rules about quotes and apostrophes apply here)
            final String vFromClause = pSQL.substring( pSQL.toUpperCase().indexOf(" FROM ")+" FROM ".length(),
                                                        pSQL.toUpperCase().indexOf(" WHERE ") != -1 ? pSQL.toUpperCase().indexOf(" WHERE ") : pSQL.length() ).trim();

            // Comma-separated entries are parsed separately. Each one may hold a single join.
            vST2 = new IntelligentStringTokenizer( vFromClause, ",", "'\"", "'\"" );

            while( vST2.hasMoreTokens() )
                vParsedSQLSelect.addFromTable( parseFromTable(vST2.nextToken()) );


            // If there is a WHERE clause, it starts immediately after the FROM
            // tables and goes through to the end of the statement.
            // If we find the WHERE token, we start building the list of
            // fields and operators
            if( pSQL.toUpperCase().indexOf(" WHERE ") == -1 )
                return vParsedSQLSelect;

            // The WHERE condition is everything after the first " WHERE ", through to the end of
            // the SQL.
            final WhereCommand vWhereCommand = parseWhereClause( pSQL.substring(pSQL.toUpperCase().indexOf(" WHERE ")+" WHERE ".length()) );

            // Now we set the current select commands WhereCommand
            vParsedSQLSelect.setWhereCommand( vWhereCommand );

            return vParsedSQLSelect;

        } catch( NoSuchElementException e )
        {
            // If the tokenizer runs out of tokens partway through, the error is reported as
            // invalid SQL.
            throw new InvalidOrUnsupportedSQLSyntaxException( "Invalid SQL SELECT Statement [" + pSQL + "]: " + e.getMessage(), e );
        }
    }


    /**
     * Parses "table [[AS] alias] [join_kw join_table [[AS] alias] ON condition]". Join type codes:
     * 0 none, 1 inner, 2 left, 3 right, 4 full. A bare OUTER JOIN counts as left (2).
     */
    private FromTable parseFromTable( String pTableDef )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        // Join types: 0 none, 1 inner, 2 left outer, 3 right outer, 4 full outer
        FromTable vFT = new FromTable();
        vFT.setJoinType( 0 );

        IntelligentStringTokenizer vST2 = new IntelligentStringTokenizer( pTableDef );

        if( !vST2.hasMoreTokens() )
            throw new InvalidOrUnsupportedSQLSyntaxException( "A SQL SELECT statement must have a FROM clause" );

        String vTableName = vST2.nextToken();
        // With no alias, the table name itself is the alias. The cache keys rows by table name.
        String vAliasName = vTableName;

        if( vST2.hasMoreTokens() )
        {
            String vToken2 = vST2.nextToken();
            // Set here when vToken2 is already the join keyword, as in "t JOIN u"
            String vToken3 = null;

            if( vToken2.toLowerCase().equals("as") )
            {
                if( !vST2.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected alias name for table [" + vTableName + "] with AS clause" );

                vAliasName = vST2.nextToken();

            } else if( !vToken2.toLowerCase().equals("join")
                       && !vToken2.toLowerCase().equals("inner")
                       && !vToken2.toLowerCase().equals("outer")
                       && !vToken2.toLowerCase().equals("left")
                       && !vToken2.toLowerCase().equals("right")
                       && !vToken2.toLowerCase().equals("full") )
                vAliasName = vToken2;
            else
                vToken3 = vToken2;


            if( vToken3 != null || vST2.hasMoreTokens() )
            {
                // This is the part where a join clause can occur
                // Start with the keyword (our join type) and then the
                // join table
                if( vToken3 == null )
                    vToken3 = vST2.nextToken();

                if( vToken3.toLowerCase().equals("inner") )
                {
                    if( !vST2.hasMoreTokens() )
                        throw new InvalidOrUnsupportedSQLSyntaxException( "Expected JOIN, found none for table [" + vTableName + "]" );

                    String vToken4 = vST2.nextToken();

                    if( !vToken4.toLowerCase().equals("join") )
                        throw new InvalidOrUnsupportedSQLSyntaxException( "Expected JOIN, found [" + vToken4 + "] for table [" + vTableName + "]" );

                    vFT.setJoinType( 1 );


                } else if( vToken3.toLowerCase().equals("join") )
                {
                    vFT.setJoinType( 1 );

                } else if( vToken3.toLowerCase().equals("left")
                           || vToken3.toLowerCase().equals("right")
                           || vToken3.toLowerCase().equals("full") )
                {
                    if( !vST2.hasMoreTokens() )
                        throw new InvalidOrUnsupportedSQLSyntaxException( "Expected OUTER, found none for table [" + vTableName + "]" );

                    String vToken4 = vST2.nextToken();

                    if( !vToken4.toLowerCase().equals("outer") )
                        throw new InvalidOrUnsupportedSQLSyntaxException( "Expected OUTER, found [" + vToken4 + "] for table [" + vTableName + "]" );

                    if( !vST2.hasMoreTokens() )
                        throw new InvalidOrUnsupportedSQLSyntaxException( "Expected JOIN, found none for table [" + vTableName + "]" );

                    String vToken5 = vST2.nextToken();

                    if( !vToken5.toLowerCase().equals("join") )
                        throw new InvalidOrUnsupportedSQLSyntaxException( "Expected JOIN, found [" + vToken5 + "] for table [" + vTableName + "]" );


                    if( vToken3.toLowerCase().equals("left") )
                        vFT.setJoinType( 2 );

                    else if( vToken3.toLowerCase().equals("full") )
                        vFT.setJoinType( 4 );

                    else if( vToken3.toLowerCase().equals("right") )
                        vFT.setJoinType( 3 );

                } else if( vToken3.toLowerCase().equals("outer") )
                {
                    if( !vST2.hasMoreTokens() )
                        throw new InvalidOrUnsupportedSQLSyntaxException( "Expected JOIN, found none for table [" + vTableName + "]" );

                    String vToken5 = vST2.nextToken();

                    if( !vToken5.toLowerCase().equals("join") )
                        throw new InvalidOrUnsupportedSQLSyntaxException( "Expected JOIN, found [" + vToken5 + "] for table [" + vTableName + "]" );


                    vFT.setJoinType( 2 );
                }

                if( !vST2.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected join table name, found none for table [" + vTableName + "]" );

                final String vJoinTableName = vST2.nextToken();
                String vJoinTableAlias = vJoinTableName;
                // Set here when the join table has no alias and ON follows its name
                String vToken8 = null;

                if( vST2.hasMoreTokens() )
                {
                    String vToken6 = vST2.nextToken();

                    if( vToken6.toLowerCase().equals("as") )
                    {
                        if( !vST2.hasMoreTokens() )
                            throw new InvalidOrUnsupportedSQLSyntaxException( "Expected alias name for join table [" + vJoinTableName + "] with AS clause" );

                        vJoinTableAlias = vST2.nextToken();

                    } else if( vToken6.toLowerCase().equals("on") )
                        vToken8 = vToken6;
                    else
                        vJoinTableAlias = vToken6;
                }

                vFT.setJoinTableReference( new FromTable.TableReference( vJoinTableName, vJoinTableAlias ));

                // Now we should handle a join condition clause thing
                if( vToken8 == null && !vST2.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected join condition, found none for table [" + vTableName + "]" );

                if( vToken8 == null )
                    vToken8 = vST2.nextToken();
                // The text after ON is handed to the WHERE parser. The join condition therefore
                // uses the same grammar, and runs to the end of this FROM entry.
                if( !vToken8.toLowerCase().equals("on") )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected ON, found [" + vToken8 + "] for table [" + vTableName + "]" );



                final String vPartialStringFromCurrentPosition = vST2.getPartialStringFromCurrentPosition();

                if( vPartialStringFromCurrentPosition == null )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected a join_condition, found none for table [" + vTableName + "]" );

                vFT.setJoinCondition( parseWhereClause(vPartialStringFromCurrentPosition) );
            }
        }
        vFT.setTableReference( new FromTable.TableReference(vTableName, vAliasName) );

        return vFT;
    }


    /**
     * Parse a SQL WHERE statement to create a WhereCommand build up the WHERE
     * command to execute the statement manually using the Java libraries
     * in the database layer.
     * @param pWhereClause
     * @return WhereCommand
     * @throws InvalidOrUnsupportedSQLSyntaxException
     */
    private WhereCommand parseWhereClause( String pWhereClause )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        // The condition is read as repeated "field op value" triples, each followed by an optional
        // connective such as AND or OR.
        IntelligentStringTokenizer vST = new IntelligentStringTokenizer( pWhereClause );

        String vFieldName = "";
        String vOperation = "";
        String vValue = "";
        boolean vNegatedLogic = false;
        WhereCommand vWhereCommand = new WhereCommand();


        // Tracks how deeply brackets are nested. A "(" at the start of a field name raises the
        // depth by one, and a ")" at the end of a value lowers it by one. Each operand records the
        // depth that applied before its closing bracket.
        int vBracesIndex = 0;

        String vToken = "";

        while( vST.hasMoreTokens() )
        {
            if( !vST.hasMoreTokens() )
                throw new InvalidOrUnsupportedSQLSyntaxException( "Expected field name for operation in where clause, found none" );

            vFieldName = vST.nextToken();
            if( vFieldName.startsWith("(") )
            {
                vBracesIndex++;
                vFieldName = vFieldName.substring(1);
            }

            if( !vST.hasMoreTokens() )
                throw new InvalidOrUnsupportedSQLSyntaxException( "Expected operator for operation in where clause, found none" );

            vOperation = vST.nextToken();

            // "IS NOT x" keeps IS as the operation, and negation is recorded separately. "NOT
            // BETWEEN/LIKE/IN" instead replaces the operation with the word that follows NOT.
            if( vOperation.equalsIgnoreCase("IS") )
            {
                if( !vST.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected NOT or value for IS operation in where clause, found none" );

                vToken = vST.nextToken();

                if( vToken.equalsIgnoreCase("NOT") )
                {
                    vNegatedLogic = true;

                    if( !vST.hasMoreTokens() )
                        throw new InvalidOrUnsupportedSQLSyntaxException( "Expected value for IS NOT operation in where clause, found none" );

                    vToken = vST.nextToken();
                }

            } else if( vOperation.equalsIgnoreCase("NOT") )
            {
                vNegatedLogic = true;

                if( !vST.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Invalid SQL SELECT WHERE clause - NOT found without matching BETWEEN, LIKE or IN [" + pWhereClause + "]" );

                vToken = vST.nextToken();

                if( !vToken.equalsIgnoreCase("BETWEEN")
                    && !vToken.equalsIgnoreCase("LIKE")
                    && !vToken.equalsIgnoreCase("IN") )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Invalid SQL SELECT WHERE clause - NOT found without matching BETWEEN, LIKE or IN [" + pWhereClause + "]" );

                // This should become the operation
                vOperation = vToken;

                if( !vST.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected value for NOT operation in where clause, found none" );

                vToken = vST.nextToken();

            } else
            {
                if( !vST.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected value for operation in where clause, found none" );

                vToken = vST.nextToken();
            }

            if( vOperation.equalsIgnoreCase("BETWEEN") )
            {
                if( !vST.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected AND for BETWEEN operation in where clause, found none" );

                // BETWEEN takes its two bounds as one value, "low AND high". Example: "1 and 5" is
                // the value for "x BETWEEN 1 AND 5".
                String vAnd = vST.nextToken();

                if( !vAnd.equalsIgnoreCase("and") )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected AND for BETWEEN operation in where clause, found none" );

                if( !vST.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected upper bound value for BETWEEN operation in where clause, found none" );

                String vUpperBoundValue = vST.nextToken();

                // Don't really care to strip the value here - it is up to
                // the WhereCommand to do that in a proper fashion
                vValue = vToken + " " + vAnd + " " + vUpperBoundValue;

            } else if( vOperation.equalsIgnoreCase("LIKE") )
            {
                // Don't really care to strip the value here - it is up to
                // the WhereCommand to do that in a proper fashion
                vValue = vToken;

            } else if( vOperation.equalsIgnoreCase("IN") )
            {
                // Take the list up to the closing ) by tokenizing the rest of
                // the string from the previous token, using ( and ) as the
                // nesting characters
                String vFragment = vST.getPartialStringFromPreviousPosition().trim();
                // The IN list is read from the text starting at its opening bracket, with brackets
                // treated as nesting. The whole "(...)" group therefore comes back as a single
                // token, without its brackets; a ")" after it stops the token and is not read.
                IntelligentStringTokenizer vST5 = new IntelligentStringTokenizer( vFragment, " \r\n\f\t)", "(", ")" );

                if( !vST5.hasMoreTokens() )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Expected list () for IN operation in where clause, found none" );

                vToken = vST5.nextToken();

                // Don't really care to strip the value here - it is up to
                // the WhereCommand to do that in a proper fashion
                vValue = vToken;

                // Re-construct the string object to start parsing from the
                // position where we left off on vST5
                String vPartialStringFromCurrentPosition = vST5.getPartialStringFromCurrentPosition();
                // A ")" right after the list closes an enclosing bracket; it goes on the value so
                // that the depth is lowered below, as for any other value
                if( vPartialStringFromCurrentPosition != null && vPartialStringFromCurrentPosition.trim().startsWith(")") )
                {
                    vValue = vValue + ")";
                    vPartialStringFromCurrentPosition = vPartialStringFromCurrentPosition.trim().substring( 1 );
                }
                // Parsing goes on with the text that follows the list
                if( vPartialStringFromCurrentPosition != null )
                    vST = new IntelligentStringTokenizer( vPartialStringFromCurrentPosition );

            } else
                // Don't really care to strip the value here - it is up to
                // the WhereCommand to do that in a proper fashion
                vValue = vToken;

            final int vOldBracesIndex = vBracesIndex;

            if( vValue.endsWith(")") )
            {
                vBracesIndex--;
                vValue = vValue.substring( 0, vValue.length()-1 );
            }

            // Add the found primitive type, and move onto the operator
            vWhereCommand.addWhereCommandOperand( new WhereCommandOperation(vFieldName, vValue, vOperation, vNegatedLogic, mDateFormat, mTimeFormat, vOldBracesIndex) );
            // Negation applies to one operand only, so it is reset before the next one.
            vNegatedLogic = false;

            if( vST.hasMoreTokens() )
            {
                final String vCommand = vST.nextToken();
                // The connective is stored with the bracket depth that follows the operand just
                // added.
                vWhereCommand.addWhereCommandOperation( vCommand, vBracesIndex );
            }
        }

        return vWhereCommand;
    }


    /**
     * @throws InvalidOrUnsupportedSQLSyntaxException
     * @see net.za.pwnconsulting.dblayer.cache.parser.SQLCacheParser#parseSQLUpdate(java.lang.String)
     */
    @Override
    public List parseSQLUpdate( String pSQL )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        // Only SELECT is parsed here. UPDATE, DELETE and INSERT always throw.
        throw new InvalidOrUnsupportedSQLSyntaxException( "Not yet implemented" );
    }


    /**
     * @throws InvalidOrUnsupportedSQLSyntaxException
     * @see net.za.pwnconsulting.dblayer.cache.parser.SQLCacheParser#parseSQLDelete(java.lang.String)
     */
    @Override
    public List parseSQLDelete( String pSQL )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        throw new InvalidOrUnsupportedSQLSyntaxException( "Not yet implemented" );
    }


    /**
     * @throws InvalidOrUnsupportedSQLSyntaxException
     * @see net.za.pwnconsulting.dblayer.cache.parser.SQLCacheParser#parseSQLInsert(java.lang.String)
     */
    @Override
    public List parseSQLInsert( String pSQL )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        throw new InvalidOrUnsupportedSQLSyntaxException( "Not yet implemented" );
    }

}
