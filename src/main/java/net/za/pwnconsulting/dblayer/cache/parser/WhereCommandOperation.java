package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.za.pwnconsulting.javaconfig.beans.CoercionException;
import net.za.pwnconsulting.javaconfig.beans.Coercions;
import net.za.pwnconsulting.javaconfig.utils.IntelligentStringTokenizer;
import net.za.pwnconsulting.javaconfig.utils.Pair;

public class WhereCommandOperation {
   private Pair  mFieldName;
   private Pair  mValue;
   private int   mOperation;
   private boolean mNegatedLogic;
   private String mDateFormat, mTimeFormat;
   private int mDepth;
   
   // Operations
   public static final int OP_EQUALS = 0;
   public static final int OP_LESS = 1;
   public static final int OP_GREATER = 2;
   public static final int OP_LESSEQUALS = 3;
   public static final int OP_GREATEREQUALS = 4;
   public static final int OP_LIKE = 5;
   public static final int OP_IS = 6;
   public static final int OP_BETWEEN = 7;
   public static final int OP_IN = 8;
   
   /**
    * Constructs a simple WHERE command operation which can be applied to the cache
    * @param pFieldName The name of the field. Can be specified with the table name as 
    *                   <tablename>.<fieldname> or not specified
    * @param pValue The value of the field. The value is compared to the field based on the operation
    * @param pOperation The operation used to compare the value to the value of the field
    * @param pNegatedLogic Specifies whether the result is negated (true) or not (false)
    * @param pDateFormat The date format used to convert the String value for operations
    *                    on fields which contain date objects
    * @param pTimeFormat The time format used to convert the String value for operations
    *                    on fields which contain date objects                    
    */
   public WhereCommandOperation(String pFieldName, String pValue, int pOperation, boolean pNegatedLogic,
                                String pDateFormat, String pTimeFormat) {
      // Quoted dots do not split the name. "t.f" becomes (t, f) and "f" becomes (null, f). An
      // empty name leaves mFieldName null, which makes applyCommandOperation fail on non-empty
      // data. Tokens after the second are ignored.
      IntelligentStringTokenizer vST = new IntelligentStringTokenizer(pFieldName, ".", "'\"", "'\"");
      String  vToken1 = null, vToken2 = null;
      if (vST.hasMoreTokens()) {
         vToken1 = vST.nextToken();
         if (vST.hasMoreTokens()) {
            vToken2 = vST.nextToken();
            mFieldName = new Pair(vToken1, vToken2);
         }else {
            mFieldName = new Pair(null, vToken1);
         }
      }else {
         mFieldName = null;
      }
      // The value never carries a table name, so its left side is always null.
      mValue = new Pair(null, pValue);
      mOperation = pOperation;
      mNegatedLogic = pNegatedLogic;
      mDateFormat = pDateFormat;
      mTimeFormat = pTimeFormat;
   }
   
   public WhereCommandOperation(String pFieldName, String pValue, String pOperation, boolean pNegatedLogic,
                                String pDateFormat, String pTimeFormat, int pDepth) {
      // The operation starts as -1 and stays -1 when the operator string matches none of the cases
      // below.
      this(pFieldName, pValue, -1, pNegatedLogic, pDateFormat, pTimeFormat);
      if (pOperation.equalsIgnoreCase("=")) {
         mOperation = OP_EQUALS;
      }else if (pOperation.equalsIgnoreCase("<>") || pOperation.equalsIgnoreCase("!=")) {
         mOperation = OP_EQUALS;
         mNegatedLogic = true;   
      }else if (pOperation.equalsIgnoreCase("<")) {
         mOperation = OP_LESS;
      }else if (pOperation.equalsIgnoreCase("<=")) {
         mOperation = OP_LESSEQUALS;
      }else if (pOperation.equalsIgnoreCase(">")) {
         mOperation = OP_GREATER;
      }else if (pOperation.equalsIgnoreCase(">=")) {
         mOperation = OP_GREATEREQUALS;
      }else if (pOperation.equalsIgnoreCase("LIKE")) {
         mOperation = OP_LIKE;
      }else if (pOperation.equalsIgnoreCase("IS")) {
         mOperation = OP_IS;
      }else if (pOperation.equalsIgnoreCase("BETWEEN")) {
         mOperation = OP_BETWEEN;
      }else if (pOperation.equalsIgnoreCase("IN")) {
         mOperation = OP_IN;
      }
      mDepth = pDepth;
   }
   
