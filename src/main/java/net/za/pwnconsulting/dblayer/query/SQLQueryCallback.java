package net.za.pwnconsulting.dblayer.query;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Receives the rows of a query one at a time.
 */
public interface SQLQueryCallback
{
    /** Called for each row, with the ResultSet positioned on it. */
    void handleRow( ResultSet pRow ) throws SQLException;

    /** Called once after the last row. */
    void finalisation();
}
