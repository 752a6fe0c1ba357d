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
 * Processes the serial value for the IBM WebSphere JDBC2DS DBMS
 */
public class IBMWebSphereJDBC2DSRDBMSVendor
        extends AbstractBaseDBLayerConfiguration
        implements DBMSIndependentVendor
{
    /**
     * The parameter that should be set at the pool for this vendor to read to be
     * able to obtain the Serial value. This configuration setting MUST be set
     * otherwise it will be impossible to retrieve serial values
     */
    public static final String REAL_DBMS_NAME = "RealDBMSName";

    /** {@inheritDoc} */
    public int getSerial(final Statement pStatement,
                         final SQLStatement pSQLStatement,
                         final String pPoolName)
        throws SQLException, DBMSVendorException
    {
        // The vendor is resolved again on every call, using the RealDBMSName param from this
        // bean's settings. If that param is absent, the lookup fails with a DBMSVendorException.
        DBMSIndependentVendorFactory vRDBMS =
            new DBMSIndependentVendorFactory(
                getSettings().getParameterByNameSilent(
                    REAL_DBMS_NAME
                )
            );
        return vRDBMS.getCurrentRDBMSVendor().getSerial(
            pStatement, pSQLStatement, pPoolName
        );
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
     * @throws BrokenConnectionException If a connection broken exception has
     *            occurred
     */
    public void checkExceptionForBrokenConnection(final Exception pException,
            final Connection pConnection, final String pPoolName)
        throws BrokenConnectionException, DBMSVendorException
    {
        // The class is compared by name, so no compile-time dependency on WebSphere classes is
        // needed. Subclasses of that exception do not match.
        if (pException != null &&
            pException.getClass().getName().equals(
                "com.ibm.websphere.ce.cm.StaleConnectionException"
            )
           )
        {
            BrokenConnectionException vBC = new BrokenConnectionException(
                "Connection is broken: " + pException.getMessage(), pException
            );
            vBC.setConnection(pConnection);
            vBC.setPoolName(pPoolName);
            throw vBC;
        }
    }

    /**
     * Passes the exception parameter on to the vendor named by
     * {@link #REAL_DBMS_NAME} to check if a locked row exception has
     * occurred.
     *
     * @param pException The exception to process
     * @param pConnection The connection the exception relates to
     * @param pPoolName The name of the pool the exception relates to
     *
     * @throws LockedRowException If a locked row exception has occurred
     */
    public void checkExceptionForLockedRow(final Exception pException,
            final Connection pConnection, final String pPoolName)
        throws LockedRowException, DBMSVendorException
    {
        // Locked-row detection is delegated to the real vendor, but broken-connection detection is
        // not. Only StaleConnectionException counts as broken here.
        DBMSIndependentVendorFactory vRDBMS =
            new DBMSIndependentVendorFactory(
                getSettings().getParameterByNameSilent(
                    REAL_DBMS_NAME
                )
            );
        vRDBMS.getCurrentRDBMSVendor()
            .checkExceptionForLockedRow(pException, pConnection, pPoolName);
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
