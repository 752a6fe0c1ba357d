/* Stand-in for the javaconfig hosting framework, which is not served by any registry: the base of a configuration that loads its own XML document and owns a bean factory. */
package net.za.pwnconsulting.javaconfig.core;

import net.za.pwnconsulting.javaconfig.beans.BeanFactory;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Loads the XML document named by a node and hands it to {@link #initConfig(Document)}.
 */
public abstract class AbstractConfiguration implements Configuration
{
    /** The logger of the concrete configuration */
    protected final Logger mLogger = Logger.getLogger(getClass().getName());

    /** The expected name of the root element, set by {@link #setDocumentName()} */
    protected String mDocumentName;

    /** Created here so that it exists before the subclass constructor runs */
    private final BeanFactory mBeanFactory = new BeanFactory(this);

    /**
     * Loads the document whose path is the text of pNode (class path first, then file system),
     * checks its root element and calls {@link #initConfig(Document)}.
     *
     * @param pNode The node whose text is the document path
     * @throws ConfigurationException If the document is missing, unreadable or of another kind
     */
    public void init(Node pNode) throws ConfigurationException
    {
        if (pNode == null)
            throw new ConfigurationException("No node with the configuration document path was given");
        setDocumentName();
        String vPath = pNode.getText();
        Document vDocument = BasicConfiguration.readDocument(getClass(), vPath);
        String vRootName = vDocument.getRootElement().getName();
        if (!vRootName.equals(mDocumentName))
            throw new ConfigurationException("The XML document [" + vPath + "] has the root element [" + vRootName
                + "] instead of [" + mDocumentName + "]");
        initConfig(vDocument);
    }

    /**
     * Reads the loaded document.
     */
    protected abstract void initConfig(Document pDocument) throws ConfigurationException;

    /**
     * Sets {@link #mDocumentName}.
     */
    protected abstract void setDocumentName();

    /** {@inheritDoc} */
    public BeanFactory getBeanFactory()
    {
        return mBeanFactory;
    }

    /** {@inheritDoc} */
    public void shutdown()
    {
        mLogger.info("Configuration [" + mDocumentName + "] shut down");
    }
}