   /**
    * Retrieves the field name as a Pair where the left pair
    * is a <tablename>, which can be <code>null</code>. The 
    * right value of the Pair is a String containing the field name.
    * @return Pair Containing the field name
    */
   public Pair getFieldName() {
      return mFieldName;
   }
   
   /**
    * Retrieves the value as a Pair where the left pair
    * is a <tablename>, which can be <code>null</code>. The 
    * right value of the Pair is a String containing the value.
    * @return Pair Containing the value
    */
   public Pair getValue() {
      return mValue;
   }
   
   /**
    * Retrieves the operation to perform as defined by
    * one of the custom operations (<code>OP_*</code>)
    * @return int The operation constant (one of <code>OP_*</code>)
    */
   public int getOperation() {
      return mOperation;
   }
   
   /**
    * Retrieves whether logic is negated or not
    * @return <code>true</code> if logic is negated, <code>false</code> 
    * otherwise
    */
   public boolean isNegatedLogic() {
      return mNegatedLogic;
   }
   
   /**
    * Retrieves the depth of the where operation
    * @return int The depth of the where operation
    */
   public int getDepth() {
      return mDepth;
   }
   
   /**
    * Applies the command operation to the cache. The cache
    * values are only filtered to conform to this command's
    * constraints. The cache is not permanently changed by this
    * command, but a copy of the relevant values are inserted into
    * a new cache data object.
    * @param pData The cache containing the data. The outer <code>Map</code> object is
    *              a collection of table name to data objects. The data objects represent
    *              a list of rows which are <code>Map</code>s containing the field
    *              names as keys and the row values as values.
    * @param pFromTables The tables worked on. The values are strings of table names.
    * @param pJoinType The join type used when retrieving the data, as {@link FromTable} holds it:
    *                  0 none, 1 inner, 2 left, 3 right, 4 full.
    * @return Map The object containing the filtered list of rows as 
    * specified by this {@link WhereCommandOperation}. Although the data
    * returned <em>may</em> be a reference to the original data object,
    * it should be treated as copy.
    * @throws InvalidOrUnsupportedSQLSyntaxException There is an error
    * in the SQL Statement 
    */
   @SuppressWarnings("unchecked")
   public Map applyCommandOperation(Map pData, List pFromTables, int pJoinType) throws InvalidOrUnsupportedSQLSyntaxException {
      // An input with no rows in any table gives an empty map. Such a map has no table keys at
      // all, not tables with empty row lists.
      if (isEmpty(pData)) {
         return new HashMap();
      }
      // The field must exist in at least one table. This is checked against the first row of each
      // table only.
      if (!isField((String)mFieldName.getValue2(), pData)) {
         throw new InvalidOrUnsupportedSQLSyntaxException("The field [" + mFieldName.getValue2() + "] does not exist in " +
                                                          "the list of tables cached");
      }
      try {
         Iterator vI;
         // Create the new filtered list
         Map vFiltered = new HashMap();
         vI = pData.keySet().iterator();
         // Create the new data to fill
         while (vI.hasNext()) {
            String  vTableName = (String)vI.next();
            List vData = (List)pData.get(vTableName);
            List vFilteredData = new ArrayList();
            // Without a join (0), tables that don't contain the field are left out
            if (!hasField((String)mFieldName.getValue2(), vData) && pJoinType == 0)
               continue;
            // Only join type 0 is evaluated. Any other join type throws, but only after skipping
            // is decided on a table that lacks the field.
            if (pJoinType == 0) {
               for (int i = 0; i < vData.size(); i++) {
                  Map vEntry = (Map)vData.get(i);
                  String  vNextToken;
                  StringTokenizer vST;
                  switch (mOperation) {
                     case OP_BETWEEN:
                        String  vLowerBound = null, vUpperBound = null;
                        // The value is split on whitespace, so it must take the form "<low> AND
                        // <high>" with no spaces inside either bound. A missing AND token is
                        // accepted as long as two bounds are present.
                        vST = new StringTokenizer((String)mValue.getValue2());
                        if (vST.hasMoreTokens()) {
                           vLowerBound = vST.nextToken();
                        }
                        if (vST.hasMoreTokens()) {
                           if (!vST.nextToken().toUpperCase().equals("AND")) {
                              throw new InvalidOrUnsupportedSQLSyntaxException("Could not compare the field value to the BETWEEN clause " +
                                                                               "as it contains invalid syntax [" + mValue.getValue2() + "]");
                           }
                        }
                        if (vST.hasMoreTokens()) {
                           vUpperBound = vST.nextToken();
                        }
                        if (vLowerBound == null || vUpperBound == null) {
                           throw new InvalidOrUnsupportedSQLSyntaxException("Could not compare the field value to the BETWEEN clause " +
                                "as it contains invalid syntax [" + mValue.getValue2() + "]");
                        }
                        if (isField(vLowerBound, pData) || isField(vUpperBound, pData)) {
                           throw new InvalidOrUnsupportedSQLSyntaxException("Although the join syntax is correctly parsed in this version, " +
                                                                            "it is not yet supported to perform operations on fields");
                        }
                        if (vEntry.get(mFieldName.getValue2()) instanceof String || vEntry.get(mFieldName.getValue2()) instanceof Date) {
                           vLowerBound = unescapeString(vLowerBound);
                           vUpperBound = unescapeString(vUpperBound);
                        }
                        // Each bound is checked separately and the two results are combined below.
                        // With negated logic each result already comes back from performOperation
                        // as a plain comparison, because negation is applied only inside EQUALS,
                        // LIKE and IS.
                        boolean vRes1 = performOperation(vEntry.get(mFieldName.getValue2()), vLowerBound, OP_GREATEREQUALS, mNegatedLogic);
                        boolean vRes2 = performOperation(vEntry.get(mFieldName.getValue2()), vUpperBound, OP_LESSEQUALS, mNegatedLogic);
                        // Both bounds must hold; with negated logic not both, and a null field never matches
                        if (mNegatedLogic) {
                           if (vEntry.get(mFieldName.getValue2()) != null && !(vRes1 && vRes2)) {
                              vFilteredData.add(vEntry);
                           }
                        }else {
                           if (vRes1 && vRes2) {
                              vFilteredData.add(vEntry);
                           }
                        }
                        break;
                     case OP_IN:
                        List vValues = new ArrayList();
                        // The IN list is split on commas and each item is trimmed. A quoted item
                        // that contains a comma is split apart.
                        vST = new StringTokenizer((String)mValue.getValue2(), ",");
                        while (vST.hasMoreTokens()) {
                           vNextToken = vST.nextToken().trim();
                           // Quotes are stripped only when the field in the current row holds a
                           // String or a Date.
                           if (vEntry.get(mFieldName.getValue2()) instanceof String || vEntry.get(mFieldName.getValue2()) instanceof Date) {
                              vNextToken = unescapeString(vNextToken);
                           }
                           vValues.add(vNextToken);
                        }
                        boolean vFound = false;
                        for (int z = 0; z < vValues.size(); z++) {
                           if (isField((String)vValues.get(z), pData)) {
                              throw new InvalidOrUnsupportedSQLSyntaxException("Although the join syntax is correctly parsed in this version, " +
                                                                               "it is not yet supported to perform operations on fields");
                           }
                           // Without negation, any single equal item is a match. With negation,
                           // every item must compare unequal, and the first equal item rejects the
                           // row. Because the negated performOperation returns true for unequal
                           // items, vFound is cleared as soon as one item is equal. An empty list
                           // never matches.
                           if (performOperation(vEntry.get(mFieldName.getValue2()), (String)vValues.get(z), OP_EQUALS, mNegatedLogic)) {
                              vFound = true;
                              if (!mNegatedLogic) {
                                 break;
                              }
                           }else if (mNegatedLogic) {
                              vFound = false;
                              break;
                           }
                        }
                        if (vFound) {
                           vFilteredData.add(vEntry);
                        }
                        break;
                     default:
                        // A value that equals the name of a cached column is treated as a field
                        // reference and rejected. This happens even when the value was meant as a
                        // literal.
                        if (isField((String)mValue.getValue2(), pData)) {
                           throw new InvalidOrUnsupportedSQLSyntaxException("Although the join syntax is correctly parsed in this version, " +
                                                                            "it is not yet supported to perform operations on fields");
                        }
                        if (performOperation(vEntry.get(mFieldName.getValue2()), (String)mValue.getValue2(), mOperation, mNegatedLogic)) {
                           vFilteredData.add(vEntry);
                        }
                  }
               }
            }else {
               throw new InvalidOrUnsupportedSQLSyntaxException("Although the join syntax is correctly parsed in this version, " +
                                                                "it is not yet supported to perform operations on fields");
            }
            // Every table that was kept appears in the result, even when none of its rows matched.
            vFiltered.put(vTableName, vFilteredData);
         }
         return vFiltered;
      }catch (CoercionException e) {
         throw new InvalidOrUnsupportedSQLSyntaxException("Could not convert value to the type of the specified field: " + e.getMessage(), e);
      }catch (UncomparableObjectException e) {
         throw new InvalidOrUnsupportedSQLSyntaxException("Could not compare the value to the value of the specified field: " + e.getMessage(), e);         
      }
   }
   
