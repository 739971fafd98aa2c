// Stand-in for the outside workflow-server product: a table of the database and the SQL statements built on it.
package com.ralletor.bg.core.server.gen.db;

/**
 * A table verified by DB_TDB.VerifyTable; builds the SQL on it with placeholders for the values.
 * The index arrays get, per given column, its 1-based parameter or result position.
 */
public class DB_TTableSchema
{
	private String iName;

	DB_TTableSchema(String aName)
	{
		iName = aName;
	}

	String GetName()
	{
		return iName;
	}

	/**
	 * INSERT of aCols; aIdxOut[i] = parameter position of aCols[i].
	 */
	public String MakeSQLInsert(String[] aCols, short[] aIdxOut)
	{
		StringBuffer s = new StringBuffer(200);
		StringBuffer v = new StringBuffer(100);
		s.append("INSERT INTO ").append(iName).append(" (");
		for (int i = 0; i < aCols.length; i++)
		{
			if (i > 0)
			{
				s.append(", ");
				v.append(", ");
			}
			s.append(aCols[i]);
			v.append("?");
			aIdxOut[i] = (short)(i + 1);
		}
		s.append(") VALUES (").append(v).append(")");
		return s.toString();
	}

	public String MakeSQLSelect(String[] aCols, String aWhere, String aOrderBy)
	{
		return MakeSQLSelect(null, aWhere, aOrderBy, aCols, null);
	}

	/**
	 * SELECT aCols FROM table [WHERE aWhere] [ORDER BY aOrderBy]; aWhere is given without the
	 * WHERE keyword (DB_TFilterSet.AsWhereClauseString(false)). aIdxOut, when given, gets the
	 * result position of each column. aModifier is not used (callers pass null).
	 */
	public String MakeSQLSelect(String aModifier, String aWhere, String aOrderBy, String[] aCols, short[] aIdxOut)
	{
		StringBuffer s = new StringBuffer(200);
		s.append("SELECT ");
		for (int i = 0; i < aCols.length; i++)
		{
			if (i > 0)
				s.append(", ");
			s.append(aCols[i]);
			if (aIdxOut != null)
				aIdxOut[i] = (short)(i + 1);
		}
		s.append(" FROM ").append(iName);
		if (aWhere != null && aWhere.length() > 0)
			s.append(" WHERE ").append(aWhere);
		if (aOrderBy != null)
			s.append(" ORDER BY ").append(aOrderBy);
		return s.toString();
	}

	/**
	 * DELETE with the whole clause aWhere (DB_TFilterSet.AsWhereClauseString()).
	 */
	public String MakeSQLDelete(String aWhere)
	{
		return "DELETE FROM " + iName + aWhere;
	}

	/**
	 * UPDATE setting aCols (parameters 1..n in column order) with the whole clause aWhere, whose
	 * placeholders follow from n+1.
	 */
	public String MakeSQLUpdate(String[] aCols, String aWhere)
	{
		StringBuffer s = new StringBuffer(200);
		s.append("UPDATE ").append(iName).append(" SET ");
		for (int i = 0; i < aCols.length; i++)
		{
			if (i > 0)
				s.append(", ");
			s.append(aCols[i]).append(" = ?");
		}
		s.append(aWhere);
		return s.toString();
	}
}
