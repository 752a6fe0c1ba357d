package net.za.pwnconsulting.dblayer.trans.support;

import java.net.SocketException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import oracle.jdbc.driver.OracleStatement;

import org.dom4j.Node;

/**
 * Contains helper methods for handling Oracle specific functionality
 *
 */
public class OracleRDBMSVendor extends AbstractBaseDBLayerConfiguration implements DBMSIndependentVendor {
	/**
	 * @see DBMSIndependentVendor#getSerial(Statement, SQLStatement, String)
	 */
	@Override
	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName) throws SQLException, DBMSVendorException {
		// Only the Oracle driver's own statement class is accepted; a wrapping statement fails
		// this check.
		if (!(pStatement instanceof OracleStatement))
			throw new DBMSVendorException("Statement passed is not of type [" + OracleStatement.class.getName() + "]");
		// This reads keys only if the statement was run in a way that returns generated keys; if
		// none are returned the result set is empty.
		ResultSet vKeyRS = pStatement.getGeneratedKeys();
		if (vKeyRS.next()) {
			return vKeyRS.getInt(1);
		}
		// -1 means no generated key row came back, rather than an exception being thrown.
		return -1;
	}
	/**
	 * This method checks a SQLException. If the SQLException indicates a broken connection
	 * a BrokenConnectionException is thrown.
	 *
	 * @param pException The original Exception. Can be a SocketException on non-native JDBC drivers
	 * @param pConnection The connection over which the statement was done
	 * @param pPoolName The name of the connection pool where from the connection came
	 * @throws net.za.pwnconsulting.dblayer.query.BrokenConnectionException
	 */
	@Override
	public void checkExceptionForBrokenConnection(Exception pException, Connection pConnection, String pPoolName) throws BrokenConnectionException {
		boolean vBrokenConnection = false;
		// A SocketException counts as broken without looking at any vendor code.
		if (pException instanceof SocketException)
			vBrokenConnection = true;
		//Check exception for error-codes indicating broken connections
		if (!vBrokenConnection && !(pException instanceof SQLException)) {
			return;
		}
		if (!vBrokenConnection) {
			switch (((SQLException)pException).getErrorCode()) {
				//Add more vendor specific exceptions in
				case 7:
					vBrokenConnection = true;
					break;
				default:
					break;
			}
		}
		if (vBrokenConnection) {
			BrokenConnectionException vBC = new BrokenConnectionException("Connection is broken: " + pException.getMessage(), pException);
			vBC.setConnection(pConnection);
			vBC.setPoolName(pPoolName);
			throw vBC;
		}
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
		init(pConfig);
	}
}
