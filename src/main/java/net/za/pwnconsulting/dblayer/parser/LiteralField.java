/*
 * Holds a string value unchanged and returns it from both the getter and toString, so it prints
 * exactly as given.
 */
package net.za.pwnconsulting.dblayer.parser;

public class LiteralField
{
    private String mFieldValue;
    
    public LiteralField(String pFieldValue)
    {
        mFieldValue = pFieldValue;
    }
    
    public String getFieldValue()
    {
        return mFieldValue;
    }
    
    public String toString()
    {
        return mFieldValue;
    }
}
