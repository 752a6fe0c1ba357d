/*
 * Builds and wires the DBLayer framework from its XML configuration document. The constructor
 * passes the configured file path to the inherited init, and initConfig then checks the document
 * version. For each framework section that is present, initConfig creates a bean of the configured
 * class through the bean factory and initialises it with that section's parameters node. Sections
 * are handled in a fixed order, and the connection layer is started only after all of them. The
 * connection layer is the only bean kept in a field, so getDBConnectionLayer can return it and
 * shutdown can stop it.
 */
package net.za.pwnconsulting.dblayer.config;

import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.cache.DBDataCache;
import net.za.pwnconsulting.dblayer.common.DBLayerConstants;
import net.za.pwnconsulting.dblayer.conn.DBConnectionLayer;
import net.za.pwnconsulting.dblayer.parser.QLIntegrityCheck;
import net.za.pwnconsulting.dblayer.query.QueryLayer;
import net.za.pwnconsulting.dblayer.sproc.StoredProcLayer;
import net.za.pwnconsulting.dblayer.trans.TransactionLayer;
import net.za.pwnconsulting.dblayer.trans.support.DBMSIndependentVendor;
import net.za.pwnconsulting.javaconfig.core.AbstractConfiguration;
import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.utils.Utils;
import net.za.pwnconsulting.javaconfig.utils.encryption.Encryption;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Title:       DBLayerConfiguration<p>
 * Description: The Configuration bean for the DBLayer project.<p>
 */

public class DBLayerConfiguration extends AbstractConfiguration
{
    /** The DBConnectionLayer for this Configuration */
    private DBConnectionLayer mDBConnectionLayer;

    /** The Configuration XML Document name */
    private static final String XML_DOCUMENT_NAME = "dblayer";

    /** The Configuration XMl Document Version */
    private static final String XML_DOCUMENT_VERSION = "2.0";

    /**
     * Creates a new DBLayerConfiguration
     *
     * @param pBasicConfiguration The BasicConfiguration that provides access to the J2EE web.xml file
     * @exception ConfigurationException If anything goes wrong
     */
    public DBLayerConfiguration(
        BasicConfiguration pBasicConfiguration )
        throws ConfigurationException
    {
        // The path comes from the configfile_path attribute of the dblayer element, read through
        // the BasicConfiguration; the document later passed to initConfig has dblayer as its root
        // name.
        init(
            pBasicConfiguration.getSpecificNode(
                "/j2ee-app/dblayer/@configfile_path" ) );
    }

