package net.za.pwnconsulting.dblayer.cache;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;

/**
 * Base class of the DBLayer data caches: a configurable DBLayer bean that
 * implements {@link DBDataCache}.
 */
public abstract class AbstractDBDataCache
    extends AbstractBaseDBLayerConfiguration
    implements DBDataCache
{
}
