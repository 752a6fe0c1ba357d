/* Stand-in for the javaconfig hosting framework, which is not served by any registry: the marker type of the encryption bean a DBLayer configuration may name. */
package net.za.pwnconsulting.javaconfig.utils.encryption;

/**
 * Marker type of an encryption bean.
 */
public interface Encryption
{
}
