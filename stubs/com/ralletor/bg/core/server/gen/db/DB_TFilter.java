// Stand-in for the outside workflow-server product: one condition of a WHERE clause (column, operator, value).
package com.ralletor.bg.core.server.gen.db;

/**
 * One condition: column, operator (" = ", " IS NULL ", ...) and value. An operator ending in NULL
 * takes no value; any other is followed by a placeholder that DB_TDB.ResolveWhereClause binds.
 */
public class DB_TFilter
{
	private String iCol;
	private String iOp;
	private String iValue;

	public DB_TFilter(String aCol, String aOp, String aValue)
	{
		iCol = aCol;
		iOp = aOp;
		iValue = aValue;
	}

	boolean HasParameter()
	{
		return !iOp.trim().toUpperCase().endsWith("NULL");
	}

	String GetValue()
	{
		return iValue;
	}

	String AsCondition()
	{
		return iCol + iOp + (HasParameter() ? "?" : "");
	}
}
