// Stand-in for the outside workflow-server product: client of the task manager on a host; no host is reachable here.
package com.ralletor.bg.core.server.taskmanager.jsrv;

public class TM_TProxy
{
	public TM_TProxy(String aHost)
	{
	}

	public void CancelConnection()
	{
	}
}
