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
	 * The conditions, with the leading " WHERE " when aWithKeyword is set; "" when the set is
	 * empty. Terms left unjoined are joined with AND.
	 */
	public String AsWhereClauseString(boolean aWithKeyword)
	{
		if (iTerms.isEmpty())
			return "";
		StringBuffer s = new StringBuffer(100);
		if (aWithKeyword)
			s.append(" WHERE ");
		for (int i = 0; i < iTerms.size(); i++)
		{
			if (i > 0)
				s.append(" AND ");
			s.append(iTerms.elementAt(i));
		}
		return s.toString();
	}

	Vector GetFilters()
	{
		return iFilters;
	}
}
