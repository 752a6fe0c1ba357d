package net.za.pwnconsulting.dblayer.trans.support;

import com.informix.jdbc.IfmxStatement;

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
 * Processes the serial value from the Informix database
 */
public class InformixRDBMSVendor extends AbstractBaseDBLayerConfiguration
    implements DBMSIndependentVendor
{
    /**
     * Gets the current serial for the Informix database
     * 
     * @throws SQLException if problems occurred retrieving the serial value
     * @throws DBMSVendorException if the Statement is not from an informix
     *         driver
     * @return The new serial value
     */
    public int getSerial(final Statement pStatement,
             final SQLStatement pSQLStatement, final String pPoolName)
        throws SQLException, DBMSVendorException
    {
        // A null statement also fails this check and is reported as the wrong type.
        if (!(pStatement instanceof IfmxStatement))
        {
            throw new DBMSVendorException(
                "Statement passed is not of type [" +
                IfmxStatement.class.getName() +
                "]"
            );
        }

        return ((IfmxStatement)pStatement).getSerial();
    }

    /**
     * Processes the exception parameter and checks if a broken connection
     * exception has occurred. If it has, a <code>BrokenConnectionException</code>
     * object is created and thrown. This method must at all times presume
     * that the exception parameter given to it might be <code>null</code>.
     *
     * @param pException The exception to process
     * @param pConnection The connection the exception relates to 
     * @param pPoolName The name of the pool the exception relates to 
     *
     * @throws BrokenConnectionException
     *           If a connection broken exception has occurred
     */
    public void checkExceptionForBrokenConnection(
        final Exception pException, final Connection pConnection,
        final String pPoolName
    )
        throws BrokenConnectionException
    {
        boolean vBrokenConnection = false;

        // A SocketException counts as broken straight away. instanceof is false for null, so a
        // null exception returns at the next check.
        if (pException instanceof SocketException)
        {
            vBrokenConnection = true;
        }

        // This is an early exit for anything that is neither a SocketException nor a SQLException,
        // including null.
        if (!vBrokenConnection && !(pException instanceof SQLException))
        {
            return;
        }

        // This is skipped for SocketException, which is not a SQLException and would fail the
        // cast.
        if (!vBrokenConnection)
        {
            //Informix error codes that are treated as a lost connection
            switch (((SQLException)pException).getErrorCode())
            {
                case -79716:
                    vBrokenConnection = true;
                    break;
                case -27002:
                    vBrokenConnection = true;
                    break;
                case -25599:
                    vBrokenConnection = true;
                    break;
                case -908:
                    vBrokenConnection = true;
                    break;
                case -907:
                    vBrokenConnection = true;
                    break;
                default:
                    break;
            }
        }

        if (vBrokenConnection)
        {
            BrokenConnectionException vBC = new BrokenConnectionException(
                "Connection is broken: " + pException.getMessage(),
                pException
            );
            vBC.setConnection(pConnection);
            vBC.setPoolName(pPoolName);
            throw vBC;
        }
    }

    /**
     * Processes the exception parameter and checks if a locked row exception
     * has occurred. If it has, a <code>LockedRowException</code> object is
     * created and thrown. This method must at all times presume that the
     * exception parameter given to it might be <code>null</code>.
     *
     * @param pException The exception to process
     * @param pConnection The connection the exception relates to 
     * @param pPoolName The name of the pool the exception relates to 
     *
     * @throws LockedRowException
     *           If a locked row exception has occurred
     */
    public void checkExceptionForLockedRow(final Exception pException,
            final Connection pConnection, final String pPoolName)
        throws LockedRowException
    {
        boolean vLockedRow = false;

        // This also returns for a null exception, as the method contract requires.
        if (!(pException instanceof SQLException))
        {
            return;
        }

        //Informix error codes that are treated as a locked row
        switch (((SQLException)pException).getErrorCode())
        {
            case -6022:
                 vLockedRow = true;
                 break;
            case -563:
                 vLockedRow = true;
                 break;
            case -271:
                 vLockedRow = true;
                 break;
            case -243:
                 vLockedRow = true;
                 break;
            case -233:
                 vLockedRow = true;
                 break;
            default:
                 break;
        }

        // The connection and pool are attached so the caller can tell which resource saw the lock.
        if (vLockedRow)
        {
            LockedRowException vLR = new LockedRowException(
                "Row is locked: " + pException.getMessage(),
                pException
            );
            vLR.setConnection(pConnection);
            vLR.setPoolName(pPoolName);
            throw vLR;
        }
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
