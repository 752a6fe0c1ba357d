/*
 * Loads the global part of a dblayer configuration document and keeps the connection pools it
 * defines, by name and by alias. The final init works through the document in a fixed order: root
 * check, global retry settings, diagnostics settings, JDBC driver registration, choice of pool
 * section for the current host, pool creation and alias registration, and finally the subclass
 * initConfig hook. The order matters because every pool is initialised with the retries loaded
 * earlier. Aliases are also checked against pool names that are already in mPools, which are then
 * available to the subclass through mPools and mPoolAliases.
 */
package net.za.pwnconsulting.dblayer.conn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.za.pwnconsulting.dblayer.conn.pool.AbstractDBConnectionPool;
import net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPool;
import net.za.pwnconsulting.dblayer.conn.pool.Retries;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Title:       AbstractDBConnectionLayer<p>
 * Description: An abstract DB Connection Layer that handles base functionality for subclasses.
 *              This class itself does not support diagnostics functionality, so subclasses should
 *              extend this class to add support for diagnostics.<p>
 */

public abstract class AbstractDBConnectionLayer extends AbstractBaseDBLayerConfiguration implements DBConnectionLayer
{
    /** The configured pools for the DBConnectionLayer */
    protected Map mPools = new HashMap();

    /** The configured pool aliasses for the DBConnectionLayer */
    protected Map mPoolAliases = new HashMap();

    /** The handling of retries for resource acquisition  */
    private Retries mRetries;

    /** Diagnostics using TCP/IP Socket diagnostics */
    private static final int DIAG_METHOD_SOCKET = 0;

    /** Diagnostics using MBeans */
    private static final int DIAG_METHOD_MBEAN = 1;

    /** Undefined method */
    private static final int DIAG_METHOD_UNDEFINED = 2;

    /** Whether diagnostics are enabled */
    private boolean mDiagnosticsEnabled;

    /** The diagnostics method */
    private int mDiagnosticsMethod;

    /** The diagnostics socket port */
    private int mDiagnosticsPort;

    /** The Configuration XML Document name */
    public static final String XML_DOCUMENT_NAME = "dblayer";

    /** Standard constructor */
    protected AbstractDBConnectionLayer()
    {
    }

