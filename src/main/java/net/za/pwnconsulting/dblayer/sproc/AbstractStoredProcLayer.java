package net.za.pwnconsulting.dblayer.sproc;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;

/**
 * The DBLayer bean base of a stored procedure layer.
 */
public abstract class AbstractStoredProcLayer extends AbstractBaseDBLayerConfiguration implements StoredProcLayer
{
}
