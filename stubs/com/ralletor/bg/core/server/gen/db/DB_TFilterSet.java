// Stand-in for the outside workflow-server product: the conditions of a WHERE clause, joined in postfix order.
package com.ralletor.bg.core.server.gen.db;

import java.util.Vector;

/**
 * Conditions in postfix order: Add pushes a condition, AddAnd joins the two last ones with AND.
 * The placeholders appear, and are bound, in the order of the Add calls.
 */
public class DB_TFilterSet
{
	private Vector iFilters = new Vector();
	private Vector iTerms = new Vector();

	public DB_TFilterSet()
	{
	}

	public void Add(DB_TFilter aFilter)
	{
		iFilters.addElement(aFilter);
		iTerms.addElement(aFilter.AsCondition());
	}

	public void AddAnd()
	{
		String right = (String)iTerms.remove(iTerms.size() - 1);
		String left = (String)iTerms.remove(iTerms.size() - 1);
		iTerms.addElement("(" + left + " AND " + right + ")");
	}

	/**
	 * The clause beginning with " WHERE ", or "" when the set is empty.
	 */
	public String AsWhereClauseString()
	{
		return AsWhereClauseString(true);
	}

	/**
	 * The condition, with the leading " WHERE " when aWithKeyword is set; "" when the set is
	 * empty. Callers join all their conditions with AddAnd, so one term is left.
	 */
	public String AsWhereClauseString(boolean aWithKeyword)
	{
		return iTerms.isEmpty() ? "" : (aWithKeyword ? " WHERE " : "") + iTerms.lastElement();
	}

	Vector GetFilters()
	{
		return iFilters;
	}
}
