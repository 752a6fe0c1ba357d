/*
 * Declares how SQL statements and SQLBatches are run as transactions, each batch giving a
 * TransactionResult of per-statement serials, row counts and failed statements, with failures
 * surfacing as DBTransactionLayerException.
 */
package net.za.pwnconsulting.dblayer.trans;

import java.util.List;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * Runs statements and batches of statements as transactions.
 *
 * @see StandardTransactionLayer
 */
public interface TransactionLayer
{
    /** Reads the layer's parameters. */
    void init( Node pConfig ) throws ConfigurationException;

    /**
     * A single statement needs its pool named here, while a batch is passed without one.
     */
    TransactionResult submitTransaction( SQLStatement pSQLStatement, String pPoolName ) throws DBTransactionLayerException;

    TransactionResult submitTransaction( SQLStatement pSQLStatement, String pPoolName, XLayerProperties pXLayerProperties ) throws DBTransactionLayerException;

    TransactionResult submitTransaction( SQLBatch pSQLBatch ) throws DBTransactionLayerException;

    TransactionResult submitTransaction( SQLBatch pSQLBatch, boolean pNonCommitting ) throws DBTransactionLayerException;

    /**
     * A List of batches gives back an array of TransactionResult.
     */
    TransactionResult[] submitTransaction( List pSQLBatches ) throws DBTransactionLayerException;

    /**
     * pSQLFailureEntry is filled with the batch, statement index and statement that failed.
     */
    TransactionResult submitTransaction( SQLBatch pSQLBatch, SQLFailureEntry pSQLFailureEntry ) throws DBTransactionLayerException;

    TransactionResult[] submitTransaction( List pSQLBatches, SQLFailureEntry pSQLFailureEntry ) throws DBTransactionLayerException;
}
