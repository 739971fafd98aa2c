// Stand-in for the outside workflow-server product: client of the container server on a host; no host is reachable here.
package com.ralletor.bg.core.server.containerserver.server;

import java.util.Hashtable;

public class CW_TProxy
{
	private String iHost;

	public CW_TProxy(String aHost)
	{
		iHost = aHost;
	}

	/**
	 * @throws Exception always: the container server cannot be reached
	 */
	public Hashtable GetJobContainers() throws Exception
	{
		throw new Exception("Container server on " + iHost + " could not be reached (call GetJobContainers).");
	}

	public void CancelConnection()
	{
	}
}
