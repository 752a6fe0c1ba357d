/* Stand-in for the Oracle JDBC driver class, which no served driver version holds: only the type the Oracle vendor bean checks statements against. */
package oracle.jdbc.driver;

/**
 * The Oracle driver's statement type.
 */
public interface OracleStatement extends java.sql.Statement
{
}
