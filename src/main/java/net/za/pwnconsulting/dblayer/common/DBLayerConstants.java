package net.za.pwnconsulting.dblayer.common;

/**
 * Title:       DBLayerConstants<p>
 * Description: General DBLayer constants<p>
 */

public interface DBLayerConstants
{
    /** The version number of the DBLayer system */
    public static final String DBLAYER_VERSION = "2.3.51";
}
