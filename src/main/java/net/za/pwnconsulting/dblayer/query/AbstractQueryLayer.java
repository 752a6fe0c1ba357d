package net.za.pwnconsulting.dblayer.query;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;

/**
 * The DBLayer bean base of a query layer.
 */
public abstract class AbstractQueryLayer extends AbstractBaseDBLayerConfiguration implements QueryLayer
{
}
