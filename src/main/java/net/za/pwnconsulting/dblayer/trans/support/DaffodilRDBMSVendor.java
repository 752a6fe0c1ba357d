package net.za.pwnconsulting.dblayer.trans.support;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.za.pwnconsulting.dblayer.query.BrokenConnectionException;
import net.za.pwnconsulting.dblayer.query.LockedRowException;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

import org.dom4j.Node;

/**
 * Processes the serial value from the Daffodil database
 */
public class DaffodilRDBMSVendor extends AbstractBaseDBLayerConfiguration
        implements DBMSIndependentVendor
{
    /** {@inheritDoc} */
    public int getSerial(final Statement pStatement, final SQLStatement pSQLStatement,
            final String pPoolName)
        throws SQLException, DBMSVendorException
    {
        // This is unlike Derby: a null result set from getGeneratedKeys is not checked, so it
        // fails here with a NullPointerException.
        ResultSet vR = pStatement.getGeneratedKeys();
        if (vR.next())
        {
            // The long key is narrowed to int. Values above Integer.MAX_VALUE wrap; for example,
            // 2147483648 becomes -2147483648.
            return new Long(vR.getLong(1)).intValue();
        }
        else
            throw new RuntimeNestedException(
                "Could not retrieve the auto generated key from the DB"
            );
    }

    /**
     * Does nothing in Daffodil (no broken connection reporting implemented)
     */
    public void checkExceptionForBrokenConnection(Exception pException,
            Connection pConnection, String pPoolName)
        throws BrokenConnectionException
    {
        /* Do nothing */
    }

    /**
     * Does nothing in Daffodil (no locked row reporting implemented)
     */
    public void checkExceptionForLockedRow(final Exception pException,
            final Connection pConnection, final String pPoolName)
        throws LockedRowException
    {
        /* Do nothing */
    }

    /**
     * Initializes the vendor
     * 
     * @param pConfig the configuration of the vendor
     */
    public void initIV(Node pConfig) throws ConfigurationException
    {
        // This delegates to the final init, which loads the params and calls initFramework.
        init(pConfig);
    }
}
