package net.za.pwnconsulting.dblayer.trans.support;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * Contains helper methods for handling MSSQLServer specific functionality
 *
 */
public class MSSQLServerRDBMSVendor extends AbstractBaseDBLayerConfiguration implements DBMSIndependentVendor {
	/**
	 * @see DBMSIndependentVendor#getSerial(Statement, SQLStatement, String)
	 */
	@Override
	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName) throws SQLException, DBMSVendorException {
		// Every call throws, so callers that need a generated key cannot use this vendor for that;
		// the statement arguments are never read.
		throw new DBMSVendorException("Not yet implemented");
	}
	/**
	 * Broken connections are not detected for MSSQLServer; this method does nothing.
	 *
	 * @see net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendor#checkExceptionForBrokenConnection(java.lang.Exception, java.sql.Connection, java.lang.String)
	 */
	@Override
	public void checkExceptionForBrokenConnection(Exception pException, Connection pConnection, String pPoolName) throws BrokenConnectionException {
	}
	/**
	 * Locked rows are not detected for MSSQLServer; this method does nothing.
	 *
	 * @see net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendor#checkExceptionForLockedRow(java.lang.Exception, java.sql.Connection, java.lang.String)
	 */
	@Override
	public void checkExceptionForLockedRow(Exception pException, Connection pConnection, String pPoolName) throws LockedRowException {
	}
	/**
	 * @see DBMSIndependentVendor#initIV(Node)
	 */
	@Override
	public void initIV(Node pConfig) throws ConfigurationException {
		// Configuration is handed straight to the inherited init, so any ConfigurationException
		// from it propagates unchanged.
		init(pConfig);
	}
}