    // Inherited
    protected void initConfig(
        Document pDocument )
        throws ConfigurationException
    {
        // Every exception raised in this block reaches the single catch below, including the
        // ConfigurationExceptions thrown here, so all of them come out wrapped and prefixed with
        // "Internal Configuration Error: ".
        try
        {
            // Log our greeting message
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "DBLayer v" + DBLayerConstants.DBLAYER_VERSION + " starting up..." );

            // Check the version of the XML document
            String vVersionS = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/@version" );
            // An absent version attribute makes valueOf yield an empty string, so the empty-string
            // test covers both a missing attribute and an empty one.
            if( vVersionS == null || vVersionS.equals( "" ) )
            {
                throw new ConfigurationException(
                    "The XML configuration document does not contain a valid version for the application" );
            }
            // A value that is not a number, such as "two", makes parseFloat throw
            // NumberFormatException, which the outer catch turns into a ConfigurationException.
            float vVersion = Float.parseFloat( vVersionS );
            // Together with the major-version test below, this accepts only documents numerically
            // equal to 2.0: "2.5" fails here because 2.5 > 2.0, and "1.9" fails below because
            // (int)1.9 is 1, which is less than 2.
            if( vVersion > Float.parseFloat( XML_DOCUMENT_VERSION ) )
            {
                throw new ConfigurationException(
                    "Your " + XML_DOCUMENT_NAME + "-*.xml file is at a newer version [" + vVersionS + "], it should be at version [" + XML_DOCUMENT_VERSION + "] or lower for this release of DBLayer" );
            }
            // Casting to int drops the fraction, so only the major number is compared: "1.0" gives
            // 1 < 2 and is rejected as an older major version.
            if( (int)vVersion < (int)Float.parseFloat( XML_DOCUMENT_VERSION ) )
            {
                throw new ConfigurationException(
                    "Your " + XML_DOCUMENT_NAME + "-*.xml file is at an older major version [" + vVersionS + "], it should be at version [" + XML_DOCUMENT_VERSION + "] or newer for this release of DBLayer" );
            }

            // Configure our Encryption
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Reading Encryption node..." );
            // Encryption is optional. When the node exists, a bean of the named class is created
            // and checked against the Encryption type. The bean is not initialised or kept here,
            // so it is only reachable through the bean factory under its name.
            if( pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/encryption" ) != null )
            {
                String vName = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/encryption/@name" );
                String vClass = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/encryption/@class" );
                BasicLogger.getBasicLogger().info(
                    mLogger,
                    LMS.OWNER_DBLAYER,
                    " -> Encryption is handled by [" + vClass + "]" );
                // Every framework bean in this method passes true as the last createBean argument,
                // whereas pools in AbstractDBConnectionLayer pass false.
                getBeanFactory().createBean(
                    vName,
                    vClass,
                    Encryption.class,
                    true );
            }

            // Configure our DBConnectionLayer
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Reading DBConnectionLayer node..." );
            if( pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbconnectionlayer" ) != null )
            {
                String vName = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbconnectionlayer/@name" );
                String vClass = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbconnectionlayer/@class" );
                // The cast is to the DBConnectionLayer interface. The reference is stored in the
                // field because start, getDBConnectionLayer and shutdown all need it later.
                mDBConnectionLayer = (DBConnectionLayer) getBeanFactory().createBean(
                    vName,
                    vClass,
                    DBConnectionLayer.class,
                    true );
                // selectSingleNode returns null when there is no parameters child, and that null
                // is passed to init unchanged.
                Node vConfig = pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbconnectionlayer/parameters" );
                mDBConnectionLayer.init( vConfig );
                // Because pDocument has the static type Document, this calls the Document
                // overload, which AbstractDBConnectionLayer implements. That overload validates
                // the root, loads retries, diagnostics, drivers, pools and aliases, and then calls
                // the subclass initConfig.
                mDBConnectionLayer.init( pDocument );
            }

            // Configure our DBDataCache
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Reading DBDataCache node..." );
            // The cache, integrity check, query, transaction and stored procedure layers each
            // follow the same pattern: if the section exists, create the bean from its name and
            // class attributes, then call init with its parameters node. None of them is held in a
            // field.
            if( pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbdatacache" ) != null )
            {
                String vName = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbdatacache/@name" );
                String vClass = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbdatacache/@class" );
                DBDataCache vDBDataCache = (DBDataCache) getBeanFactory().createBean(
                    vName,
                    vClass,
                    DBDataCache.class,
                    true );
                Node vConfig = pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbdatacache/parameters" );
                vDBDataCache.init( vConfig );
            }

            // Configure our QLIntegrityCheck
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Reading QLIntegrityCheck node..." );
            if( pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/qlintegritycheck" ) != null )
            {
                String vName = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/qlintegritycheck/@name" );
                String vClass = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/qlintegritycheck/@class" );
                QLIntegrityCheck vQLIntegrityCheck = (QLIntegrityCheck) getBeanFactory().createBean(
                    vName,
                    vClass,
                    QLIntegrityCheck.class,
                    true );
                Node vConfig = pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/qlintegritycheck/parameters" );
                vQLIntegrityCheck.init( vConfig );
            }

            // Configure our QueryLayer
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Reading QueryLayer node..." );
            if( pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/querylayer" ) != null )
            {
                String vName = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/querylayer/@name" );
                String vClass = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/querylayer/@class" );
                QueryLayer vQueryLayer = (QueryLayer) getBeanFactory().createBean(
                    vName,
                    vClass,
                    QueryLayer.class,
                    true );
                Node vConfig = pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/querylayer/parameters" );
                vQueryLayer.init( vConfig );
            }

            // Configure our TransactionLayer
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Reading TransactionLayer node..." );
            if( pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/transactionlayer" ) != null )
            {
                String vName = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/transactionlayer/@name" );
                String vClass = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/transactionlayer/@class" );
                TransactionLayer vTransactionLayer = (TransactionLayer) getBeanFactory().createBean(
                    vName,
                    vClass,
                    TransactionLayer.class,
                    true );
                Node vConfig = pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/transactionlayer/parameters" );
                vTransactionLayer.init( vConfig );
            }

            // Configure our StoredProcLayer
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Reading StoredProcLayer node..." );
            if( pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/storedproclayer" ) != null )
            {
                String vName = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/storedproclayer/@name" );
                String vClass = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/storedproclayer/@class" );
                StoredProcLayer vStoredProcLayer = (StoredProcLayer) getBeanFactory().createBean(
                    vName,
                    vClass,
                    StoredProcLayer.class,
                    true );
                Node vConfig = pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/storedproclayer/parameters" );
                vStoredProcLayer.init( vConfig );
            }

            // Configure our DBLayer
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Reading DBLayer node..." );
            // The DBLayer bean is initialised through initDBLayer rather than init, again with its
            // parameters node, which may be null.
            if( pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/db_layer" ) != null )
            {
                String vName = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/db_layer/@name" );
                String vClass = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/db_layer/@class" );
                DBLayer vDBLayer = (DBLayer) getBeanFactory().createBean(
                    vName,
                    vClass,
                    DBLayer.class,
                    true );
                Node vConfig = pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/db_layer/parameters" );
                vDBLayer.initDBLayer( vConfig );
            }

            // Configure our DBMSIndependentVendor nodes
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Reading DBMSIndependentVendor node..." );
            // Vendor entries are the dbms children of this section, and each one is created and
            // initialised with initIV in document order.
            if( pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbmsindependentvendor" ) != null )
            {
                // The count of dbms children is taken first, so that each entry can be addressed
                // by a 1-based XPath position.
                int vCnt = Utils.getInt( pDocument.valueOf( "count(/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbmsindependentvendor/dbms)" ) );
                List vDBMSIndependentVendors = new ArrayList();
                // XPath positions start at 1, so the loop runs from 1 to vCnt inclusive; with two
                // dbms children it reads dbms[1] and then dbms[2].
                for( int i=1; i<=vCnt; i++ )
                {
                    String vName = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbmsindependentvendor/dbms[" + i + "]/@name" );
                    String vClass = pDocument.valueOf( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbmsindependentvendor/dbms[" + i + "]/@class" );
                    DBMSIndependentVendor vDBMSIndependentVendor = (DBMSIndependentVendor) getBeanFactory().createBean(
                        vName,
                        vClass,
                        DBMSIndependentVendor.class,
                        true );
                    // Each vendor reads only the parameters node under its own dbms element,
                    // selected by the same position as its name and class.
                    Node vConfig = pDocument.selectSingleNode( "/" + XML_DOCUMENT_NAME + "/dblayer-framework/dbmsindependentvendor/dbms[" + i + "]/parameters" );
                    vDBMSIndependentVendor.initIV( vConfig );
                    vDBMSIndependentVendors.add( vDBMSIndependentVendor );
                }
            }

            // Start up our DBConnectionLayer
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Starting DBLayerConfiguration...." );
            // This step needs the dbconnectionlayer section to have been present. Otherwise the
            // field is still null here, and the failure reaches the catch below as a
            // ConfigurationException.
            mDBConnectionLayer.start();

            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Starting DBLayerConfiguration...." );

            // Log our "alive" message
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Completed DBLayerConfiguration initialisation" );
        }
        catch( Exception ex )
        {
            // The cause's message is kept in the new message, and the original exception is
            // attached as the cause.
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
     * Method getDBConnectionLayer
     *
     * @return The configured DBConnectionLayer for the application
     */
    public DBConnectionLayer getDBConnectionLayer()
    {
        // Returns null if the document had no dbconnectionlayer section or if initConfig has not
        // completed the connection-layer step.
        return mDBConnectionLayer;
    }

    // Inherited
    protected void setDocumentName()
    {
        // The name set here is the same value used as the root in every XPath of initConfig.
        mDocumentName = XML_DOCUMENT_NAME;
    }

    // Inherited
    public void shutdown()
    {
        // Shut down database connections
        try
        {
            // The inner finally makes super.shutdown run even when stopping the connection layer
            // throws. In that case the "shut down" info message is skipped and control goes to the
            // outer catch.
            try
            {
                // The null check covers a configuration that had no connection layer section, or
                // an initConfig that failed before creating it.
                if( mDBConnectionLayer != null )
                    mDBConnectionLayer.stop();
            }
            finally
            {
                super.shutdown();
            }
            BasicLogger.getBasicLogger().info(
                mLogger,
                LMS.OWNER_DBLAYER,
                "DBLayer v" + DBLayerConstants.DBLAYER_VERSION + " shut down." );
        }
        catch( Exception ex )
        {
            // A failure while stopping the connection layer is logged here after super.shutdown
            // has run.
            BasicLogger.getBasicLogger().error(
                mLogger,
                LMS.OWNER_DBLAYER,
                "Could not shut down DBConnectionLayer: " + ex.getMessage() );
        }
    }
}
