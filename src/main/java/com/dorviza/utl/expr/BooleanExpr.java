/*
 * Evaluates boolean expressions built from names, AND, OR and parentheses against a table of
 * name-to-Boolean values. The nested InfixNotation class first rewrites the infix text into
 * space-separated postfix form with an operator stack, giving AND higher precedence than OR. Eval
 * then walks the postfix tokens, pushing each name's value and replacing the top two values with
 * their AND or OR. For example, "A OR B AND C" becomes "A B C AND OR", and with A true, B false
 * and C true it evaluates to true.
 */
package com.dorviza.utl.expr;

import java.util.Hashtable;
import java.util.Stack;

public class BooleanExpr {
    private static final String sAND = "AND";
    private static final String sOR  = "OR";
    private String   iExpr;
    private Stack<Boolean> iStack;

    public BooleanExpr(String pExpr) {
        iExpr  = pExpr;
        iStack = new Stack<Boolean>();
    }

    /**
     * Evaluates this expression. Every member of this expression must exist in <code>pStatusHash</code>.
     * @param pStatusHash a hashtable that provides a boolean value for every member (String) of this expression
     * @return true or false
     * @throws Exception If something goes wrong
     */
    public boolean Eval(Hashtable<String, Boolean> pStatusHash) throws Exception {
        Boolean lRet = Boolean.TRUE;

        try {
            InfixNotation lIX = new InfixNotation(iExpr);

            // Tokens are separated by single spaces because getPostFixNotation collapses
            // whitespace, and operators arrive in uppercase, so the case-sensitive equals checks
            // below match them.
            String[] lExprElements = lIX.getPostFixNotation().split(" ");

            for (int i = 0; i < lExprElements.length; i++) {
                String lElem = lExprElements[i];
                if (sAND.equals(lElem)) {
                    // The right operand is on top, so it is popped first; an operator with fewer
                    // than two values beneath it throws EmptyStackException, which the catch
                    // wraps.
                    Boolean lB2 = iStack.pop();
                    Boolean lB1 = iStack.pop();

                    iStack.push((lB2 && lB1) ? Boolean.TRUE : Boolean.FALSE);
                } else {
                    if (sOR.equals(lElem)) {
                        Boolean lB2 = iStack.pop();
                        Boolean lB1 = iStack.pop();

                        iStack.push((lB2 || lB1) ? Boolean.TRUE : Boolean.FALSE);
                    } else {
                        // A name absent from the table pushes null, and the operator that later
                        // unboxes it throws a NullPointerException, which is wrapped the same way.
                        Boolean lBn = pStatusHash.get(lElem);
                        iStack.push(lBn);
                    }
                }
            }
            lRet = iStack.pop();
        } catch (Throwable pThr) {
            throw new Exception("Problem evaluating <" + iExpr + ">", pThr);
        }
        return lRet;
    }


    /**
     * Command-line check that evaluates args[0] with A, C and E true and B and D false; for
     * example "(A OR B) AND D" prints false.
     */
    public static void main(String args[]) {
        Hashtable<String, Boolean> lBools = new Hashtable<String, Boolean>(6);

        lBools.put("A", Boolean.TRUE);
        lBools.put("B", Boolean.FALSE);
        lBools.put("C", Boolean.TRUE);
        lBools.put("D", Boolean.FALSE);
        lBools.put("E", Boolean.TRUE);

        try {
            BooleanExpr lB = new BooleanExpr(args[0]);
            System.out.println("Result:" + lB.Eval(lBools));
        } catch (Throwable pThr) {
            pThr.printStackTrace();
        }

    }

    private static class InfixNotation {

        private static final String sAND    = "AND";
        private static final String sOR     = "OR";
        private static final String sLeftP  = "(";
        private static final String sRightP = ")";

        private Stack<String>  iStack;
        private String         iInfixNot;
        private StringBuffer   iPostfixNot;

        InfixNotation(String pInfixNot) {
            iPostfixNot = new StringBuffer(45);
            // Padding parentheses with spaces lets "(A" and "B)" split into separate tokens; the
            // runs of spaces this creates give empty tokens, which the length check skips.
            iInfixNot   = pInfixNot.replace(sLeftP, " " + sLeftP + " ").replace(sRightP, " " + sRightP + " ");
            iStack      = new Stack<String>();
        }

        String getPostFixNotation() {
            String[] lElems = iInfixNot.split(" ");

            for (int i = 0; i < lElems.length; i++) {
                String lElem = lElems[i];
                if (lElem.length() > 0) {
                    // Keywords are recognised in any letter case but are emitted as the uppercase
                    // constants.
                    if (sAND.equalsIgnoreCase(lElem)) {
                        gotOper(sAND, 2);
                    } else {
                        if (sOR.equalsIgnoreCase(lElem)) {
                            gotOper(sOR, 1);
                        } else {
                            if (sLeftP.equals(lElem)) {
                                iStack.push(lElem);
                            } else {
                                if (sRightP.equals(lElem)) {
                                    gotParen();
                                } else {
                                    iPostfixNot.append(" ");
                                    iPostfixNot.append(lElem);
                                    iPostfixNot.append(" ");
                                }
                            }
                        }
                    }
                }
            }
            // Operators still stacked after the last token are appended in pop order, so the most
            // recently pushed comes first.
            while (!iStack.isEmpty()) {
                iPostfixNot.append(" ");
                iPostfixNot.append(iStack.pop());
                iPostfixNot.append(" ");
            }

            return iPostfixNot.toString().trim().replaceAll("\\s+", " ");
        }

        /**
         * Emits stacked operators whose precedence is at least that of the incoming one, stopping
         * at a "(" or at a lower-precedence operator, which is pushed back. Equal precedence is
         * popped, so "A AND B AND C" groups from the left as "A B AND C AND". An AND (2) therefore
         * stops at a stacked OR (1), while an OR emits everything down to the nearest "(".
         */
        private void gotOper(String pCurOp, int pPrec1) {
            while (!iStack.isEmpty()) {
                String lOp2 = iStack.pop();

                if (sLeftP.equals(lOp2)) {
                    iStack.push(lOp2);
                    break;
                } else {
                    int lPrec2;
                    if (sAND.equals(lOp2)) {
                        lPrec2 = 2;
                    } else {
                        lPrec2 = 1;
                    }

                    if (lPrec2 < pPrec1) {
                        iStack.push(lOp2);
                        break;
                    } else {
                        iPostfixNot.append(" ");
                        iPostfixNot.append(lOp2);
                        iPostfixNot.append(" ");
                    }
                }
            }
            iStack.push(pCurOp);
        }

        /**
         * Emits operators until the matching "(" is popped and dropped, so parentheses never reach
         * the output.
         */
        private void gotParen() {
            while (!iStack.isEmpty()) {
                String lChx = iStack.pop();
                if (sLeftP.equals(lChx)) {
                    break;
                } else {
                    iPostfixNot.append(" ");
                    iPostfixNot.append(lChx);
                    iPostfixNot.append(" ");
                }
            }
        }

    }
}
