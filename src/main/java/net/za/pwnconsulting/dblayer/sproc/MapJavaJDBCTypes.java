/*
 * Maps a Java value to a java.sql.Types constant by testing its runtime class against a fixed list
 * of wrapper, string, decimal and java.sql date/time classes. A null value maps to Types.NULL, and
 * any class not in the list raises JavaJDBCTypeConversionException.
 */
package net.za.pwnconsulting.dblayer.sproc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class MapJavaJDBCTypes 
{
	/**
	 * Private, so the class cannot be instantiated from outside and is used only through its
	 * static method.
	 */
	private MapJavaJDBCTypes() 
	{
		super();
	}

	/**
	 * This will turn the java type into the sql type
	 * 
	 * @param pObject the value whose java type is mapped
	 * @return the matching java.sql.Types constant
	 * @throws JavaJDBCTypeConversionException
	 */
	public static int getJDBCTypeForJavaType(Object pObject)
		throws JavaJDBCTypeConversionException
	{
		// Null is handled first so the getClass() call in the final throw never receives null.
		if(pObject == null) 
		{
			return Types.NULL;
		} 
		else if(pObject instanceof String) 
		{
			return Types.VARCHAR;
		} 
		else if(pObject instanceof BigDecimal) 
		{
			return Types.NUMERIC;
		} 
		else if (pObject instanceof Boolean) 
		{
			return Types.BIT;
		} 
		else if(pObject instanceof Byte) 
		{
			return Types.TINYINT;
		} 
		else if(pObject instanceof Short) 
		{
			return Types.SMALLINT;
		} 
		else if(pObject instanceof Integer)
		{
			return Types.INTEGER;
		} 
		else if(pObject instanceof Long) 
		{
			return Types.BIGINT;
		} 
		else if(pObject instanceof Float) 
		{
			return Types.REAL;
		} 
		else if(pObject instanceof Double) 
		{
			return Types.DOUBLE;
		} 
		else if(pObject instanceof Date) 
		{
			return Types.DATE;
		} 
		else if(pObject instanceof Time) 
		{
			return Types.TIME;
		} 
		else if(pObject instanceof Timestamp) 
		{
			return Types.TIMESTAMP;
		} 
		
		// Reached for any unlisted class; for example, a plain java.util.Date or a Character is
		// not matched by any branch and ends here.
		throw new JavaJDBCTypeConversionException("Could not find SQL type for Java type [" + pObject.getClass().getName() + "]");
	}
}
