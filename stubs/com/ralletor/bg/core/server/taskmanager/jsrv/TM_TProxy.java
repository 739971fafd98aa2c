// Stand-in for the outside workflow-server product: client of the task manager on a host; no host is reachable here.
package com.ralletor.bg.core.server.taskmanager.jsrv;

public class TM_TProxy
{
	private String iHost;

	public TM_TProxy(String aHost)
	{
		iHost = aHost;
	}

	public void CancelConnection()
	{
	}
}
