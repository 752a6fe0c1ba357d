package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parsed WHERE condition: its operands ({@link WhereCommandOperation}) and
 * the AND / OR connectives between them. Brackets are not stored as such:
 * each operand keeps the bracket depth that applies to it, and each
 * connective the depth that follows the operand before it. AND binds tighter
 * than OR.
 */
public class WhereCommand
{

    /** Marks a bracket in the rebuilt expression */
    private static final String OPEN = "(", CLOSE = ")";

    /** The operands ({@link WhereCommandOperation}) in the order written */
    private List mOperands = new ArrayList();
    /** The connectives (Strings) between the operands */
    private List mConnectives = new ArrayList();
    /** The bracket depth (Integer) after the operand before each connective */
    private List mConnectiveDepths = new ArrayList();


    /**
     * Adds the next operand.
     * @param pOperand the operand
     */
    public void addWhereCommandOperand( WhereCommandOperation pOperand )
    {
        // Operands must be added in written order, alternating with connectives: n operands need
        // n-1 connectives.
        mOperands.add( pOperand );
    }


    /**
     * Adds the connective that follows the last operand added.
     * @param pConnective AND or OR
     * @param pDepth the bracket depth after the last operand added
     */
    public void addWhereCommandOperation( String pConnective, int pDepth )
    {
        // pDepth is the depth after any brackets closing behind the last operand; its difference
        // from that operand's depth is the number of brackets that close there.
        mConnectives.add( pConnective );
        mConnectiveDepths.add( Integer.valueOf(pDepth) );
    }


    /**
     * Filters the rows of one table by this condition.
     * @param pTableAlias the alias of the table the rows come from
     * @param pRows the rows (Maps of column name to value)
     * @param pFromTables the FROM entries of the select
     * @return the rows that meet the condition, in their original order
     * @throws InvalidOrUnsupportedSQLSyntaxException when the condition cannot be evaluated
     */
    public List applyWhereCommand( String pTableAlias, List pRows, List pFromTables )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        // An empty condition, or a connective count other than operands minus one, cannot be
        // rebuilt.
        if( mOperands.isEmpty() || mConnectives.size() != mOperands.size()-1 )
            throw new InvalidOrUnsupportedSQLSyntaxException( "Incomplete WHERE condition" );

        // Rebuild the bracketed expression: "(" and ")" markers, operand indexes (Integer) and
        // the connectives upper-cased.
        final List vTokens = new ArrayList();
        for( int i=0; i<mOperands.size(); i++ )
        {
            final int vDepth = ((WhereCommandOperation)mOperands.get(i)).getDepth();
            // Brackets opening before operand i are its depth minus the depth after the previous
            // operand. Brackets closing after it are its depth minus the next connective's depth,
            // or its whole depth for the last operand. For "(a AND b) OR c", depths a=1, b=1, c=0
            // with AND at 1 and OR at 0 give "( 0 AND 1 ) OR 2".
            final int vOpen = vDepth - (i == 0 ? 0 : ((Integer)mConnectiveDepths.get(i-1)).intValue());
            final int vClose = vDepth - (i == mConnectives.size() ? 0 : ((Integer)mConnectiveDepths.get(i)).intValue());

            // A negative count means an operand is shallower than the connective before it, or
            // deeper ones are missing, so the brackets cannot match.
            if( vOpen < 0 || vClose < 0 )
                throw new InvalidOrUnsupportedSQLSyntaxException( "Unbalanced brackets in the WHERE condition" );

            vTokens.addAll( Collections.nCopies(vOpen, OPEN) );
            vTokens.add( Integer.valueOf(i) );
            vTokens.addAll( Collections.nCopies(vClose, CLOSE) );

            if( i < mConnectives.size() )
            {
                final String vConnective = ((String)mConnectives.get(i)).toUpperCase();
                if( !vConnective.equals("AND") && !vConnective.equals("OR") )
                    throw new InvalidOrUnsupportedSQLSyntaxException( "Unsupported connective [" + mConnectives.get(i) + "] in the WHERE condition" );
                vTokens.add( vConnective );
            }
        }

        final Map vData = new HashMap();
        vData.put( pTableAlias, pRows );
        final int[] vPos = { 0 };
        // vPos is a one-element array, so the recursive evaluators share and advance one position.
        final List vRes = evaluateOr( vTokens, vPos, vData, pTableAlias, pFromTables );

