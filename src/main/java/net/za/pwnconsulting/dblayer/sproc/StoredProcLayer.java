/*
 * Declares how a stored procedure call is run on a named pool, with failures surfacing as
 * DBStoredProcLayerException.
 */
package net.za.pwnconsulting.dblayer.sproc;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * Executes stored procedure calls.
 *
 * @see StandardStoredProcLayer
 */
public interface StoredProcLayer
{
    /** Reads the layer's parameters. */
    void init( Node pConfig ) throws ConfigurationException;

    /**
     * Returns nothing, so out parameters and result sets are not handed back.
     */
    void executeStoredProcedure( String pStoredProcCall, String pPoolName ) throws DBStoredProcLayerException;

    void executeStoredProcedure( String pStoredProcCall, String pPoolName, XLayerProperties pXLayerProperties ) throws DBStoredProcLayerException;

    /**
     * Pool, XLayerProperties and parameters all come from the StoredProcCall.
     */
    StoredProcResult executeStoredProcedure( StoredProcCall pStoredProcCall ) throws DBStoredProcLayerException;
}
