// Stand-in for the outside workflow-server product: client of the configuration server on a host; no host is reachable here.
package com.ralletor.bg.core.server.configserver;

public class CFS_TProxy
{
	private String iHost;

	public CFS_TProxy(String aHost)
	{
		iHost = aHost;
	}

	/**
	 * @throws Exception always: the configuration server cannot be reached
	 */
	public String GetServerTreeName() throws Exception
	{
		throw new Exception("Configuration server on " + iHost + " could not be reached (call GetServerTreeName).");
	}

	public void CancelConnection()
	{
	}
}