        // Leftover tokens mean the evaluation stopped early, e.g. at a close bracket with no open
        // one.
        if( vPos[0] != vTokens.size() )
            throw new InvalidOrUnsupportedSQLSyntaxException( "Unbalanced brackets in the WHERE condition" );

        return vRes;
    }


    /**
     * Evaluates "term (OR term)*" from pPos on: the left rows, then the right rows not yet in.
     */
    private List evaluateOr( List pTokens, int[] pPos, Map pData, String pTableAlias, List pFromTables )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        // OR gives the left rows first, then the right rows not yet present, in their order; rows
        // are compared by identity.
        List vRes = evaluateAnd( pTokens, pPos, pData, pTableAlias, pFromTables );

        while( pPos[0] < pTokens.size() && "OR".equals(pTokens.get(pPos[0])) )
        {
            pPos[0]++;
            final List vRight = evaluateAnd( pTokens, pPos, pData, pTableAlias, pFromTables );
            final Set vLeftRows = identitySet( vRes );
            // A fresh list is built, so a list returned by an operand is never modified.
            vRes = new ArrayList( vRes );
            for( int i=0; i<vRight.size(); i++ )
                if( !vLeftRows.contains(vRight.get(i)) )
                    vRes.add( vRight.get(i) );
        }
        return vRes;
    }


    /**
     * Evaluates "factor (AND factor)*" from pPos on: the left rows that are also right rows.
     */
    private List evaluateAnd( List pTokens, int[] pPos, Map pData, String pTableAlias, List pFromTables )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        List vRes = evaluateFactor( pTokens, pPos, pData, pTableAlias, pFromTables );

        while( pPos[0] < pTokens.size() && "AND".equals(pTokens.get(pPos[0])) )
        {
            pPos[0]++;
            // AND keeps, in their order, the left rows that the right side also matched.
            final Set vRightRows = identitySet( evaluateFactor(pTokens, pPos, pData, pTableAlias, pFromTables) );
            final List vBoth = new ArrayList();
            for( int i=0; i<vRes.size(); i++ )
                if( vRightRows.contains(vRes.get(i)) )
                    vBoth.add( vRes.get(i) );
            vRes = vBoth;
        }
        return vRes;
    }


    /**
     * Evaluates a bracketed expression or a single operand at pPos.
     */
    private List evaluateFactor( List pTokens, int[] pPos, Map pData, String pTableAlias, List pFromTables )
        throws InvalidOrUnsupportedSQLSyntaxException
    {
        if( pPos[0] >= pTokens.size() )
            throw new InvalidOrUnsupportedSQLSyntaxException( "Incomplete WHERE condition" );

        // The position moves past the token before it is examined, so an opening bracket is
        // consumed here.
        final Object vToken = pTokens.get( pPos[0]++ );

        if( OPEN.equals(vToken) )
        {
            final List vRes = evaluateOr( pTokens, pPos, pData, pTableAlias, pFromTables );
            if( pPos[0] >= pTokens.size() || !CLOSE.equals(pTokens.get(pPos[0]++)) )
                throw new InvalidOrUnsupportedSQLSyntaxException( "Unbalanced brackets in the WHERE condition" );
            return vRes;
        }

        if( !(vToken instanceof Integer) )
            throw new InvalidOrUnsupportedSQLSyntaxException( "Unexpected [" + vToken + "] in the WHERE condition" );

        final WhereCommandOperation vOperand = (WhereCommandOperation)mOperands.get( ((Integer)vToken).intValue() );
        // Each operand is applied to all rows of the table, not to rows left by earlier operands;
        // the connectives then combine the row sets.
        final List vRows = (List)vOperand.applyCommandOperation( pData, pFromTables, 0 ).get( pTableAlias );

        // An operand that returns nothing for the alias matches no rows.
        return vRows == null ? new ArrayList() : vRows;
    }


    /**
     * @return a set of the given rows compared by identity, as distinct rows can hold equal values
     */
    private static Set identitySet( List pRows )
    {
        final Set vSet = Collections.newSetFromMap( new IdentityHashMap() );
        vSet.addAll( pRows );
        return vSet;
    }
}