   @SuppressWarnings({ "rawtypes", "unchecked" })
   private boolean isEmpty(Map pData) {
      Iterator vI = pData.keySet().iterator();
      while (vI.hasNext()) {
         List vTableData = (List)pData.get(vI.next());
         // If this table contains data
         // return false
         if (vTableData.size() > 0)
            return false;
      }
      // Nothing in the entire data set
      // return true
      return true;
   }
   
   // Returns true if the specified value exists as a field in the list of tables cached
   // otherwise returns false
   @SuppressWarnings({ "rawtypes", "unchecked" })
   private boolean isField(String pValue, Map pData) {
      Iterator vI = pData.keySet().iterator();
      while (vI.hasNext()) {
         List vData = (List)pData.get(vI.next());
         if (hasField(pValue, vData)) {
            return true;
         }
      }
      return false;
   }

   @SuppressWarnings({ "rawtypes" })
   private boolean hasField(String pFieldName, List pData) {
      // The columns are taken from the first row alone. An empty table therefore never has the
      // field, and later rows are assumed to share the first row's keys.
      if (pData.size() <= 0)
         return false;
      Map vData = (Map)pData.get(0); 
      Iterator vI = vData.keySet().iterator();
      while (vI.hasNext()) {
         String  vColumnName = (String)vI.next();
         if (vColumnName.equals(pFieldName)) {
            return true;
         }
      }
      return false;
   }
   
