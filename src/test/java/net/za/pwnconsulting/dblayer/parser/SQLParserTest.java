package net.za.pwnconsulting.dblayer.parser;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

public class SQLParserTest extends TestCase
{
    public SQLParserTest(String s)
    {
        super(s);
    }
    
    /**
     * SQLParser finds its integrity check in the DBLayer of the application added last, so the
     * "Test" application must be added before SQLParser is first touched.
     */
    protected void setUp()
    {
        new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml",
                                                                                      "Test");
    }
    
    public void testValidNoParamsSQL() throws SQLParserException, IntegrityViolationException
    {
        String vTestSQL = "select * from table where name = 'Some Name' and surname = '?'";
        String vSQL = SQLParser.parseSQL(vTestSQL, null);
        assertTrue("SQL Generated equals SQL Passed in", vTestSQL.equals(vSQL));
    }
    
    public void testInExpansionNumericSQL() throws SQLParserException, IntegrityViolationException
    {
        String vTestSQL = "select * from something where name = ? and id in ()";
        Object[] vParams = { new Integer(1), new Integer(6), new Integer(3) };
        String vExpectedSQL = "select * from something where name = ? and id in (1,6,3)";
        String vSQL = SQLParser.expandIn(vTestSQL, vParams);
        assertTrue("SQL Generated equals SQL Passed in", vExpectedSQL.equals(vSQL));
    }
    
    public void testInExpansionStringSQL() throws SQLParserException, IntegrityViolationException
    {
        String vTestSQL = "select * from something where name = ? and id in ()";
        Object[] vParams = { "Something", "Anot'her(thing)", "Last thing" };
        String vExpectedSQL = "select * from something where name = ? and id in ('Something','Anot''her(thing)','Last thing')";
        String vSQL = SQLParser.expandIn(vTestSQL, vParams);
        assertTrue("SQL Generated equals SQL Passed in", vExpectedSQL.equals(vSQL));
    }
    
    public void testMaliciousSQL() throws SQLParserException, IntegrityViolationException
    {
        try
        {
            String vTestSQL = "select * from table where name = 'Some 'Name' and surname = '?'";
            SQLParser.parseSQL(vTestSQL, null);
            fail("Malicious SQL was accepted");
        }
        catch (IntegrityViolationException sqle)
        {
            assertTrue("Malicious SQL causes IntegrityViolationException", true);
        }
    }
    
    public void testInvalidNoParamsSQL() throws SQLParserException, IntegrityViolationException
    {
        try
        {
            String vTestSQL = "select * from table where name = 'Some Name' and surname = ? and other_var = '?'";
            Object[] vParams = { "Some Name", "Dummy" };
            SQLParser.parseSQL(vTestSQL, vParams);
            fail("More parameters than placeholders were accepted");
        }
        catch (SQLParserException sqle)
        {
            assertTrue("Placeholder mismatch", true);
        }
    }
    
    public void testValid5ParamsSQL() throws SQLParserException, IntegrityViolationException
    {
        String vTestSQL = "select * from some_table where name = ? and surname = ? and id = ? and address = 'Some? ''address'  and date = ? and value = ?";
        long vTime = new Date().getTime();
        Object[] vParams = { "Some Name", "Some ' Surname", new Integer(5), new Timestamp(vTime), new BigDecimal("100423842387") };
        SimpleDateFormat vSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String vExpectedTestSQL = "select * from some_table where name = 'Some Name' and surname = 'Some '' Surname' and id = 5 and address = 'Some? ''address'  and date = '" + vSDF.format(new Date(vTime)) + "' and value = 1.00423842387E11";
        String vSQL = SQLParser.parseSQL(vTestSQL, vParams);
        assertTrue("SQL Generated equals SQL Passed in expanded [" + vSQL +
                   "] <-> [" + vExpectedTestSQL + "]",
                   vExpectedTestSQL.equals(vSQL));
        
    }
    
    public static Test suite()
    {
        return new TestSuite(SQLParserTest.class);
    }
}