    // Inherited
    public final void init(
        Document pDocument )
        throws ConfigurationException
    {
        // ConfigurationExceptions raised in this block pass through unchanged, while any other
        // exception is wrapped with an "Internal Error loading the configuration" prefix.
        try
        {
            if( pDocument == null )
                throw new ConfigurationException(
                    "Config document was not specified" );

            // Get the root element
            String vRootElement = pDocument.getRootElement().getName();
            // The root name is trimmed but compared case-sensitively, so a root element named
            // DBLayer is rejected.
            if( !vRootElement.trim().equals( XML_DOCUMENT_NAME ) )
                throw new ConfigurationException(
                    "The XML configuration document is not a valid dblayer document" );

            // Configure retries
            BasicLogger.getBasicLogger().debug(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Loading global retries configuration..." );
            // Retries are loaded before any pool, because loadPool hands mRetries to each pool's
            // initPool.
            mRetries = AbstractDBConnectionPool.loadRetries( pDocument.selectSingleNode( "/dblayer/global/retries" ) );

            // Configure diagnostics
            BasicLogger.getBasicLogger().debug(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Loading diagnostics configuration..." );
            // The enabled attribute is validated whether diagnostics are switched on or off, so
            // the global diagnostics element is required in every document.
            if( !(Utils.isValidBoolean( pDocument.valueOf( "/dblayer/global/diagnostics/@enabled") ) ) )
                throw new ConfigurationException(
                    "The XML configuration document does not contain a valid diagnostics configuration" );
            mDiagnosticsEnabled = Utils.getBool( pDocument.valueOf( "/dblayer/global/diagnostics/@enabled" ) );
            if( mDiagnosticsEnabled )
            {
                String vMethod = pDocument.valueOf( "/dblayer/global/diagnostics/@method");
                if( vMethod == null || vMethod.equals( "" ) )
                    throw new ConfigurationException(
                        "The XML configuration document does not contain a valid diagnostics configuration" );
                // The method name is matched case-sensitively: "socket" gives 0, "mbean" gives 1,
                // and any other text, such as "Socket" or "jmx", gives the undefined value.
                mDiagnosticsMethod = vMethod.equals( "socket" ) ?
                    DIAG_METHOD_SOCKET : (vMethod.equals( "mbean" ) ? DIAG_METHOD_MBEAN : DIAG_METHOD_UNDEFINED);
                if( mDiagnosticsMethod == DIAG_METHOD_UNDEFINED )
                {
                    // The flag is cleared before throwing, so the field never reports diagnostics
                    // as enabled with an undefined method.
                    mDiagnosticsEnabled = false;
                    throw new ConfigurationException(
                        "The XML configuration document does not contain a valid diagnostics configuration" );
                }
                else if( mDiagnosticsMethod == DIAG_METHOD_SOCKET )
                {
                    // The port is read only for the socket method; with mbean, mDiagnosticsPort
                    // keeps its default value of 0.
                    if( !(Utils.isValidInteger( pDocument.valueOf( "/dblayer/global/diagnostics/@socket_port") ) ) )
                        throw new ConfigurationException(
                            "The XML configuration document does not contain a valid diagnostics configuration" );
                    // Running diagnostics over a raw socket
                    mDiagnosticsPort = Utils.getInt( pDocument.valueOf( "/dblayer/global/diagnostics/@socket_port" ) );
                }
                BasicLogger.getBasicLogger().debug(
                    mLogger,
                    LMS.OWNER_DBLAYER,
                    "Starting Diagnostics..." );
                if( mDiagnosticsMethod == DIAG_METHOD_SOCKET || mDiagnosticsMethod == DIAG_METHOD_MBEAN )
                {
                }
                BasicLogger.getBasicLogger().debug(
                    mLogger,
                    LMS.OWNER_DBLAYER,
                    "Diagnostics started." );
            }

            // Configure any drivers
            BasicLogger.getBasicLogger().debug(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Loading drivers..." );
            // Drivers are registered before any pool is built, in document order, and the first
            // driver that fails to load aborts init.
            if( pDocument.selectSingleNode( "/dblayer/drivers" ) != null )
            {
                int vCnt = Utils.getInt( pDocument.valueOf( "count(/dblayer/drivers/driver)" ) );
                for( int i=1; i<=vCnt; i++ )
                    loadDriver( pDocument.selectSingleNode( "/dblayer/drivers/driver[" + i + "]" ) );
            }

            // This is the default pool section; a matching host_specific_pools entry replaces it
            // below.
            Node vPoolsNode = pDocument.selectSingleNode( "/dblayer/pools" );
            // If any host-specific pools are specified, load them first - if there is a section for the current host

            if( pDocument.selectSingleNode( "/dblayer/host_specific_pools" ) != null )
            {
                int vHostCnt = Utils.getInt( pDocument.valueOf( "count(/dblayer/host_specific_pools/host)" ) );
                String vCurrentHost = null;
                boolean vFound = false;
                // The local host name is looked up only when at least one host entry exists, so an
                // empty host_specific_pools section needs no name lookup.
                if( vHostCnt > 0 )
                {
                    try
                    {
                        vCurrentHost = InetAddress.getLocalHost().getHostName();
                    }
                    catch( UnknownHostException ex )
                    {
                        throw new ConfigurationException(
                            "Could not determine the current machine's host name: " + ex.getMessage(),
                            ex );
                    }
                }

                Node vDefaultNode = null;
                // Host entries are scanned in document order. A "*" entry is only remembered as
                // the fallback, and if there are several "*" entries, the last one read before a
                // match wins.
                for( int i=1; i<=vHostCnt; i++ )
                {
                    String vHostName = pDocument.valueOf( "/dblayer/host_specific_pools/host[" + i + "]/@name" );
                    String vDescription = pDocument.valueOf( "/dblayer/host_specific_pools/host[" + i + "]/@description" );
                    if( Utils.isEmptyString( vHostName ) )
                        throw new ConfigurationException(
                            "Empty host name attribute found in the host_specific_pools section for XML configuration document" );

                    // Only the whole name attribute is tested for "*", so a "*" inside a comma
                    // list is treated as an ordinary host name.
                    if( Utils.makeProperString( vHostName ).equals( "*" ) )
                    {
                        vDefaultNode = pDocument.selectSingleNode( "/dblayer/host_specific_pools/host[" + i + "]" );
                    }
                    else
                    {
                        // The name attribute may list several hosts separated by commas. Both
                        // sides are upper-cased before comparing, so a list "APP1,app2" matches a
                        // machine named "App2".
                        String[] vHosts = vHostName.split( "," );
                        for( int j=0; j<vHosts.length; j++ )
                            vHosts[j] = Utils.makeProperString( vHosts[j].toUpperCase() );
                        if( Arrays.asList( vHosts ).contains( vCurrentHost.toUpperCase() ) )
                        {
                            BasicLogger.getBasicLogger().info(
                                mLogger,
                                LMS.OWNER_DBLAYER,
                                "Found host specific pool for host [" + vHostName + "] - loading..." );
                            // The first matching host entry becomes the pool section and the scan
                            // stops, so later entries, including any later "*", are ignored.
                            vPoolsNode = pDocument.selectSingleNode( "/dblayer/host_specific_pools/host[" + i + "]" );
                            vFound = true;
                            break;
                        }
                    }
                }
                // When a host_specific_pools section exists but has no host entries, vPoolsNode
                // stays at /dblayer/pools.
                if( vHostCnt > 0 && !vFound )
                {
                    if( vDefaultNode != null )
                    {
                        BasicLogger.getBasicLogger().info(
                            mLogger,
                            LMS.OWNER_DBLAYER,
                            "Found default pool for host [" + vCurrentHost + "] - loading..." );
                        vPoolsNode = vDefaultNode;
                    }
                    else
                    {
                        // If there are host entries, none of them matches and there is no "*"
                        // entry, init fails instead of using /dblayer/pools.
                        throw new ConfigurationException(
                            "Could not locate the current host name [" + vCurrentHost + "] in the list of defined host_specific_pools hosts in XML configuration document" );
                    }
                }
            }

            // Configure any JDBC1 pools
            BasicLogger.getBasicLogger().debug(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Loading [JDBC1] pools..." );
            // The XPaths are relative to the chosen section. If that section is null, no pools are
            // loaded and the alias step returns at once.
            if( vPoolsNode != null )
            {
                int vCnt = Utils.getInt( vPoolsNode.valueOf( "count(./jdbc1_pool)" ) );
                for( int i=1; i<=vCnt; i++ )
                    loadPool( vPoolsNode.selectSingleNode( "./jdbc1_pool[" + i + "]" ) );
            }

            // Configure any JDBC2 pools
            BasicLogger.getBasicLogger().debug(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Loading [JDBC2] pools..." );
            // All jdbc1_pool entries are built before any jdbc2ds_pool entry, whatever their order
            // in the document.
            if( vPoolsNode != null )
            {
                int vCnt = Utils.getInt( vPoolsNode.valueOf( "count(./jdbc2ds_pool)" ) );
                for( int i=1; i<=vCnt; i++ )
                    loadPool( vPoolsNode.selectSingleNode( "./jdbc2ds_pool[" + i + "]" ) );
            }

            // Load the pool aliasses
            BasicLogger.getBasicLogger().debug(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Loading pool aliasses..." );
            // Aliases are read from the same chosen section, and only after all pools exist,
            // because each alias target is checked against mPools.
            loadPoolAliasses( vPoolsNode );

            // Ask subclasses to parse the rest of the config file
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Asking subclasses to continue parsing config file..." );
            // The subclass hook runs last, after drivers, pools and aliases are in place; init is
            // final, so this is the only point where a subclass can extend the loading.
            initConfig( pDocument );

        }
        catch( ConfigurationException ex )
        {
            // Rethrowing here keeps configuration messages free of the generic prefix that the
            // next catch adds.
            throw ex;
        }
        catch( Exception ex )
        {
            String vMessage = "Internal Error loading the configuration: " + ex.getMessage();
            BasicLogger.getBasicLogger().error(
                mLogger,
                LMS.OWNER_DBLAYER,
                vMessage );
            throw new ConfigurationException(
                vMessage,
                ex );
        }
    }

    /**
     * Loads a specified JDBC1.0 driver
     *
     * @param pDriver The datasource driver
     * @exception ConfigurationException Thrown if ane Connection construction problem occurs
     */
    protected void loadDriver(
        Node pDriver )
        throws ConfigurationException
    {
        // A missing class attribute gives an empty name, which makes Class.forName fail, and that
        // failure is reported through the catch below.
        String vDriverClassName = pDriver.valueOf( "./@class" );
        try
        {
            // The driver is created through its no-argument constructor and registered with
            // DriverManager explicitly. A class that is not a Driver fails the cast and is
            // reported the same way.
            Driver vDriver = (Driver) Class.forName( vDriverClassName ).newInstance();
            DriverManager.registerDriver( vDriver );
        }
        catch( Exception ex )
        {
            String vMessage = "Could not load the driver [" + vDriverClassName + "] because: " + ex.getMessage();
            BasicLogger.getBasicLogger().error(
                mLogger,
                LMS.OWNER_DBLAYER,
                vMessage );
            throw new ConfigurationException(
                vMessage,
                ex );
        }
    }

    /**
     * Loads a specified Pool
     *
     * @param pPool The pool element
     * @exception ConfigurationException Thrown if ane Connection construction problem occurs
     */
    protected void loadPool(
        Node pPool )
        throws ConfigurationException
    {
        // A missing name attribute yields an empty string and is rejected just like an empty one.
        String vPoolName = pPool.valueOf( "./@name" );
        if( vPoolName == null ||
            vPoolName.equals( "" ) )
            throw new ConfigurationException(
                "The XML configuration document contains an invalid pool configuration [no pool name]" );
        // A name already in mPools is rejected only if that pool reports isStarted; otherwise the
        // put below replaces the earlier entry with the new pool.
        if( mPools.containsKey( vPoolName ) && ((DBConnectionPool)mPools.get( vPoolName )).isStarted() )
            throw new ConfigurationException(
                "The XML configuration document contains a pool that was already loaded" );
        String vPoolClass = pPool.valueOf( "./@class" );
        if( vPoolClass == null ||
            vPoolClass.equals( "" ) )
            throw new ConfigurationException(
                "The XML configuration document contains an invalid pool configuration [no pool class]" );
        try
        {
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Constructing pool [" + vPoolName + "] of type [" + vPoolClass + "]..." );
            // The pool bean is created through the owning configuration's bean factory, with the
            // class taken from the element and checked against the DBConnectionPool type.
            DBConnectionPool vDCP = (DBConnectionPool) getConfiguration().getBeanFactory().createBean(
                vPoolName,
                vPoolClass,
                DBConnectionPool.class,
                false );
            // initPool runs before put, so a pool whose initialisation throws is never registered
            // in mPools.
            vDCP.initPool( pPool, mRetries );
            mPools.put( vPoolName, vDCP );
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Constructed pool [" + vPoolName + "]" );
        }
        catch( Exception ex )
        {
            // Any failure, including a ConfigurationException thrown by initPool, is wrapped with
            // the "Internal Configuration Error" prefix.
            String vMessage = "Internal Configuration Error: " + ex.getMessage();
            BasicLogger.getBasicLogger().error(
                mLogger,
                LMS.OWNER_DBLAYER,
                vMessage );
            throw new ConfigurationException(
                vMessage,
                ex );
        }
    }

    /**
     * Loads the pool aliasses
     */
    protected void loadPoolAliasses(
        Node pPools )
        throws ConfigurationException
    {
        // A null section means that no pool section was chosen, so there are no aliases to load.
        if( pPools == null )
            return;
        int vCnt = Utils.getInt( pPools.valueOf( "count(./pool_alias)" ) );
        for( int i=1; i<=vCnt; i++ )
        {
            String vAliasName = pPools.valueOf( "./pool_alias[" + i + "]/@name" );
            String vTargetPoolName = pPools.valueOf( "./pool_alias[" + i + "]/@target_pool_name" );
            // Only real pool names are valid targets, because the check uses mPools rather than
            // mPoolAliases; an alias that points to another alias is rejected.
            if( !mPools.containsKey( vTargetPoolName ) )
                throw new ConfigurationException(
                    "The XML configuration document contains a pool alias [" + vAliasName + "] pointing to a non-existent pool [" + vTargetPoolName + "]" );
            // Alias names must be unique; an alias stores only the target pool's name, not the
            // pool object.
            if( mPoolAliases.containsKey( vAliasName ) )
                throw new ConfigurationException(
                    "The XML configuration document already contains the pool alias [" + vAliasName + "]" );
            mPoolAliases.put( vAliasName, vTargetPoolName );
        }
    }

    /**
     * Initialises the DBConnectionLayer from the provided configuration
     *
     * @param pDocument The Configuration Document
     * @exception ConfigurationException If anything goes wrong
     */
    protected abstract void initConfig(
        Document pDocument )
        throws ConfigurationException;
}
