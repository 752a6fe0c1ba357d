/*
 * Describes a Paradox database to the layer's vendor interface: no serial value can be read back,
 * the exception checks never throw so every error passes through unclassified, and initialisation
 * is left entirely to the inherited configuration code.
 */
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
 * Contains helper methods for handling Paradox specific functionality
 */
public class ParadoxRDBMSVendor extends AbstractBaseDBLayerConfiguration implements DBMSIndependentVendor {
	/**
	 * @see DBMSIndependentVendor#getSerial(Statement, SQLStatement, String)
	 */
	@Override
	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName) throws SQLException, DBMSVendorException {
		// Every call fails here, whatever statement or pool is passed, so a caller asking for a
		// generated serial value on Paradox always receives a DBMSVendorException.
		throw new DBMSVendorException("Not yet implemented");
	}
	/**
	 * @see net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendor#checkExceptionForBrokenConnection(java.lang.Exception, java.sql.Connection, java.lang.String)
	 */
	@Override
	public void checkExceptionForBrokenConnection(Exception pException, Connection pConnection, String pPoolName) throws BrokenConnectionException {
	}
	/**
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
		// The configuration node is handed straight to the inherited init, and any
		// ConfigurationException from it propagates unchanged to the caller.
		init(pConfig);
	}
}
