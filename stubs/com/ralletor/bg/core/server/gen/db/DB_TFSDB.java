// Stand-in for the outside workflow-server product: a database reached through the product's file server; no such server is reachable here.
package com.ralletor.bg.core.server.gen.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database named by a resource of the workflow server's file server. That server is not
 * reachable, so no connection opens and the database never starts.
 */
public class DB_TFSDB extends DB_TDB
{
	private String iResource;

	public DB_TFSDB(String aResource, long aTimeout, int aRepairTries)
	{
		super(aTimeout, aRepairTries);
		iResource = aResource;
	}

	protected Connection OpenConnection() throws SQLException
	{
		throw new SQLException("File server of the workflow server not reachable for database resource " + iResource);
	}

	public String GetDBUrl()
	{
		return iResource;
	}
}
