/*
 * Declares how callers run SQL with an Object[] of parameters on the pool named pPoolName, getting
 * back one Object, a List, or rows handed to a callback. Four of the six forms also have an
 * overload taking XLayerProperties.
 */
package net.za.pwnconsulting.dblayer.query;

import java.util.List;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * Runs queries on a pool and hands back their rows.
 *
 * @see StandardQueryLayer
 */
public interface QueryLayer
{
    /** Reads the layer's parameters. */
    void init( Node pConfig ) throws ConfigurationException;

    /**
     * Returns one Object instead of a List.
     */
    Object queryDatabaseScalar( String pSQL, Object[] pParameters, String pPoolName ) throws DBQueryLayerException;

    List queryDatabase( String pSQL, Object[] pParameters, String pPoolName ) throws DBQueryLayerException;

    List queryDatabase( String pSQL, Object[] pParameters, String pPoolName, XLayerProperties pXLayerProperties ) throws DBQueryLayerException;

    /**
     * Same arguments and return type as queryDatabase, as a separate entry point.
     */
    List queryDatabasePrepared( String pSQL, Object[] pParameters, String pPoolName ) throws DBQueryLayerException;

    List queryDatabasePrepared( String pSQL, Object[] pParameters, String pPoolName, XLayerProperties pXLayerProperties ) throws DBQueryLayerException;

    /**
     * pInParameters comes as a second array, separate from pParameters.
     */
    List queryDatabaseUsingIn( String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName ) throws DBQueryLayerException;

    Object queryDatabaseScalarUsingIn( String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName ) throws DBQueryLayerException;

    List queryDatabaseUsingIn( String pSQL, Object[] pParameters, Object[] pInParameters, String pPoolName, XLayerProperties pXLayerProperties ) throws DBQueryLayerException;

    /**
     * Returns nothing: each row goes to pCallback.handleRow, then finalisation is called once
     * after the last.
     */
    void queryDatabaseUsingCallback( String pSQL, Object[] pParameters, String pPoolName, SQLQueryCallback pCallback ) throws DBQueryLayerException;

    void queryDatabaseUsingCallback( String pSQL, Object[] pParameters, String pPoolName, SQLQueryCallback pCallback, XLayerProperties pXLayerProperties ) throws DBQueryLayerException;
}
