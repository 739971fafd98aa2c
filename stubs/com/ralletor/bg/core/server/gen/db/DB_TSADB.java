// Stand-in for the outside workflow-server product: a database reached directly over JDBC (URL from the config).
package com.ralletor.bg.core.server.gen.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A database the server reaches on its own through DriverManager. Without a URL, the URL is made
 * from dbms, host and name: jdbc:&lt;dbms&gt;://&lt;host&gt;/&lt;name&gt;.
 */
public class DB_TSADB extends DB_TDB
{
	private String iURL;

	public DB_TSADB(String aURL, String aDbms, long aTimeout, int aRepairTries, String aHost, String aDBName)
	{
		super(aTimeout, aRepairTries);
		iURL = (aURL != null ? aURL : "jdbc:" + aDbms + "://" + aHost + "/" + aDBName);
	}

	protected Connection OpenConnection() throws SQLException
	{
		return DriverManager.getConnection(iURL, iProps);
	}

	public String GetDBUrl()
	{
		return iURL;
	}
}
