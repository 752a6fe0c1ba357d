package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.List;

/**
 * Parses SQL statements into objects the data cache can work with.
 */
public interface SQLCacheParser
{

    /**
     * Parses a SQL SELECT statement.
     * @param pSQL the SQL select, without placeholders
     * @return the parsed select
     * @throws InvalidOrUnsupportedSQLSyntaxException when the SQL cannot be parsed
     */
    ParsedSQLSelect parseSQLSelect( String pSQL )
        throws InvalidOrUnsupportedSQLSyntaxException;


    /**
     * Parses a SQL UPDATE statement.
     * @param pSQL the SQL update
     * @return the parsed statement
     * @throws InvalidOrUnsupportedSQLSyntaxException when the SQL cannot be parsed
     */
    List parseSQLUpdate( String pSQL )
        throws InvalidOrUnsupportedSQLSyntaxException;


    /**
     * Parses a SQL DELETE statement.
     * @param pSQL the SQL delete
     * @return the parsed statement
     * @throws InvalidOrUnsupportedSQLSyntaxException when the SQL cannot be parsed
     */
    List parseSQLDelete( String pSQL )
        throws InvalidOrUnsupportedSQLSyntaxException;


    /**
     * Parses a SQL INSERT statement.
     * @param pSQL the SQL insert
     * @return the parsed statement
     * @throws InvalidOrUnsupportedSQLSyntaxException when the SQL cannot be parsed
     */
    List parseSQLInsert( String pSQL )
        throws InvalidOrUnsupportedSQLSyntaxException;
}
