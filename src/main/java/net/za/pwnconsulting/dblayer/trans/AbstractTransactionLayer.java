package net.za.pwnconsulting.dblayer.trans;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;

/**
 * The DBLayer bean base of a transaction layer.
 */
public abstract class AbstractTransactionLayer extends AbstractBaseDBLayerConfiguration implements TransactionLayer
{
}
