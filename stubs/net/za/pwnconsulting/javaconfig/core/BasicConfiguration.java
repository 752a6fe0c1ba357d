/* Stand-in for the javaconfig hosting framework, which is not served by any registry: the J2EE application document (j2ee-app XML) that points to the other configuration files. */
package net.za.pwnconsulting.javaconfig.core;

import java.io.File;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Loads the J2EE application document and answers XPath lookups on it.
 */
public class BasicConfiguration
{
    private final Document mDocument;

    /**
     * Loads the document from the class path, else from the file system.
     *
     * @param pResourcePath The path of the document
     * @throws ConfigurationException If the document cannot be found or read
     */
    public BasicConfiguration(String pResourcePath) throws ConfigurationException
    {
        mDocument = readDocument(getClass(), pResourcePath);
    }

    /**
     * @param pXPath The XPath to select
     * @return The first node that matches
     * @throws ConfigurationException If no node matches
     */
    public Node getSpecificNode(String pXPath) throws ConfigurationException
    {
        Node vNode = mDocument.selectSingleNode(pXPath);
        if (vNode == null)
            throw new ConfigurationException("Nothing matches [" + pXPath + "] in the J2EE application document");
        return vNode;
    }

    /**
     * Reads an XML document from the class path (relative to pAnchor), else from the file system.
     */
    static Document readDocument(Class pAnchor, String pPath) throws ConfigurationException
    {
        if (pPath == null || pPath.trim().length() == 0)
            throw new ConfigurationException("No XML document path was given");
        String vPath = pPath.trim();
        try
        {
            SAXReader vReader = new SAXReader();
            InputStream vIn = pAnchor.getResourceAsStream(vPath);
            if (vIn != null)
            {
                try
                {
                    return vReader.read(vIn);
                }
                finally
                {
                    vIn.close();
                }
            }
            File vFile = new File(vPath);
            if (!vFile.isFile())
                throw new ConfigurationException("The XML document [" + vPath + "] was found neither on the class path nor on the file system");
            return vReader.read(vFile);
        }
        catch (DocumentException | java.io.IOException ex)
        {
            throw new ConfigurationException("Could not read the XML document [" + vPath + "]: " + ex.getMessage(), ex);
        }
    }
}
