package net.za.pwnconsulting.dblayer.trans.support;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.exceptions.ProgrammerMistakeException;

import org.dom4j.Node;
import org.postgresql.util.PSQLException;

/**
 * Contains helper methods for handling PostgreSQL specific functionality
 *
 */
public class PostgreSQLRDBMSVendor extends AbstractBaseDBLayerConfiguration implements DBMSIndependentVendor {
	/**
	 * @see DBMSIndependentVendor#getSerial(Statement, SQLStatement, String)
	 */
	@Override
	public int getSerial(Statement pStatement, SQLStatement pSQLStatement, String pPoolName) throws SQLException, DBMSVendorException {
		// The sequence name must be non-null and non-empty; currval cannot be resolved without it.
		if (pSQLStatement.getSequenceName() == null || pSQLStatement.getSequenceName().equals("")) {
			throw new ProgrammerMistakeException("Programmer Error: The sequence value in SQLStatement is mandatory for PostgreSQL databases");
		}
		ResultSet vRS = null;
		// Single quotes are doubled so the sequence name stays inside the string literal
		String vSQL = "select currval('" + pSQLStatement.getSequenceName().replace("'", "''") + "')";
		// The path follows the statement's own prepared-statement setting, so that both paths use
		// the same connection and currval stays valid in that session.
		if (!pSQLStatement.isUsePreparedStatements()) {
			// The result set here comes from the caller's statement and is not closed in this
			// method.
			vRS = pStatement.executeQuery(vSQL);
			if (vRS.next()) {
				return vRS.getInt(1);
			} else {
				throw new DBMSVendorException("Could not retrieve the sequence value");
			}
		} else {
			// A new statement is prepared on the same connection, because currval works only in
			// the session that called nextval.
			PreparedStatement vStatement = pStatement.getConnection().prepareStatement(vSQL);
			try {
				vRS = vStatement.executeQuery();
				if (vRS.next()) {
					return vRS.getInt(1);
				} else {
					throw new DBMSVendorException("Could not retrieve the sequence value");
				}
			} finally {
				// Only the statement created here is closed; the caller's pStatement stays open.
				vStatement.close();
			}
		}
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
		List vErrorCodes = new ArrayList();
		vErrorCodes.add("57P01");
		vErrorCodes.add("57P02");
		vErrorCodes.add("57P03");
		vErrorCodes.add("58030");
		vErrorCodes.add("53300");
		// Only PSQLException is checked; broken-connection errors wrapped in another exception
		// type are not detected.
		if (pException instanceof PSQLException) {
			if (((PSQLException) pException).getSQLState()!=null) {
				String vSQLState = ((PSQLException) pException).getSQLState();
				// SQLSTATE class 08 covers connection errors; the listed codes are also treated as
				// broken, for example 57P01 or 53300.
				vBrokenConnection = vSQLState.startsWith("08") || vErrorCodes.contains(vSQLState);
			}
		}
		//Check exception for error-codes indicating broken connections
		if (!vBrokenConnection && !(pException instanceof SQLException)) {
			// This return and falling through to the end have the same result for an exception
			// that is not broken.
			return;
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
		boolean vLockedRow = false;
		List vErrorCodes = new ArrayList();
		// SQLSTATE 40001 is the only state treated as a locked row here; add others to this list.
		vErrorCodes.add("40001");
		if (pException instanceof PSQLException) {
			if (((PSQLException) pException).getSQLState()!=null) {
				String vSQLState = ((PSQLException) pException).getSQLState();
				vLockedRow = vErrorCodes.contains(vSQLState);
			}
		}
		//Check exception for error-codes indicating locked rows
		if (!vLockedRow && !(pException instanceof SQLException)) {
			return;
		}
		// The cause, connection and pool name are attached so the caller can handle the locked row
		// on the right pooled connection.
		if (vLockedRow) {
			LockedRowException vLR = new LockedRowException("Locked row encountered: " + pException.getMessage(), pException);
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