   // Performs the custom operation on the strings as if they were
   // of the data type of pValue1
   @SuppressWarnings("unchecked")
   private boolean performOperation(Object pValue1, String pValue2, int pOperation, boolean pNegatedLogic) throws CoercionException, UncomparableObjectException, InvalidOrUnsupportedSQLSyntaxException {
      // A null field value only matches IS: IS null matches, and IS NOT null does not. Every other
      // operation on a null field is false, even when negated.
      if (pValue1 == null) {
         if (pOperation == OP_IS && pNegatedLogic) {
            return !pValue2.trim().equals("null");
         }else if (pOperation == OP_IS && !pNegatedLogic) {
            return pValue2.trim().equals("null");
         }else {
            return false;
         }
      }
      // A literal "null" on the right makes every non-null field value a non-match, or a match
      // under negated logic, whatever the operation.
      if (pValue2.trim().equals("null"))
         return pNegatedLogic;
      // If the type is bool and the values are equal
      if (pValue1 instanceof Boolean) {
         // Equal booleans return at once. Unequal ones fall through to the Comparable path and are
         // compared again after coercion.
         if (((Boolean)pValue1).booleanValue() == Boolean.valueOf(pValue2).booleanValue()) {
            if (pNegatedLogic)
               return false;
            else
               return true;
         }
      }
      // Otherwise
      if (!Comparable.class.isAssignableFrom(pValue1.getClass())) {
         throw new UncomparableObjectException("The object [" + pValue1.getClass().getName() + "] " +
                                               "does not implement the Comparable interface");
      }
      Comparable vValue1 = (Comparable)pValue1;
      String vParsedValue2 = pValue2;
      if (pValue1 instanceof String || pValue1 instanceof Date) {
         vParsedValue2 = unescapeString(vParsedValue2);
      }
      // Only the date format reaches the coercion; mTimeFormat is stored but never passed on.
      Coercions vC = new Coercions(mDateFormat);
      Object vValue2 = vC.coerceString(vParsedValue2, pValue1.getClass());
      // vRes is taken as the field value compared to the literal. A positive result means the
      // field is greater than the literal.
      int vRes = vValue1.compareTo(vValue2);
      switch (pOperation) {
         case OP_EQUALS:
            if (pNegatedLogic) {
               if (vRes == 0)
                  return false;
               else
                  return true;
            }else {
               if (vRes == 0)
                  return true;
               else
                  return false;
            }
         // Negated logic is applied only to EQUALS, LIKE and IS here. BETWEEN handles negation in
         // its caller by negating the two results combined with AND.
         case OP_GREATER:
            if (vRes > 0)
               return true;
            else
               return false;
         case OP_LESS:
            if (vRes < 0)
               return true;
            else
               return false;
         case OP_GREATEREQUALS:
            if (vRes >= 0)
               return true;
            else
               return false;
         case OP_LESSEQUALS:
            if (vRes <= 0)
               return true;
            else
               return false;
         case OP_LIKE:
            if (!(pValue1 instanceof String)) {
               throw new UncomparableObjectException("Can not perform the LIKE operation on data of type [" +
                                                     pValue1.getClass().getName() + "]");
            }
            String vValue = (String)pValue1;
            int vResult = -2;
            // Only a leading and/or trailing % is recognised, read from the pattern without its
            // quotes. "%abc%" becomes a substring search, "%abc" an endsWith test and "abc%" a
            // startsWith test; a lone "%" matches every value, and a pattern with no % must equal it.
            if (vParsedValue2.length() > 1 && vParsedValue2.startsWith("%") && vParsedValue2.endsWith("%")) {
               vResult = vValue.indexOf(vParsedValue2.substring(1, vParsedValue2.length() - 1));
            }else if (vParsedValue2.startsWith("%")) {
               vResult = vValue.endsWith(vParsedValue2.substring(1))?0:-1;
            }else if (vParsedValue2.endsWith("%")) {
               vResult = vValue.startsWith(vParsedValue2.substring(0, vParsedValue2.length() - 1))?0:-1;
            }else {
               vResult = vValue.equals(vParsedValue2)?0:-1;
            }
            if (pNegatedLogic) {
               if (vResult == -1) // no match
                  return true;
               else
                  return false;
            }else {
               if (vResult == -1)
                  return false;
               else
                  return true;
            }
         // This is reached only when both sides are non-null, so IS matches only when it is
         // negated.
         case OP_IS:
            if (pNegatedLogic)
               return true;
            else
               return false;
      }
      // Operations without a case here, including the -1 left by an unrecognised operator string,
      // end up as a syntax exception.
      throw new InvalidOrUnsupportedSQLSyntaxException("Could not compare value of type [" + pValue1.getClass().getName() + "] with "
              + "value [" + pValue2 + "] using operation [" + pOperation + "] as the operation [" + pOperation + "] is unknown");
   }
   
   // If the string is escaped, it is un-escaped and returned
   // if not, the string is returned unchanged
   private String unescapeString(String pString) {
      // Only one matching outer pair of single or double quotes is removed. Quotes inside the
      // string are left as they are.
      if ((pString.startsWith("'") && pString.endsWith("'")) ||
          (pString.startsWith("\"") && pString.endsWith("\"")))
      {
         return pString.substring(1, pString.length() - 1);
      }
      return pString;
   }
}
