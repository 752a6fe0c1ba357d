package net.za.pwnconsulting.dblayer.sproc;

import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;

/**
 * A stored procedure call, e.g. <code>? = call my_func(?)</code> (without the JDBC escape
 * braces), the pool to run it on, and its {@link StoredProcParameter}s in placeholder order.
 */
public class StoredProcCall
{
    private String mStoredProcCall;
    private String mPoolName;
    private XLayerProperties mXLayerProperties;
    /**
     * Starts as an empty list, so a call without parameters needs no setParameters.
     */
    private List mParameters = new ArrayList();

    public StoredProcCall( String pStoredProcCall, String pPoolName, XLayerProperties pXLayerProperties )
    {
        mStoredProcCall = pStoredProcCall;
        mPoolName = pPoolName;
        mXLayerProperties = pXLayerProperties;
    }

    public String getStoredProcCall()
    {
        return mStoredProcCall;
    }

    public String getPoolName()
    {
        return mPoolName;
    }

    public XLayerProperties getXLayerProperties()
    {
        return mXLayerProperties;
    }

    /** The StoredProcParameters, in placeholder order; empty unless set. */
    public List getParameters()
    {
        return mParameters;
    }

    /**
     * Keeps pParameters itself, not a copy; its order must match the placeholders, one
     * StoredProcParameter each.
     */
    public void setParameters( List pParameters )
    {
        mParameters = pParameters;
    }
}
