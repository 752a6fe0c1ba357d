package net.za.pwnconsulting.dblayer.trans.support;

import java.net.SocketException;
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
 * Contains helper methods for handling MySQL specific functionality
 *
 */
public class MySQLRDBMSVendor extends AbstractBaseDBLayerConfiguration implements DBMSIndependentVendor {
	/**
	 * @see DBMSIndependentVendor#getSerial(Statement, SQLStatement, String)
	 */
	@Override
	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName) throws SQLException, DBMSVendorException {
		// This variant requires the older org.gjt.mm.mysql driver's Statement; the logic otherwise
		// matches the com.mysql.jdbc variant.
		if (!(pStatement instanceof org.gjt.mm.mysql.Statement))
			throw new DBMSVendorException("Statement passed is not of type [" + org.gjt.mm.mysql.Statement.class.getName() + "]");
		// The long key is truncated to int, so ids above Integer.MAX_VALUE wrap, for example
		// 2147483648 becomes -2147483648.
		return new Long(((org.gjt.mm.mysql.Statement) pStatement).getLastInsertID()).intValue();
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
		// A SocketException counts as broken without checking any code.
		boolean vBrokenConnection = false;
		if (pException instanceof SocketException)
			vBrokenConnection = true;
		//Check exception for error-codes indicating broken connections
		if (!vBrokenConnection && !(pException instanceof SQLException)) {
			return;
		}
		if (!vBrokenConnection) {
			switch (((SQLException)pException).getErrorCode()) {
				//Add more vendor specific exceptions in
				case 0:
					vBrokenConnection = true;
					break;
				case 1203: // User has more than max_user_connections active connections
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
	 * Checks this exception to see if the row is locked because of a deadlock or locked row occurrance.
	 * The MySQL error codes 1015, 1192, 1205, 1206 and 1213 are treated as a locked row.
	 *
	 * @param pException The original Exception. Can be a SocketException on non-native JDBC drivers
	 * @param pConnection The connection over which the statement was done
	 * @param pPoolName The name of the connection pool where from the connection came
	 * @throws net.za.pwnconsulting.dblayer.query.LockedRowException
	 */
	@Override
	public void checkExceptionForLockedRow(Exception pException, Connection pConnection, String pPoolName) throws LockedRowException {
		boolean vLockedRow = false;
		//Check exception for error-codes indicating locked rows
		if (!(pException instanceof SQLException)) {
			// Non-SQL exceptions carry no error code and are not checked.
			return;
		}
			// Codes not listed fall to default and are left for the caller to handle.
			switch (((SQLException)pException).getErrorCode()) {
				//Add more vendor specific exceptions in
				case 1015: // Can't lock file
					vLockedRow = true;
					break;
				case 1192:
					vLockedRow = true;
					break;
				case 1205: // Lock wait timeout
					vLockedRow = true;
					break;
				case 1206:
					vLockedRow = true;
					break;
				case 1213: // Deadlock found when trying to get lock
					vLockedRow = true;
					break;
				default:
					break;
			}
		if (vLockedRow) {
			// The cause, connection and pool name are kept so the caller can act on the right
			// pooled connection.
			LockedRowException vLR = new LockedRowException("Row is locked: " + pException.getMessage(), pException);
			vLR.setConnection(pConnection);
			vLR.setPoolName(pPoolName);
			throw vLR;
		}
	}
	/**
	 * @see DBMSIndependentVendor#initIV(Node)
	 */
	@Override
	public void initIV(Node pConfig) throws ConfigurationException {
		init(pConfig);
	}
}
