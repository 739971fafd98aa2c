// Stand-in for the outside workflow-server product: an event a database sends to its watchers.
package com.ralletor.bg.core.server.gen.db;

/**
 * An event of a DB_TDB, named by its operation.
 */
public class DB_TEvent
{
	/** Sent by DB_TDB.CloseDown before the connections are closed. */
	public static final String sOpPrepareShutDown = "PrepareShutDown";

	private String iOp;

	public DB_TEvent(String aOp)
	{
		iOp = aOp;
	}

	public String GetOp()
	{
		return iOp;
	}
}
