package net.za.pwnconsulting.dblayer.trans.support;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * What differs between database vendors: how a serial is read back, and which failures are a
 * broken connection or a locked row. Registered by the product name the JDBC driver reports.
 *
 * @see DBMSIndependentVendorFactory
 */
public interface DBMSIndependentVendor
{
    /** The serial that pSQLStatement just generated on pStatement. */
    int getSerial( Statement pStatement, SQLStatement pSQLStatement, String pPoolName ) throws SQLException, DBMSVendorException;

    /** Throws BrokenConnectionException when pException means the connection is broken. */
    void checkExceptionForBrokenConnection( Exception pException, Connection pConnection, String pPoolName ) throws BrokenConnectionException, DBMSVendorException;

    /** Throws LockedRowException when pException means a row is locked. */
    void checkExceptionForLockedRow( Exception pException, Connection pConnection, String pPoolName ) throws LockedRowException, DBMSVendorException;

    /** Reads the handler's parameters. */
    void initIV( Node pConfig ) throws ConfigurationException;
}
