package net.za.pwnconsulting.dblayer.trans.support;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

import org.dom4j.Node;

/**
 * Processes the serial value from the Derby database
 */
public class DerbyRDBMSVendor extends AbstractBaseDBLayerConfiguration
        implements DBMSIndependentVendor
{
    /** {@inheritDoc} */
    public int getSerial(final Statement pStatement,
                         final SQLStatement pSQLStatement,
                         final String pPoolName)
        throws SQLException, DBMSVendorException
    {
        ResultSet vR = pStatement.getGeneratedKeys();
        // A null result set and an empty one both fail with the same unchecked exception, not with
        // a DBMSVendorException.
        if (vR == null)
        {
            throw new RuntimeNestedException(
                "Could not retrieve the auto generated key from the DB"
            );
        }
        else
        {
            if (vR.next())
                return vR.getInt(1);
            else
            {
                throw new RuntimeNestedException(
                    "Could not retrieve the auto generated key from the DB"
                );
            }
        }
    }

    /**
     * Logs the exception parameter and checks if a broken connection
     * exception has occurred. If it has, a <code>BrokenConnectionException</code>
     * object is created and thrown.
     *
     * @param pException The exception to process
     * @param pConnection The connection the exception relates to
     * @param pPoolName The name of the pool the exception relates to
     *
     * @throws BrokenConnectionException If a connection broken exception has
     *            occurred
     */
    public void checkExceptionForBrokenConnection(Exception pException,
                                                  Connection pConnection,
                                                  String pPoolName)
        throws BrokenConnectionException
    {
        // This logs at error level on every call, even when the connection turns out not to be
        // broken. A null pException fails here with a NullPointerException.
        BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, pException.getMessage(), pException);

        // The conditions are evaluated in order, so the message null check and the instanceof
        // check come before the cast and before contains, and the SQLState null check before
        // indexOf.
        boolean vBrokenConnection =
           //Is there an error message?
           pException.getMessage() != null &&
           //Is the exception a SQLException?
           pException instanceof SQLException &&
           //SQL state XSDA4 or no current connection?
           (((SQLException)pException).getSQLState() != null &&
            ((SQLException)pException).getSQLState().indexOf("XSDA4") !=
            -1 ||
            pException.getMessage().contains("No current connection")
           );

        if (vBrokenConnection)
        {
            BrokenConnectionException vBC =
                new BrokenConnectionException("Connection is broken: " +
                                              pException.getMessage(),
                                              pException);
            vBC.setConnection(pConnection);
            vBC.setPoolName(pPoolName);
            throw vBC;
        }
    }

    /**
     * Logs the exception parameter. No locked row detection is done for
     * Derby.
     *
     * @param pException The exception to process
     * @param pConnection The connection the exception relates to
     * @param pPoolName The name of the pool the exception relates to
     *
     * @throws LockedRowException Not thrown by this implementation
     */
    public void checkExceptionForLockedRow(final Exception pException,
            final Connection pConnection, final String pPoolName)
        throws LockedRowException
    {
        // The exception is only logged. Derby never reports locked rows through this method.
        BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_DBLAYER, pException.getMessage(), pException);
    }

    /**
     * Initializes the vendor
     * 
     * @param pConfig the configuration of the vendor
     */
    public void initIV(Node pConfig) throws ConfigurationException
    {
        init(pConfig);
    }
}
