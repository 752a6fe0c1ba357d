package net.za.pwnconsulting.dblayer.parser;

import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * Checks a substituted SQL statement against SQL injection.
 *
 * @see SQLIntegrityCheck
 */
public interface QLIntegrityCheck
{
    /** Reads the check's parameters (the ParanoiaLevel). */
    void init( Node pConfig ) throws ConfigurationException;

    /**
     * Checks pQuery at pParanoiaLevel; -100 means the configured level.
     *
     * @throws IntegrityViolationException if the statement fails the check
     */
    void checkSQLIntegrity( String pQuery, int pParanoiaLevel ) throws IntegrityViolationException;
}
