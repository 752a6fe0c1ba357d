package net.za.pwnconsulting.dblayer.conn.pool.standard;

/**
 * The parameters of a standard (JDBC 1) pool. No such pool ships here; the type is what
 * {@link net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPool#getPoolParameters()} returns.
 */
public class PoolParameters
{
}
